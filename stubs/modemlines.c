/*
 * Stand-in for a USB serial adapter's modem lines (RTS, DTR, ...), on a pty.
 *
 * A pseudo-terminal has no modem lines, so ioctl TIOCMGET/TIOCMSET fails there with
 * ENOTTY, and jssc's SerialPort.setParams returns false. Loaded with LD_PRELOAD, this
 * library passes every ioctl through, and only where the real one fails that way for
 * TIOCMGET or TIOCMSET it answers from, or stores into, one variable of line bits.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>

static int lines;

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list args;
    va_start(args, request);
    int *arg = va_arg(args, int *);
    va_end(args);
    if (!real_ioctl)
        real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    int ret = real_ioctl(fd, request, arg);
    if (ret == -1 && errno == ENOTTY && (request == TIOCMGET || request == TIOCMSET)) {
        if (request == TIOCMGET)
            *arg = lines;
        else
            lines = *arg;
        ret = 0;
    }
    return ret;
}

/*
 * Runs SerialComm against a virtual serial cable made by socat. Each test starts socat before it
 * runs and waits for both ends to appear. It then opens PORT, registers a handler that queues each
 * delivered batch of bytes, and writes text into OTHER_END. Finally it polls the queue with
 * timeouts. After each test the port is closed and socat is stopped, so no test inherits an open
 * port or leftover bytes.
 */
package com.velretra.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jssc.SerialPort;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs SerialComm on socat's virtual null-modem cable: PORT plays the Arduino's USB port, and bytes
 * written into OTHER_END arrive there. The tests run with stubs/modemlines.c preloaded (see pom.xml).
 */
public class SerialCommTest {
    private static final String PORT = "/dev/ttyACM77";
    private static final String OTHER_END = "target/cable-other-end";

    private Process socat;
    private final SerialComm comm = new SerialComm(PORT);
    /**
     * The event handler adds each delivered batch here; polling with a timeout makes a missing
     * event fail the test instead of hanging it.
     */
    private final BlockingQueue<List<Byte>> batches = new LinkedBlockingQueue<>();

    @Before
    public void plugInCable() throws Exception {
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + PORT,
                "pty,raw,echo=0,link=" + OTHER_END).inheritIO().start();
        // Opening PORT before socat has created both links would fail, so this polls every 20 ms;
        // it also stops if socat exits early.
        while (socat.isAlive() && (!new File(PORT).exists() || !new File(OTHER_END).exists()))
            Thread.sleep(20);
    }

    @After
    public void unplugCable() throws Exception {
        comm.closePort();
        socat.destroy();
        socat.waitFor();
    }

    @Test
    public void listsTheCableEnd() {
        assertTrue(Arrays.asList(SerialComm.getAvailablePorts()).contains(PORT));
    }

    @Test
    public void opensAnExistingPortOnly() {
        assertTrue(comm.openPort(9600));
        // No socat link is made at this path, so opening it must return false.
        assertFalse(new SerialComm("/dev/ttyACM99").openPort(9600));
    }

    @Test
    public void openPassesSpeedAndStopBitsToThePort() throws Exception {
        assertTrue(comm.openPort(19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE));
        Process stty = new ProcessBuilder("stty", "-F", PORT, "-a").start();
        String settings = new BufferedReader(new InputStreamReader(stty.getInputStream()))
                .lines().collect(Collectors.joining(" "));
        // stty prints "cstopb" for two stop bits and "-cstopb" for one, so the leading space rules
        // out the one-stop-bit case.
        assertTrue(settings, settings.contains("speed 19200 baud") && settings.contains(" cstopb"));
    }

    @Test
    public void closeReleasesThePort() throws Exception {
        // Closing a SerialComm that was never opened must not throw.
        new SerialComm(PORT).closePort();
        assertTrue(comm.openPort(9600));
        // The entries in /proc/self/fd point at the real pts device, not at the socat symlink, so
        // the link is resolved first.
        Path pty = Paths.get(PORT).toRealPath();
        assertTrue(holds(pty));
        comm.closePort();
        assertFalse(holds(pty));
    }

    @Test
    public void firesForEveryByteWithoutTrigger() throws Exception {
        listen();
        send("abc");
        assertEquals("a", next());
        assertEquals("b", next());
        assertEquals("c", next());
        // Without a trigger, each byte is its own batch, so exactly three arrive; the short poll
        // checks there is no fourth.
        assertNull(batches.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void buffersUntilTheTriggerByte() throws Exception {
        comm.setBufferUntil((byte) '\n');
        listen();
        send("ab\ncd\ne");
        List<Byte> first = batches.poll(5, TimeUnit.SECONDS);
        assertEquals("cd\n", next());
        assertEquals("ab\n", text(first));
        // The trailing "e" has no newline after it, so it stays buffered and no third batch is
        // delivered.
        assertNull(batches.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sizeTriggerReplacesTheTriggerByte() throws Exception {
        comm.setBufferUntil((byte) '\n');
        comm.setBufferUntilSize(3);
        listen();
        // With a size of 3 the newline no longer ends a batch: "a\nbcdef" gives "a\nb" and "cde",
        // and "f" waits.
        send("a\nbcdef");
        assertEquals("a\nb", next());
        assertEquals("cde", next());
    }

    @Test
    public void keepsOnlyTheNewestBytesBeforeTheTrigger() throws Exception {
        comm.setBufferUntil((byte) '\n');
        listen();
        // 32767 + 100 = 32867 bytes end in one newline; the expected batch is the last 32767
        // bytes, so the first 100 are dropped.
        byte[] data = new byte[Short.MAX_VALUE + 100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) ('a' + i % 26);
        data[data.length - 1] = '\n';
        send(new String(data, "US-ASCII"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, data.length), next().getBytes("US-ASCII"));
    }

    private void listen() {
        assertTrue(comm.openPort(9600));
        comm.addSerialEventHandler(batches::add);
    }

    private static void send(String text) throws IOException {
        // Each call opens and closes the other end, so the bytes are flushed before the test
        // starts polling.
        try (FileOutputStream out = new FileOutputStream(OTHER_END)) {
            out.write(text.getBytes("US-ASCII"));
        }
    }

    private String next() throws InterruptedException {
        return text(batches.poll(5, TimeUnit.SECONDS));
    }

    private static String text(List<Byte> batch) {
        StringBuilder text = new StringBuilder();
        // Each boxed Byte is unboxed and cast to a char; this is exact for the ASCII text that the
        // tests send.
        batch.forEach(b -> text.append((char) (byte) b));
        return text.toString();
    }

    private static boolean holds(Path pty) throws IOException {
        // Returns true if any file descriptor of this JVM resolves to the pty; descriptors that
        // can't be read count as no match.
        return Files.list(Paths.get("/proc/self/fd")).anyMatch(fd -> {
            try {
                return Files.readSymbolicLink(fd).equals(pty);
            } catch (IOException e) {
                return false;
            }
        });
    }
}

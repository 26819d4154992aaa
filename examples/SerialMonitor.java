import com.velretra.serial.SerialComm;

/**
 * Example: prints each line that a device (an Arduino, say) sends over a serial port, until standard input
 * ends or Enter is pressed. Run from the project root, see the README.
 */
public class SerialMonitor {
    /**
     * With no argument, lists the available ports; with PORT [BAUD], prints the lines that arrive on PORT.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Available ports: " + String.join(" ", SerialComm.getAvailablePorts()));
            System.out.println("Usage: java -cp \"target/classes:target/dependency/*\" examples/SerialMonitor.java PORT [BAUD]");
            return;
        }
        int baudRate = args.length > 1 ? Integer.parseInt(args[1]) : 9600;
        SerialComm comm = new SerialComm(args[0]);
        if (!comm.openPort(baudRate)) {
            System.err.println("Could not open " + args[0] + " at " + baudRate + " baud");
            System.exit(1);
        }
        System.out.println("Opened " + args[0] + " at " + baudRate + " baud; press Enter to stop");
        comm.setBufferUntil((byte) '\n');
        comm.addSerialEventHandler(data -> {
            byte[] line = new byte[data.size()];
            for (int i = 0; i < line.length; i++)
                line[i] = data.get(i);
            System.out.print(new String(line));
        });
        System.in.read();
        comm.closePort();
    }
}

package com.velretra.serial;

import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Class SerialComm is a wrapper around the jssc library class SerialPort, that simplifies communication with
 * Arduinos (and other devices) over a serial port. It basically extends the ability to read from a serial port
 * until a certain byte or a certain number of bytes is read. Whenever that byte or group of bytes is read a custom
 * event handler is triggered and receives the buffered bytes. The event handler is called from the jssc event
 * listener, so it should not be necessary to run the code in a separate Thread.
 */
public class SerialComm {
    private static final int _DEFAULT_DATA_BITS = SerialPort.DATABITS_8; //8 databits
    private static final int _DEFAULT_STOP_BITS = SerialPort.STOPBITS_1; //1 stop bit
    private static final int _DEFAULT_PARITY = SerialPort.PARITY_NONE; //no parity
    private static final int _BYTES_PER_READ = 1; //read 1 at a time

    private final List<Byte> buffer = new ArrayList<>();
    private byte bufferUntilByte;
    private int bufferUntilSize;
    private SerialPort serialPort;

    //PUBLIC

    /**
     * Generates a String array with all of the ports, that can be used to create a SerialComm object.
     */
    public static String[] getAvailablePorts() {
        return SerialPortList.getPortNames();
    }

    /**
     * Constructor.
     * @param portName is the name of the port we use to open the connection between Java and the device (for example
     *                 "COM3").
     */
    public SerialComm(String portName) {
        serialPort = new SerialPort(portName);
        // By default the handler fires for every received byte.
        bufferUntilSize = 1;
    }

    /**
     * Opens the port for communication, returns true if the port was successfully opened and false if not.
     * @param baudRate is the speed in bits/second. Use a baudRate constant (for example 115200).
     */
    public boolean openPort(int baudRate) {
        return this.openPort(baudRate, _DEFAULT_DATA_BITS, _DEFAULT_STOP_BITS, _DEFAULT_PARITY);
    }

    /**
     * Opens the port for communication, returns true if the port was successfully opened and false if not.
     * @param baudRate is the speed in bits/second. Use a baudRate constant (for example 115200).
     * @param dataBits to send or receive. Use a dataBits constant (for example SerialPort.DATABITS_8).
     * @param stopBits stop bits. Use a stopBits constant (for example SerialPort.STOPBITS_1).
     * @param parity indicates how parity bits are evaluated. Use a parity constant (for example SerialPort.PARITY_NONE).
     */
    public boolean openPort(int baudRate, int dataBits, int stopBits, int parity) {
        boolean ret = false;

        try {
            // setParams runs only if openPort succeeded. If setParams fails, the port is closed again.
            ret = serialPort.openPort() && serialPort.setParams(baudRate, dataBits, stopBits, parity);
            if (!ret)
                this.closePort();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
        
        return ret;
    }

    /**
     * If the serial port is open, then it closes the connection between Java and the device.
     */
    public void closePort() {
        try {
            if (serialPort.isOpened())
                serialPort.closePort();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the number of bytes in the buffer that will trigger a custom event handler.
     * @param bytes is the number of bytes that need to be in the buffer before the custom event handler is triggered.
     */
    public void setBufferUntilSize(int bytes) {
        this.bufferUntilSize = bytes;
    }

    /**
     * Sets the byte that will trigger the execution of a custom event handler, on its receipt.
     * @param trigger is the byte that triggers an event when received.
     */
    public void setBufferUntil(byte trigger) {
        this.bufferUntilByte = trigger;
        // Size 0 switches to byte mode. Calling setBufferUntilSize afterwards switches back to
        // size mode.
        this.bufferUntilSize = 0;
    }

    /**
     * Adds the custom event handler that will be triggered whenever the buffered input reaches the trigger byte
     * or the trigger size. A listener for received characters is registered on the serial port for this, so the
     * port must be open. Returns true if the handler was registered and false if not.
     * @param seh is the custom event handler that receives the buffered bytes.
     */
    public boolean addSerialEventHandler(SerialCommEventHandler seh) {
        try {
            // Only received-character events are requested, which matches the check in the
            // listener.
            serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
            serialPort.addEventListener((serialPortEvent) -> {
                if (serialPortEvent.isRXCHAR()) {
                    this.onEvent(seh);
                }
            });
            return true;
        } catch (SerialPortException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    //PRIVATE

    private void onEvent(SerialCommEventHandler seh) {
        try {
            // All waiting bytes are drained in one event, which can fire the handler several
            // times.
            while (serialPort.getInputBufferBytesCount() > 0) {
                // The handler runs while this lock is held.
                synchronized (buffer) {
                    // Reading one byte at a time checks the trigger after every byte, so bytes
                    // after a trigger start the next batch instead of being merged into this one.
                    for (byte b : serialPort.readBytes(_BYTES_PER_READ)) {
                        // The buffer is capped at Short.MAX_VALUE (32767) bytes, so a trigger that
                        // never arrives cannot grow memory without limit.
                        if (buffer.size() == Short.MAX_VALUE) //drop the oldest byte when the buffer is full
                            buffer.remove(0);
                        buffer.add(b);
                    }
                    //Buffer has our trigger
                    if ((bufferUntilSize == 0 && bufferUntilByte == buffer.get(buffer.size() - 1)) 
                            || (bufferUntilSize == buffer.size())) {
                        // The handler gets a copy, so clearing the buffer afterwards does not
                        // empty the list it was given.
                        seh.onTrigger(new ArrayList<>(buffer));
                        buffer.clear();
                    }
                }
            }
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }
}

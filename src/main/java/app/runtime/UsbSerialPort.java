package app.runtime;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * A serial port on a USB device of the CDC ACM class, opened once the user grants permission.
 */
public class UsbSerialPort {
    public String errorMessage = null;
    public UsbDeviceConnection connection = null;
    public final UsbManager manager;

    public UsbSerialPort(Context context) {
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Opens the named device and sets its line: the baud rate, the data bits, the stop bits and
     * the parity as CDC codes them (stop bits 0: 1, 1: 1.5, 2: 2; parity 0 none, 1 odd, 2 even,
     * 3 mark, 4 space), and the control lines (bit 0 DTR, bit 1 RTS). Failing, it leaves its
     * reason in errorMessage.
     */
    public boolean open(String deviceName, int baudRate, int dataBits, int stopBits, int parity, int controlLines) {
        UsbDevice device = this.manager.getDeviceList().get(deviceName);
        if (device == null) {
            this.errorMessage = "Device not found ";
            return false;
        }
        this.connection = this.manager.openDevice(device);
        if (this.connection == null) {
            this.errorMessage = "Cannot open device ";
            return false;
        }
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                (byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
        this.connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 1000);
        this.connection.controlTransfer(0x21, 0x22, controlLines, 0, null, 0, 1000);
        this.errorMessage = null;
        return true;
    }
}

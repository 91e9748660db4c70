/*
 * Broadcast receiver for the USB serial permission reply. On a grant it opens the serial port for
 * the Run instance's current channel on a new thread, using the device and line settings stored on
 * that instance, and then schedules a scroll. On a denial it records an error on that port unless
 * one is already set, and schedules the scroll at once.
 */
package app.runtime;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.velritix.basiccore.Run;

public class UsbPermissionReceiver extends BroadcastReceiver {
    public final Run r;

    public UsbPermissionReceiver(Run r) {
        this.r = r;
    }

    @SuppressLint({"InlinedApi"})
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("com.velritix.basiccore.USB_SERIAL_PERMISSION".equals(intent.getAction())) {
            synchronized (this) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // The open runs off the receiving thread, and the scroll is scheduled only
                    // after open returns.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Run.usbConnections[UsbPermissionReceiver.this.r.usbChannel].open(UsbPermissionReceiver.this.r.deviceName, UsbPermissionReceiver.this.r.baudRate, UsbPermissionReceiver.this.r.dataBits, UsbPermissionReceiver.this.r.stopBits, UsbPermissionReceiver.this.r.parity, UsbPermissionReceiver.this.r.controlLines);
                            UsbPermissionReceiver.this.r.scheduleScroll();
                        }
                    }).start();
                } else {
                    UsbSerialPort serialPortUSB = Run.usbConnections[this.r.usbChannel];
                    // An earlier error message on the port is kept rather than overwritten.
                    if (serialPortUSB.errorMessage == null) {
                        serialPortUSB.errorMessage = "Permission Denied ";
                    }
                    this.r.scheduleScroll();
                }
            }
        }
    }
}

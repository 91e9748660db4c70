package app.runtime;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velritix.basiccore.Run;

public class UsbPermissionReceiver extends BroadcastReceiver {
    public final Run r;

    public UsbPermissionReceiver(Run r) {
        this.r = r;
    }

    @SuppressLint({"InlinedApi"})
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.velritix.basiccore.USB_SERIAL_PERMISSION".equals(intent.getAction())) {
            synchronized (this) {
                if (intent.getBooleanExtra("permission", false)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Run.usbConnections[UsbPermissionReceiver.this.r.usbChannel].open(UsbPermissionReceiver.this.r.errorText2, UsbPermissionReceiver.this.r.bigPowDigits, UsbPermissionReceiver.this.r.bigRoundDigits, UsbPermissionReceiver.this.r.stateX, UsbPermissionReceiver.this.r.rowIndex, UsbPermissionReceiver.this.r.colIndex);
                            UsbPermissionReceiver.this.r.scheduleScroll();
                        }
                    }).start();
                } else {
                    UsbSerialPort serialPortUSB = Run.usbConnections[this.r.usbChannel];
                    if (serialPortUSB.errorMessage == null) {
                        serialPortUSB.errorMessage = "Permission Denied ";
                    }
                    this.r.scheduleScroll();
                }
            }
        }
    }
}

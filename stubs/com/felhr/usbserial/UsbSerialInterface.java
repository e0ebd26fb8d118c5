// Stand-in for the felhr UsbSerial library's UsbSerialInterface: line-setting constants (CDC line
// coding values) and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;
    int STOP_BITS_1 = 0;
    int PARITY_NONE = 0;
    int FLOW_CONTROL_OFF = 0;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}

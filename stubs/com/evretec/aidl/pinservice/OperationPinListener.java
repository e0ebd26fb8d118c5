// Stand-in for the evretec terminal SDK's OperationPinListener: how a PIN entry ends.
package com.evretec.aidl.pinservice;

public interface OperationPinListener {
    /** The PIN entered, as ASCII digits. */
    void onConfirm(byte[] pin);

    void onCancel();

    /** A PINPADException code. */
    void onError(int code);
}

package dcs.mPOS;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's USB connection with bulk reads: a bulk transfer on an IN endpoint returns the
 * bytes its device presents (see present), as a reader's USB packets would.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbIn extends ShadowUsbDeviceConnection {

    private static volatile ShadowUsbIn current;
    private static volatile int opened;
    private final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    private byte[] rest;

    public ShadowUsbIn() {
        current = this;
        opened++;
    }

    /** Forgets the devices opened so far. */
    public static void clear() {
        current = null;
    }

    /** How many devices were opened so far. */
    public static int opened() {
        return opened;
    }

    /** Makes the device opened last send these bytes. */
    public static void present(byte[] data) {
        current.incoming.add(data);
    }

    /** Makes the device of this connection send these bytes. */
    public static void present(UsbDeviceConnection connection, byte[] data) {
        ((ShadowUsbIn) Shadow.extract(connection)).incoming.add(data);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        try {
            if (rest == null) rest = incoming.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return -1;
        }
        if (rest == null) return -1;
        int n = Math.min(length, rest.length);
        System.arraycopy(rest, 0, buffer, offset, n);
        rest = n == rest.length ? null : Arrays.copyOfRange(rest, n, rest.length);
        return n;
    }
}

package dcs.mPOS;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.SyviviaUSB;
import dcs.mPOS.utils.DcsSacoaUtils;

/** Test helper: plays the Syvivia USB card reader through Robolectric's USB shadows. */
public final class Swipe {

    private Swipe() {}

    /** A USB device with one interface holding a bulk IN and a bulk OUT endpoint. */
    public static UsbDevice usbDevice(int vendorId, int productId) {
        UsbInterface intf = new UsbInterface(0, 0, "reader", 255, 0, 0);
        intf.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "config", 0, 0);
        conf.setInterfaces(new Parcelable[] {intf});
        IUsbSerialReader serial = (IUsbSerialReader) Proxy.newProxyInstance(Swipe.class.getClassLoader(),
                new Class<?>[] {IUsbSerialReader.class}, (p, m, a) -> null);
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + productId, vendorId, productId, 0, 0, 0, "maker", "reader", "1",
                new UsbConfiguration[] {conf}, "sn", false, false, false, false, false).build(serial);
    }

    /** Plugs the Syvivia reader in, with the user's permission, in a process that has no reader yet. */
    public static void plugReader() {
        ReflectionHelpers.setStaticField(SingletonReader.class, "instance", null);
        ShadowUsbIn.clear();
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(usbDevice(2049, 2), true);
    }

    /** Track 1 of a card of the store with this prefix: the data format getCardNumber reads. */
    public static String track1(String prefix, long number) {
        String hash = ReflectionHelpers.getStaticField(DcsSacoaUtils.class, "HASH");
        char[] aux = new char[6];
        long n = number;
        for (int i = 5; i >= 0; i--) { aux[i] = hash.charAt((int) (n % 36)); n /= 36; }
        return "%" + prefix + aux[5] + aux[3] + aux[0] + aux[1] + aux[2] + aux[4]
                + hash.charAt((int) (number % 7)) + hash.charAt((int) (number % 11)) + "?";
    }

    /** Swipes a card with the given track 1 through the open Syvivia reader. */
    public static void swipeTrack(String track1) {
        Run.until(() -> connection() != null);
        byte[] data = new byte[337];
        byte[] t1 = track1.getBytes();
        byte[] t2 = ";1234567890=1?".getBytes();
        data[3] = (byte) t1.length;
        data[4] = (byte) t2.length;
        System.arraycopy(t1, 0, data, 7, t1.length);
        System.arraycopy(t2, 0, data, 117, t2.length);
        ShadowUsbIn.present(connection(), data);
    }

    /** Swipes the card with this number of the store whose prefix the config gave. */
    public static void swipe(String cardNumber) {
        swipeTrack(track1(dcs.mPOS.class_folder.PosConfig.PREFIX, Long.parseLong(cardNumber)));
    }

    private static UsbDeviceConnection connection() {
        Object reader = ReflectionHelpers.getStaticField(SingletonReader.class, "instance");
        if (!(reader instanceof SyviviaUSB)) return null;
        return ReflectionHelpers.getField(reader, "connection");
    }
}

package dcs.mPOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.evretec.smartposapi.card.CardReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.EOFException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.usbReader.CardDataEventListener;
import dcs.mPOS.usbReader.SingletonReader;
import dcs.mPOS.usbReader.iReaderUSB;

/** Each reader the config can name, started as the screens start it, reads a card of the store. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final CardDataEventListener listener = events::add;
    private Application app;
    private UsbManager usb;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usb = (UsbManager) app.getSystemService(android.content.Context.USB_SERVICE);
        PosConfig.PREFIX = "ST";
        SingletonReader.close();
        ShadowUsbIn.clear();
    }

    @After
    public void tearDown() {
        SingletonReader.close();
    }

    private iReaderUSB start(String name) {
        iReaderUSB reader = SingletonReader.getInstance(app, name, listener);
        SingletonReader.startReader();
        return reader;
    }

    /** Waits for the listener to get this status, then forgets what it got. */
    private void expect(int status) {
        Run.until(() -> events.contains(status));
        events.clear();
    }

    private void permission(String action, UsbDevice device) {
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    @Test
    public void syviviaReadsASwipedCard() {
        Swipe.plugReader();
        iReaderUSB reader = start(" Syvivia");
        expect(iReaderUSB.READER_ATTACHED);
        Swipe.swipe("123456");
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("123456", reader.getTrack1());
        byte[] badHeader = new byte[337];
        badHeader[0] = 1;
        ShadowUsbIn.present(badHeader);
        expect(iReaderUSB.READER_INVALID_DATA);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        expect(iReaderUSB.READER_DETACHED);
    }

    @Test
    public void syviviaReportsAnUndecodableSwipeAndOutlivesAnotherDevicesUnplug() {
        Swipe.plugReader();
        iReaderUSB reader = start("syvivia");
        expect(iReaderUSB.READER_ATTACHED);
        Swipe.swipe("123456");
        expect(iReaderUSB.READER_DATA_OK);
        byte[] badLength = new byte[337];
        badLength[3] = (byte) 200; // a track 1 length that cannot be decoded
        ShadowUsbIn.present(badLength);
        expect(iReaderUSB.READER_INVALID_DATA);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, Swipe.usbDevice(1155, 22336)));
        Swipe.swipe("654321");
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("654321", reader.getTrack1());
    }

    @Test
    public void dynamagReadsASwipedCardOnceThePermissionIsGranted() {
        UsbDevice device = Swipe.usbDevice(2049, 17);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        iReaderUSB reader = start("dynamag");
        permission("com.android.missilelauncher.USB_PERMISSION", device);
        expect(iReaderUSB.READER_ATTACHED);
        UsbDeviceConnection c = ReflectionHelpers.getField(ReflectionHelpers.getField(reader, "syviViaDynamag"), "connection");
        Run.until(() -> ReflectionHelpers.getField(shadowOf(c), "dataListener") != null);
        shadowOf(c).writeIncomingData(dynamagReport(Swipe.track1("ST", 654321)));
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("654321", reader.getTrack1());
        shadowOf(c).writeIncomingData(dynamagReport(Swipe.track1("XY", 654321)));
        expect(iReaderUSB.READER_INVALID_DATA);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Run.until(() -> events.contains(iReaderUSB.READER_DETACHED));
        assertEquals(List.of(iReaderUSB.READER_DETACHED), events);
    }

    /** The 887-byte report of a Dynamag swipe: tracks 1 and 2 as text at 508 and 620. */
    private static byte[] dynamagReport(String track1) {
        byte[] report = new byte[887];
        System.arraycopy(track1.getBytes(), 0, report, 508, track1.length());
        System.arraycopy(";1234567890=1?".getBytes(), 0, report, 620, 14);
        return report;
    }

    @Test
    public void sacoaNfcReaderReportsTheCardItReads() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(Swipe.usbDevice(1027, 24577), true);
        iReaderUSB reader = start("sacoanfc");
        UsbDeviceConnection c = ReflectionHelpers.getField(reader, "connection");
        byte[] asked = new byte[8];
        shadowOf(c).readOutgoingData(asked);
        assertEquals(0x3F, asked[2]);
        ShadowUsbIn.present(awFrame("\u0002,\u003F,OK,AW1,online,0,\u0003,"));
        expect(iReaderUSB.READER_ATTACHED);
        ShadowUsbIn.present(awFrame("\u0002,\u0043,OK,1," + HEX.formatHex(Swipe.track1("ST", 4242).getBytes()) + "00,\u0003,"));
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("4242", reader.getTrack1());
        ShadowUsbIn.present(awFrame("\u0002,\u0043,OK,1," + HEX.formatHex(Swipe.track1("XY", 4242).getBytes()) + "00,\u0003,"));
        expect(iReaderUSB.READER_INVALID_DATA);
        SingletonReader.close();
        expect(iReaderUSB.READER_DETACHED);
    }

    @Test
    public void sacoaNfcReaderReadsAgainAfterALongLineWithoutLineFeed() {
        shadowOf(usb).addOrUpdateUsbDevice(Swipe.usbDevice(1027, 24577), true);
        iReaderUSB reader = start("sacoanfc");
        ShadowUsbIn.present(awFrame("\u0002,\u003F,OK,AW1,online,0,\u0003,"));
        expect(iReaderUSB.READER_ATTACHED);
        byte[] noise = new byte[151]; // one byte more than a frame holds, with no line feed
        Arrays.fill(noise, (byte) 'x');
        ShadowUsbIn.present(noise);
        ShadowUsbIn.present(awFrame("\u0002,\u0043,OK,1," + HEX.formatHex(Swipe.track1("ST", 4242).getBytes()) + "00,\u0003,"));
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("4242", reader.getTrack1());
    }

    /** A frame of the NFC reader: the body, its XOR as two hex digits, CR LF. */
    private static byte[] awFrame(String body) {
        byte x = 0;
        for (byte b : body.getBytes()) x ^= b;
        return (body + String.format("%02x", x & 0xFF) + "\r\n").getBytes();
    }

    @Test
    public void acr122uReadsATappedCardOnceThePermissionIsGranted() {
        UsbDevice device = Swipe.usbDevice(0x072F, 0x2200);
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        iReaderUSB reader = start("acr122u");
        Acr122 acr = new Acr122(ReflectionHelpers.getField(reader, "nfcReader"));
        permission("com.android.example.USB_PERMISSION", device);
        expect(iReaderUSB.READER_ATTACHED);
        acr.tap(Swipe.track1("ST", 31337), "0000000000X");
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("31337", reader.getTrack1());
        assertEquals("0000000000", reader.getTrack2());
        acr.tap("%XY00000000?", "0000000000X");
        expect(iReaderUSB.READER_ERROR);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        expect(iReaderUSB.READER_DETACHED);
    }

    /**
     * Plays an ACR122U over the USB shadows: answers the escape commands the ACS library sends,
     * with a tapped MIFARE 1K card (UID 11223344, key A FF x 6) in the field.
     */
    private static final class Acr122 extends Thread {
        private final Object nfcReader;
        private volatile byte[][] blocks;
        private int picc = 0xFF;

        Acr122(Object nfcReader) {
            this.nfcReader = nfcReader;
            setDaemon(true);
            start();
        }

        void tap(String block4, String block5) {
            byte[][] card = new byte[8][16];
            System.arraycopy(block4.getBytes(), 0, card[4], 0, block4.length());
            System.arraycopy(block5.getBytes(), 0, card[5], 0, block5.length());
            blocks = card;
            ShadowUsbIn.present(new byte[] {0x50, 0x03});
        }

        @Override
        public void run() {
            try {
                UsbDeviceConnection conn;
                while ((conn = ReflectionHelpers.getField(nfcReader, "connection")) == null) Thread.sleep(5);
                InputStream sent = shadowOf(conn).getOutgoingDataStream();
                while (true) {
                    byte[] head = read(sent, 10);
                    byte[] data = answer(read(sent, head[1] & 0xFF));
                    byte[] reply = Arrays.copyOf(new byte[] {(byte) 0x83, (byte) data.length, 0, 0, 0, 0, head[6]}, 10 + data.length);
                    System.arraycopy(data, 0, reply, 10, data.length);
                    ShadowUsbIn.present(reply);
                }
            } catch (Exception closed) {
                // the reader was closed
            }
        }

        /** Polls while the reader is open, as the pipe's blocking read wakes only once a second. */
        private byte[] read(InputStream in, int n) throws Exception {
            while (in.available() < n) {
                if (!(boolean) ReflectionHelpers.getField(nfcReader, "opened")) throw new EOFException();
                Thread.sleep(2);
            }
            byte[] out = new byte[n];
            if (in.read(out) != n) throw new EOFException();
            return out;
        }

        private byte[] answer(byte[] c) {
            if (c[2] == 0x48) return "ACR122U215".getBytes();
            if (c[2] == 0x51) picc = c[3] & 0xFF;
            if (c[2] == 0x50 || c[2] == 0x51) return new byte[] {(byte) 0x90, (byte) picc};
            if (c[6] == 0x4A) return HEX.parseHex("D54B010100040804112233449000");
            boolean keyOk = Arrays.equals(Arrays.copyOfRange(c, 10, 20), HEX.parseHex("FFFFFFFFFFFF11223344"));
            if (c[8] == 0x60) return HEX.parseHex(keyOk ? "D541009000" : "D541149000");
            byte[] read = Arrays.copyOf(HEX.parseHex("D54100"), 21);
            System.arraycopy(blocks[c[9]], 0, read, 3, 16);
            read[19] = (byte) 0x90;
            return read;
        }
    }

    @Test
    public void wintecReadsASwipedOrTappedCardOnEachSearch() {
        iReaderUSB reader = start("wintec");
        CardReader terminal = CardReader.getInstance();
        assertTrue(terminal.swipeMagCard(Swipe.track1("ST", 777)));
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("777", reader.getTrack1());
        reader.openDevice();
        assertTrue(terminal.swipeMagCard(null));
        expect(iReaderUSB.READER_INVALID_DATA);
        reader.openDevice();
        byte[][] blocks = new byte[5][16]; // a MIFARE card whose block 4 holds the track
        byte[] track = Swipe.track1("ST", 888).getBytes();
        System.arraycopy(track, 0, blocks[4], 0, track.length);
        byte[] uid = {1, 2, 3, 4}, keyA = {-1, -1, -1, -1, -1, -1};
        assertTrue(terminal.tapRfCard(0x44, uid, new byte[] {4, 0}, keyA, blocks));
        expect(iReaderUSB.READER_DATA_OK);
        assertEquals("888", reader.getTrack1());
        SingletonReader.close();
        expect(iReaderUSB.READER_DETACHED);
    }

    @Test
    public void anUnknownReaderNameLeavesTheReaderDisabled() {
        assertNull(SingletonReader.getInstance(app, "magtek", listener));
        SingletonReader.startReader();
        assertEquals(List.of(), events);
    }
}

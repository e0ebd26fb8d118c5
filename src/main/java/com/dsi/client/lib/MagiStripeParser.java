/*
 * Checks and slices a card-reader stripe packet held as a byte array. A caller builds the parser
 * with the raw packet, calls validate, and only then reads the track pieces. validate checks the
 * declared length, an XOR LRC and an additive checksum, then stores the two clear track sizes and
 * the format byte. getClearTrack2 and getEncryptedTrack2 use those stored sizes to locate their
 * slices; until validate has read them they are zero. Slices are bounds-checked with inRange
 * before they are copied or hex-encoded.
 */
package com.dsi.client.lib;

import android.util.Log;

import java.io.File;

final class MagiStripeParser {
    /**
     * Fixed offsets into the packet: the body length is stored low byte at index 1 and high byte
     * at index 2, the format byte is at 3, and the last three bytes form the trailer, with the LRC
     * three bytes from the end and the checksum two from the end.
     */
    private static int lenHighIndex = 2;
    private static int lenLowIndex = 1;
    private static int formatIndex = 3;
    private static int headerTrailerLen = 6;
    private static int dataStart = 3;
    private static int clearDataStart = 10;
    private static int t1SizeIndex = 5;
    private static int t2SizeIndex = 6;
    private static int flagIndex1 = 8;
    private static int flagIndex2 = 9;
    private static int trailerLen = 3;
    private static int lrcIndex = 3;
    private static int checksumIndex = 2;
    private static int ksnLen = 10;
    private static int spareLen = 10;

    private final boolean debug;
    private byte[] data;
    /**
     * Filled by validate from byte 5 (t1Size) and byte 6 (t2Size) as unsigned values; they stay 0
     * until validate reaches that step.
     */
    int t1Size;
    private int t2Size;
    byte formatByte;

    public MagiStripeParser(byte[] stripe, boolean dump) {
        debug = dump;
        data = stripe;
    }
    public final boolean validate() {

        // Thirteen bytes is the least that covers index 10 plus the 3-byte trailer, so every fixed
        // index read below exists.
        if(data == null || data.length < clearDataStart + trailerLen) {
            Log.d("MAGIIPARSER", "Length error! Data too short");
            return (false);
        }
        // check length.
        int compLen = ((data[lenHighIndex] & 0xff) * 256) + (data[lenLowIndex] & 0xff);
        int actualLen = (data.length - headerTrailerLen);
        if(compLen != actualLen) {
            Log.d("MAGIIPARSER", String.format("Length error! Length from Data: 0x%04X\r\nCalculated Length: 0x%04X %d", actualLen, compLen,compLen));
            return (false);
        } else if(debug){
            Log.d("MAGIIPARSER", String.format("Length OK! Length from Data: 0x%04X Calculated Length: 0x%04X (%d)", actualLen, compLen, compLen));
        }
        // The XOR of bytes 3 through length-4 must equal the byte three from the end.
        byte xor = 0;
        for(int i = dataStart, q = data.length - trailerLen; i < q; i++) {
            xor ^= data[i];
        }
        byte actual = data[data.length - lrcIndex];
        if(xor != actual ) {
            Log.d("MAGIIPARSER", String.format("LRC Error! from Data: 0x%04X calculated LRC: 0x%04X", actual, xor));
            return (false);
        } else if(debug) {
            Log.d("MAGIIPARSER", String.format("LRC OK! from Data: 0x%04X calculated LRC: 0x%04X", actual, xor));
        }
        // Byte addition wraps modulo 256, so 0x90 + 0x80 leaves 0x10, which fits the one-byte
        // stored checksum.
        byte checkSum = 0;
        byte checksumGiven = data[data.length - checksumIndex ];
        for(int i = dataStart, q = data.length - trailerLen; i < q; i++) {
            checkSum += data[i];
        }
        if(checksumGiven != checkSum) {
            Log.d("MAGIIPARSER", String.format("CheckSum Error! from Data: 0x%04X calculated CheckSum: %04X", checksumGiven, checkSum));
            return (false);
        } else if(debug) {
            Log.d("MAGIIPARSER", String.format("CheckSum OK! from Data: 0x%04X calculated CheckSum: %04X", checksumGiven, checkSum));
        }
        t1Size = data[t1SizeIndex] & 0xff;
        t2Size = data[t2SizeIndex] & 0xff;
        formatByte = data[formatIndex];

        if(debug) {
            Log.d("MAGIIPARSER", String.format("t1Clear size:%d t2 clear size:%d", t1Size, t2Size));
        }
        // Both clear tracks must fit between index 10 and the trailer; sizes 37 and 20 need a
        // packet of at least 70 bytes (10+37+20 must not exceed length-3).
        if(clearDataStart + t1Size + t2Size > data.length - trailerLen) {
            Log.d("MAGIIPARSER", "Track size error! Track sizes exceed data length");
            return (false);
        }
        // Passing every check is not enough: the packet is accepted only when the format byte,
        // read unsigned, is 0x80 or more. t1Size and t2Size keep their new values even when this
        // returns false.
        return (((formatByte & 0xff) >= 0X80));
    }

    /**
     * Takes the ten bytes just before the trailer as 20 uppercase hex characters; toHexRange
     * yields null when the packet is shorter than 13 bytes. data must be non-null.
     */
    public final String getKsn() {
        String ksnStr = toHexRange(data, (data.length - trailerLen - ksnLen), ksnLen);
        Log.d("MAGIIPARSER", "ksn:" + ksnStr);
        return (ksnStr);
    }

    /**
     * Clear track 2 starts right after clear track 1, at 10 + t1Size. Returns "" when that slice
     * is out of range. The bytes are decoded with the platform default charset.
     */
    public final String getClearTrack2() {
        int t2ClearStart = clearDataStart + t1Size;
        if(!inRange(data, t2ClearStart, t2Size)) {
            return ("");
        }
        String rv = new String(data, t2ClearStart, t2Size);
        return (rv);
    }

    /**
     * Bit value 2 of the flag byte at index 9 marks encrypted track 2. After the clear tracks come
     * the track 1 ciphertext and then the track 2 ciphertext, each padded to a multiple of 8. With
     * t1Size 37 and t2Size 20, track 2 ciphertext starts at 10+37+20+40 = 107 and is 24 bytes
     * long. Returns an empty array when the flag is clear or the slice is out of range.
     */
    public final byte[] getEncryptedTrack2() {
        if(data.length <= flagIndex2) {
            return new byte[0];
        }
        boolean hasEncrypt2 = ((data[flagIndex2] & 2) != 0);
        boolean hasData = (hasEncrypt2);
        if(!hasData) {
            return new byte[0];
        }

        int t1EncryptedStart = clearDataStart + t1Size + t2Size;
        int t1CipherTextLen = t1Size;
        // Rounds up to the next 8-byte block: 37 becomes 40, while 40 and 0 stay as they are.
        if(t1CipherTextLen % 8 != 0) {
            t1CipherTextLen = ((t1CipherTextLen / 8) + 1) * 8;
        }
        int t2CipherTextSize = t2Size;
        if(t2CipherTextSize % 8 != 0) {
            t2CipherTextSize = ((t2CipherTextSize / 8) + 1) * 8;
        }
        int t2CipherTextStart = t1EncryptedStart + t1CipherTextLen;

        Log.d("MAGIIPARSER", "encrypted t2 start: " + t2CipherTextStart);
        Log.d("MAGIIPARSER", "encrypted t2 sz: " + t2CipherTextSize);

        if(!inRange(data, t2CipherTextStart, t2CipherTextSize)) {
            return new byte[0];
        }
        byte[] rv = copyRange(data, t2CipherTextStart, t2CipherTextSize);

        return(rv);
    }


    /**
     * An empty array gives null, not "", because toHexRange rejects a size of 0.
     */
    public static String toHex(byte[] data) {
        return toHexRange(data, 0, data.length);
    }
    /**
     * Writes two hex digits per byte, padding single digits with 0, so {0x0A, 0xFF} becomes
     * "0AFF". Returns null for a size of 0 or less, or a range outside the array.
     */
    private static String toHexRange(byte[] data, int offset, int sz) {
        if(sz <= 0 || !inRange(data, offset, sz)) {
            return null;
        } else {
            StringBuilder hexString = new StringBuilder();
            String hex;
            for(int index = offset; index < offset + sz; index++) {
                hex = Integer.toHexString(data[index] & 0xff);
                if(hex.length() == 1) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        }
    }

    private static boolean inRange(byte[] source, int offset, int sz) {
        // The test is written as offset <= length - sz so that offset + sz cannot overflow. With
        // length 20 and offset 10, sz 10 passes and sz 11 fails.
        return source != null && offset >= 0 && sz >= 0 && offset <= source.length - sz;
    }

    /**
     * Does no bounds check of its own; callers run inRange first.
     */
    private static byte[] copyRange(byte[] source, int offset, int sz) {
        byte[] rv = new byte[sz];
        for(int index = 0; index < sz; index++ ) {
            rv[index] = source[offset + index];
        }
        return (rv);
    }

    /**
     * These read raw bytes without needing validate, and throw if data is null or shorter than the
     * index read. hasT2Data tests byte 6 for nonzero; hasFlag1 and hasFlag2 test bit values 1 and
     * 2 of byte 8.
     */
    public final boolean hasT2Data() {
        return (data[t2SizeIndex] != 0);
    }
    public final boolean hasFlag1() {
        return (((data[flagIndex1] & 1) != 0));
    }
    public final boolean hasFlag2() {
        return (((data[flagIndex1] & 2) != 0));
    }

    /**
     * Returns false for a null path or a path that does not exist, and true otherwise.
     */
    public static boolean fileExists(String path) {
        Log.d("T_UTIL", "isFileExist");
        boolean exists = true;
        if(path == null) {
            exists = false;
        } else {
            File f = new File(path);
            if(!f.exists()) {
                exists = false;
            }
        }
        Log.d("TRACE", "isFileExist: " + exists);
        return exists;
    }

}

/*
 * Converts an RSA public key held in a little-endian binary blob into a Java PublicKey. Run from
 * the command line, it prints the key size, modulus, exponent and SubjectPublicKeyInfo encoding in
 * hex and can write that encoding to a file. The file overload reads the whole file and passes the
 * bytes to the byte-array overload. That overload checks the header fields in order and returns
 * null at the first mismatch or on any exception. The modulus arrives low byte first, so it is
 * reversed before it becomes a positive BigInteger.
 */
package com.dsi.client.lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

public class MSKeyToJKey {
    /**
     * Set by getPublicKey as soon as the bit length is read, even if the modulus read then fails;
     * main prints it after its call returns.
     */
    private static int keySize  = 0;

    public static void main (String[] args)
    {
        if (args.length == 1 || args.length == 2) {

                RSAPublicKey pubkey = (RSAPublicKey)getPublicKey(args[0]);

                if (pubkey != null) {

                        System.out.println("\n---- Public key data for '" + args[0] + "' ----");

                        System.out.println("RSA keysize:  " + keySize + " bits");

                        BigInteger mod = pubkey.getModulus();
                        System.out.println("\nModulus: (base 10)\n" + mod.toString());

                        System.out.println("\nModulus: (hex)");
                        printHex(mod.toByteArray());

                        BigInteger exp = pubkey.getPublicExponent();
                        System.out.println("\nPublic Exponent:\n" + exp.toString());


                        System.out.println("\nSubjectPublicKeyInfo encoding:");
                        printHex(pubkey.getEncoded());

                        // The optional second argument names a file that receives the raw encoded
                        // key bytes.
                        if (args.length == 2) {
                                try {
                                    FileOutputStream out = new FileOutputStream(args[1]);
                                    out.write(pubkey.getEncoded());
                                    out.close();
                                    System.out.println("Wrote SubjectPublicKeyInfo file '" + args[1] + "'");
                                } catch (java.io.IOException e) {
                                        System.err.println(e);
                                }
                        }
                } else {
                        System.out.println("FAILED to get PublicKey");
                }
        } else {
                System.out.println("Usage: java  MSKeytoJkey <PUBLICKEYBLOB file>  [SubjectPublicKeyInfo_pubkey]");
                return;
        }
    } // main

    public static PublicKey getPublicKey(String mspublickeyblobfile)
    {
        File blobfile = new File(mspublickeyblobfile);

        if (!blobfile.exists()) {
                return null;
        }

        // Sized from the file length, so the whole blob is read in one call; a missing file
        // returns null before this.
        byte[] blobdata = new byte[(int)blobfile.length()];

        try {
                        FileInputStream freader = new FileInputStream(blobfile);
            freader.read(blobdata, 0, blobdata.length);
            freader.close();
            return getPublicKey(blobdata);

        } catch (IOException e) {
                return null;
        }
    }

  public static PublicKey getPublicKey(byte[] mspublickeyblob)
  {
        DataInputStream dis = null;

        try {
        ByteArrayInputStream fis = new ByteArrayInputStream(mspublickeyblob);
                dis = new DataInputStream(fis);

                // BLOBHEADER Start
                byte bType = dis.readByte();
                // Each header check returns null on mismatch: type byte, version byte, then a
                // reserved two-byte field that must be zero.
                if (bType != 0x06) { // PUBLICKEYBLOB
                        dis.close();
                        return null;
                }

                if (dis.readByte() != 0x02) { // Version
                        dis.close();
                        return null;
                }

                if (dis.readShort() != 0x00) {
                        dis.close();
                        return null;
                }

                int algId = 0;
                // aiKeyAlg, little endian: only 0xA400 and 0x2400 are accepted
                for (int i=0;i<4;i++) {
                        // Builds the value low byte first: bytes 00 A4 00 00 give 0xA4 × 256 =
                        // 0xA400.
                        algId += dis.readUnsignedByte() * (int)Math.pow(256.0, i);
                }

                if (algId != 0x0000A400 && algId != 0x00002400) {
                        dis.close();
                        return null;
                }

                // RSAPUBKEY Start
                StringBuffer magic = new StringBuffer(4);

                // Reads four single-byte characters that must spell "RSA1".
                for (int i=1;i<=4;i++) {
                        magic.append((char)dis.readByte());
                }

                if (!magic.toString().equals("RSA1")) {
                        dis.close();
                        return null;
                }

                int bitlen = 0;

                // Little endian byte order
                for (int i=0;i<4;i++) {

                        // Little-endian again: bytes 00 08 00 00 give 8 × 256 = 2048 bits, and 01
                        // 00 01 00 for the exponent give 65537.
                        bitlen += dis.readUnsignedByte() * (int)Math.pow(256.0, i);
                }

                int pubexp = 0;

                for (int i=0;i<4;i++) {

                        pubexp += dis.readUnsignedByte() * (int)Math.pow(256.0, i);
                }

                keySize = bitlen;

                // A 2048-bit key needs 256 modulus bytes; a shorter read returns null.
                byte[] modulus = new byte[bitlen / 8];

                if (dis.read(modulus) != bitlen/8) {
                        dis.close();
                        return null;
                }

                // Reversal turns the stored low-first order into the big-endian order that
                // BigInteger expects; the signum 1 keeps the modulus positive.
                reverseBytes(modulus);

                RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(pubexp));

                KeyFactory factory = KeyFactory.getInstance("RSA");
                PublicKey pub = factory.generatePublic(pubKeySpec);
                dis.close();
                return pub;

            } catch (Exception e) {
                try {
                        dis.close();
                } catch (Exception ee) {}
                return null;
            } finally {
                try {
                        dis.close();
                } catch (Exception ee) {}
           }
  }

  private static void reverseBytes(byte[] pBuffer)
  {
        int iLength = pBuffer.length;

        // Swaps from both ends in place: with length 5, index 0 swaps with 4 and 1 with 3, and the
        // middle stays.
        for (int i=0;i<(iLength/2);i++) {
            byte temp = pBuffer[i];
            pBuffer[i] = pBuffer[(iLength - i) - 1];
            pBuffer[(iLength-i) - 1] = temp;
        }

        return;
  }

  private static void printHex(byte[] data)
  {
        int bytecon = 0;

        for (int i=1;i<=data.length;i++) {
                bytecon = (int)(data[i-1] & 0xFF);

                // Pads values below 0x10 with a leading zero so that every byte prints as two
                // uppercase digits; a line break follows every 16 bytes.
                if (bytecon < 0x10) {
                        System.out.print("0" + Integer.toHexString(bytecon).toUpperCase() + " ");
                } else {
                        System.out.print(Integer.toHexString(bytecon).toUpperCase() + " ");
                }

                if (i % 16 == 0) {
                        System.out.println();
                }
        }
        System.out.println();
  }
}

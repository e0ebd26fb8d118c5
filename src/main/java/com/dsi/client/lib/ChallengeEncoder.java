package com.dsi.client.lib;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class ChallengeEncoder {

    /**
     * tag for logging
     */
    private static String logTag = "urdva";

    /**
     * crunched key, the password is derived from it by masking and shifting
     */
    private static String crunchedKey = "0B04DF766552AF01E3C29E1D35FD41C14F87C8209F132G42 F=B0416067B";

    /**
     * hex encoded data block
     */
    static String hexBlob =
        "79040A34AA9E86848E3122A8D8FC44436FACB3847976E52369CDADAEF11AB3BB67FC485E8" +
        "857E11F2130B652F5DD216D34CE3DE425DF5B0D30178972A5A82C5D01F358C455FB193A16" +
        "C611A527161CC3D84E7BD12F438F0C4C9B60A0DFC1BBFC9555F571639D01030EA60DD40554" +
        "121C107A3D33600ABF10825288330B224F9653071D19432EE6A914EE12D0831295564440B4" +
        "8ADB8E42FEBFFEF18EE6C528CDD5D9298628C3E67F7DFC48050F13127D617661E034AAE3FE" +
        "58D5C76D1714193E06197EFFA53B856EF3C818EF2AE0C863BBC9ED50FE228600AF522D765E" +
        "64E8A773011E78ED9D76F2157055FB340D4332A94FB98DDB54A4EF113078F3EA66035C";

    /**
     * a mask over the crunched key, characters at positions set to 1 are dropped
     */
    static byte[] mask = new byte[60];

    static {
        String maskDef = ".x.xxx...xxxxx...xxx.x.x.x.x.x.xx.x.x.x....x.x..x.x.....x.x.";
        for (int i = 0; i < maskDef.length(); i++) {
            if ('x' == maskDef.charAt(i)) mask[i] = 1;
        }
    }

    /**
     * the password unmasked from the crunched key
     */
    String password;

    /**
     * RC4 encrypt the hex encoded challenge with a key derived from the password,
     * returns the result as an upper case hex string.
     */
    public final String encryptChallenge(String challenge)
    {
        decrunchPassword(challenge);
        return rc4Encrypt(challenge);
    }

    /**
     * derives the password from the crunched key, dropping the masked
     * characters and shifting the rest.
     */
    private String decrunchPassword(String challenge)
    {
        String tmp = crunchedKey;
        byte[] msk = mask;
        if (challenge.length() == tmp.length()) throw new IllegalStateException("password mismatch, decrunch");
        StringBuilder b = new StringBuilder();
        for (int i=0; i<tmp.length(); i++)
        {
            if (msk[i] != 1) { b.append(tmp.charAt(i)); }
        }
        password = shiftPassword(b.toString());
        return password;
    }


    /**
     * shifts odd positions by one and even positions by two, then upper cases the result
     */
    private static String shiftPassword(String tmp)
    {
        char[] chars = new char[tmp.length()];
        for (int i=0; i<tmp.length(); i++)
        {
            if (i % 2 == 1)
            {
                chars[i] = (char) (tmp.charAt(i) + 1);
            }
            else
            {
                chars[i] = (char) (tmp.charAt(i) + 2);
            }
            if (0 == chars[i]) chars[i] = 1;
        }
        // round trip through the platform default encoding
        byte[] bytes = new String(chars).getBytes();
        return new String(bytes).toUpperCase();
    }

    /**
     * encrypt a challenge with RC4, keyed by the MD5 digest of the password.
     */
    private String rc4Encrypt(String challenge)
    {
        byte[] digested = null;
        try
        {
            // initialize the digest
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // set the pw
            decrunchPassword(challenge);

            // digest the password
            md5.update(password.getBytes());
            digested = md5.digest();
        }
        catch (NoSuchAlgorithmException nsae)
        {
            Log.i(logTag, "", nsae);
        }

        String data;
        try
        {
            // get the instance
            Cipher cipher = Cipher.getInstance("RC4");

            // activate the instance with the key and encrypt mode
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(digested, "RC4"));

            // the challenge is given as a hex string
            byte[] testIn = Constants.hexStringToByteArray(challenge);

            // encrypt and convert the result to an upper case hex string
            data = Constants.byteArrayToString(cipher.doFinal(testIn)).toUpperCase();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
        Log.i(logTag, "bytes in " + challenge);
        Log.i(logTag, "encoded " + data);
        return data;
    }

}// end of ChallengeEncoder class

/*
 * Mutable holder for Verifone transaction results. VerifoneDecode.convertSignature fills
 * strSignature; the buffer and flag are package-visible.
 */
package com.dsi.client.lib;

/**
 * holds transaction results from Verifone
 */

public class VerifoneMXResponse {
    byte buffer[] = new byte[2048];
    boolean flag;
    public String strDervdKey;
    public String strAcctNo;
    public String strExpDate;
    public String strCVVData;
    public String strZip;
    public String strTrack2;
    public String strPin;
    public String strSignature;
    public String strResponse;
}

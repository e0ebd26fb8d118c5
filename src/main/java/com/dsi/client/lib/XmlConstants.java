/*
 * Holds the string names used for XML elements and values in request documents, plus two enums
 * that map pad types and secure devices to integer codes. XmlHelper finds the TStream element
 * through XMLKEY_TSTREAM and compares names with case-sensitive equals, so each string must match
 * the XML exactly. The fields are public static but not final, so an assignment anywhere changes
 * the value every other class reads.
 */
package com.dsi.client.lib;

/**
 * Has only static members and nested enums, with no per-instance state.
 */
public class XmlConstants {
    /**
     * XMLTSTREAM and XMLKEY_TSTREAM hold the same string, and XmlHelper also uses the literal
     * "TStream", so all three match the same element.
     */
    public static String XMLTSTREAM = "TStream";
    public static String XMLTSTREAM_TRANSACTION = "Transaction";
    public static String XMLTSTREAM_ADMIN = "Admin";
    public static String XMLKEY_COMPORT = "ComPort";
    public static String XMLKEY_IPADDRESS = "IpAddress";
    public static String XMLKEY_IPPORT = "IpPort";
    public static String XMLKEY_TRANDEVICEID = "TranDeviceID";
    public static String XMLKEY_STRIPE_TRACK1 = "Track1";
    /**
     * XMLKEY_STRIPE holds "Track2", the partner of XMLKEY_STRIPE_TRACK1's "Track1", so the key
     * without a track number is the track 2 key.
     */
    public static String XMLKEY_STRIPE = "Track2";
    public static String XMLKEY_ACCTNO = "AcctNo";
    public static String XMLKEY_EXPDATE = "ExpDate";
    public static String XMLKEY_CHECKINGACCTNO = "CheckingAcctNo";
    public static String XMLKEY_PINBLOCK = "PINBlock";
    public static String XMLKEY_DERVDKEY = "DervdKey";
    public static String XMLKEY_LASTFOURCHECK = "LastFourCheck";
    public static String XMLKEY_TRANTYPE = "TranType";
    public static String XMLKEY_TRANCODE = "TranCode";
    public static String XMLKEY_TSTREAM = "TStream";
    public static String XMLKEY_SECUREDEVICE = "SecureDevice";
    /**
     * The amount keys end in AMT only in their field names; the element names have no suffix, e.g.
     * XMLKEY_PURCHASEAMT is "Purchase" and XMLKEY_GRATAMT is "Gratuity".
     */
    public static String XMLKEY_PURCHASEAMT = "Purchase";
    public static String XMLKEY_GRATAMT =  "Gratuity";
    public static String XMLKEY_CASHBKAMT = "CashBack";
    public static String XMLKEY_PADTYPE = "PadType";
    public static String XMLKEY_ADDRESS = "Address";
    public static String XMLKEY_ZIP = "Zip";
    public static String XMLKEY_CVVDATA = "CVVData";
    public static String XMLKEY_ACCOUNTSOURCE = "AccountSource";
    public static String XMLKEY_MINLEN = "MinLen";
    public static String XMLKEY_MAXLEN = "MaxLen";
    public static String XMLKEY_PREAMBLE = "Preamble";
    public static String XMLKEY_GETPREPAIDSTRIPETIMEROUT = "PrePaidStripeTimeout";
    public static String XMLKEY_USELASTCARDID = "UseLastCardID";
    public static String XMLKEY_OKAMOUNT = "OKAmount";
    public static String XMLKEY_USERTRACE = "UserTraceData";
    /**
     * Values of the TranType kind start here; their spelling and case must be kept exactly, since
     * lookups compare strings with equals.
     */
    public static String XMLVAL_CREDITTYPE = "Credit";
    public static String XMLVAL_DEBITTYPE = "Debit";
    public static String XMLVAL_EBTTYPE = "EBT";
    public static String XMLVAL_CHECKAUTHTYPE = "CheckAuth";
    public static String XMLVAL_CARDLOOKUPTYPE = "CardLookup";
    public static String XMLVAL_PREPAIDTYPE = "PrePaid";
    public static String XMLVAL_LOYALTYTYPE = "Loyalty";
    public static String XMLVAL_SETUPTYPE = "Setup";
    public static String XMLVAL_SERVER_VERSION = "ServerVersion";
    /**
     * Of these string pad types, only None, VFI1000 and VX810 have a matching PADTYPE constant
     * below; IPAD100, L5300, MX915 and UIC795 exist only as strings.
     */
    public static String XMLVAL_PADTYPE_VFI1000 = "VFI1000";
    public static String XMLVAL_PADTYPE_VX810 = "VX810";
    public static String XMLVAL_PADTYPE_UIC795 = "UIC795";
    public static String XMLVAL_PADTYPE_NONE = "None";
    public static String XMLVAL_PADTYPE_IPAD100 = "IPAD100";
    public static String XMLVAL_PADTYPE_L5300 = "L5300";
    public static String XMLVAL_PADTYPE_MX915 = "MX915";
    /**
     * Several device strings differ from their field names: XMLVAL_SECUREDEVICE_UNIMAGII is
     * "UniMagIIDsi" and XMLVAL_SECUREDEVICE_IDT_NOENCR_SECUREMAGHID is "IDTMSRHID". Search by
     * value, not by field name, when tracing a string seen in XML.
     */
    public static String XMLVAL_SECUREDEVICE_PDC = "PDC";
    public static String XMLVAL_SECUREDEVICE_PDC2 = "PDC2";
    public static String XMLVAL_SECUREDEVICE_VX810XPI = "VX810XPI";
    public static String XMLVAL_SECUREDEVICE_UIC795 = "UIC795";
    public static String XMLVAL_SECUREDEVICE_VIVO4500M = "VIVO4500M";
    public static String XMLVAL_SECUREDEVICE_MT_SURESWIPEVCOM = "MTSURESWIPEVCOM";
    public static String XMLVAL_SECUREDEVICE_MT_MINIMSRVCOM = "MTMINIMSRVCOM";
    public static String XMLVAL_SECUREDEVICE_MT_MINIMSR = "MTMINIMSR";
    public static String XMLVAL_SECUREDEVICE_MT_UDYNAMO_AUDIO = "MTUDYNAMOAUDIO";
    public static String XMLVAL_SECUREDEVICE_MT_DYNAMAG_USB = "MTDYNAMAG_USB";
    public static String XMLVAL_SECUREDEVICE_UNIMAGII = "UniMagIIDsi";
    public static String XMLVAL_SECUREDEVICE_ONTRAN = "ONTRAN";
    public static String XMLVAL_SECUREDEVICE_VERIFONE_MX915 = "VERIFONEMX915";
    public static String XMLVAL_SECUREDEVICE_MT_SURESWIPEHID = "MTSURESWIPEHID";
    public static String XMLVAL_SECUREDEVICE_MT_MINIMSRHID = "MTMINIMSRHID";
    public static String XMLVAL_SECUREDEVICE_IDT_NOENCR_SECUREMAGHID = "IDTMSRHID";
    public static String XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGHID = "IDTSECUREMAGHID";
    public static String XMLVAL_SECUREDEVICE_IDT_DCAP_SECUREMAGSER = "UniMagSecureMagDsi";
    public static String XMLVAL_SECUREDEVICE_IPADHID = "MTIPADHID";
    public static String XMLVAL_SECUREDEVICE_EQNX_L5300 = "EQUINOXL5300";
    public static String XMLVAL_SECUREDEVICE_J2_650MSRVCOM = "J2650MSRVCOM";
    public static String XMLVAL_SECUREDEVICE_NONE = "NONE";
    public static String XMLVAL_SECUREDEVICE_FEC_MSRHID = "FECMSRHID";
    /**
     * Transaction codes follow; every one from XMLVAL_VOIDSALEBYREC to XMLVAL_BALANCEBYREC ends in
     * the same "ByRecordNo" suffix.
     */
    public static String XMLVAL_SALE = "Sale";
    public static String XMLVAL_RETURN = "Return";
    public static String XMLVAL_VOIDSALE = "VoidSale";
    public static String XMLVAL_VOIDRETURN = "VoidReturn";
    public static String XMLVAL_VOICEAUTH = "VoiceAuth";
    public static String XMLVAL_VOIDSALEBYREC = "VoidSaleByRecordNo";
    public static String XMLVAL_VOIDRETURNBYREC = "VoidReturnByRecordNo";
    public static String XMLVAL_ADJUSTBYREC = "AdjustByRecordNo";
    public static String XMLVAL_SALEBYREC = "SaleByRecordNo";
    public static String XMLVAL_FSASALEBYREC = "FSASaleByRecordNo";
    public static String XMLVAL_RETURNBYREC = "ReturnByRecordNo";
    public static String XMLVAL_PREAUTHBYREC = "PreAuthByRecordNo";
    public static String XMLVAL_PREAUTHCAPTUREBYREC = "PreAuthCaptureByRecordNo";
    public static String XMLVAL_CARDLOOKUPBYREC = "CardLookupByRecordNo";
    public static String XMLVAL_REVERSEFSASALEBYREC = "ReverseFSASaleByRecordNo";
    public static String XMLVAL_AUTHONLYBYREC = "AuthOnlyByRecordNo";
    public static String XMLVAL_ZEROAUTHBYREC = "ZeroAuthByRecordNo";
    public static String XMLVAL_BALANCEBYREC = "BalanceByRecordNo";
    public static String XMLVAL_VOUCHER = "Voucher";
    /**
     * The only AccountSource value defined here is "Contactless", even though its field name says
     * PROXIMITY.
     */
    public static String XMLVAL_ACCOUNTSOURCE_PROXIMITY = "Contactless";
    public static String XMLVAL_EMVGETPREPAIDSTRIPE = "GetPrePaidStripe";
    public static String XMLVAL_GETSIGNATURE = "GetSignature";
    /**
     * These mixed-case values ("Allow", "ManAcct" and the rest) are compared exactly like the
     * others, so changing case breaks matching.
     */
    public static String XMLVAL_ALLOW = "Allow";
    public static String XMLVAL_MAN_ACC = "ManAcct";
    public static String XMLVAL_MAN_CVV = "ManCvv";
    public static String XMLVAL_MAN_EXP = "ManExp";
    public static String XMLVAL_MAN_ZIP = "ManZip";
    public static String XMLVAL_DRAWER_OPEN = "DrawerOpen";
    public static String XMLVAL_SECDEV_INIT = "SecureDeviceInit";

    /**
     * Stands apart from the other keys but follows the same exact-match rule.
     */
    public static String XMLKEY_CLIENTID = "ClientID";


    /**
     * getVal returns the number given in the declaration, not ordinal(): PADTYPE_NONE has ordinal
     * 1 but getVal 0, and PADTYPE_INVALID has getVal -1. Reordering the constants changes ordinal
     * but not getVal.
     */
    public enum PADTYPE {
        PADTYPE_INVALID(-1),
        PADTYPE_NONE(0),
        PADTYPE_VFI1000(1),
        PADTYPE_VX810(2);

        /**
         * The initial 0 is always replaced by the constructor argument.
         */
        private int value = 0;

        PADTYPE(int val) {
            value = val;
        }

        public final int getVal() {
            return value;
        }
    }


    /**
     * Codes are not in declaration order. SECUREDEVICE_IDT_DCAP_SECUREMAGSER is the 14th constant
     * (ordinal 13) but has getVal 17, and SECUREDEVICE_VERIFONE_MX915 (25) sits before constants
     * with lower codes. Convert with getVal, not ordinal.
     */
    public enum SECURE_DEVICE {
        SECUREDEVICE_INVALID(-1),
        SECUREDEVICE_PDC(0),
        SECUREDEVICE_PDC_WITHBLOWFISH(1),
        SECUREDEVICE_VX810XPI(2),
        SECUREDEVICE_UIC795(3),
        SECUREDEVICE_VIVO4500M(4),
        SECUREDEVICE_MTSURESWIPEVCOM(5),
        SECUREDEVICE_MTMINIMSRVCOM(6),
        SECUREDEVICE_MTMINIMSR(7),
        SECUREDEVICE_MTSURESWIPEHID(8),
        SECUREDEVICE_MTMINIMSRHID(9),
        SECUREDEVICE_IDT_NONE_SECMAGHID(10),
        SECUREDEVICE_IDT_DCAP_SECMAGHID(11),
        SECUREDEVICE_IDT_DCAP_SECUREMAGSER(17),
        SECUREDEVICE_MTIPADHID(12),
        SECUREDEVICE_EQUINOX_L5300(13),
        SECUREDEVICE_J2_650VCOM(14),
        SECUREDEVICE_NONE(15),
        SECUREDEVICE_FECMSRHID(16),
        SECUREDEVICE_VERIFONE_MX915(25),
        SECUREDEVICE_UNIMAGIIDSI(17),
        SECUREDEVICE_ONTRAN(23),
        SECUREDEVICE_MT_UDYNAMO_AUDIO(24),
        SECUREDEVICE_MT_DYNAMAG_USB(25);
        private int value;

        SECURE_DEVICE(int val) {
            value = val;
        }

        /**
         * Returns the fixed code from the declaration; it is unchanged by where the constant sits
         * in the list.
         */
        public final int getVal() {
            return value;
        }
    }
}

/*
 * Holds the app's configuration and shared session state as public static fields, so every class
 * in the process reads and writes one copy without passing an instance around. It covers device,
 * cashier, printers and pay modes, feature flags, and endpoints for the second screen, printing,
 * CRM, card payment and third-party services. It also holds result and request codes and the names
 * of server operations. Nothing here loads or checks values: fields without an initializer stay
 * null or zero until other code assigns them.
 */
package dcs.mPOS.class_folder;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Implements Serializable, but every field is static, and Java serialization writes only instance
 * state, so a serialized instance carries none of these settings.
 */
public class PosConfig implements Serializable {

    /**
     * Session objects shared by the whole process; nothing synchronizes them, so each reader sees
     * whatever was last assigned, and each is null until set.
     */
    public static MDevice glb_Device;
    public static Cashier glb_Cashier;
    public static ArrayList<DcsPrinter> glb_Printers;
    public static ArrayList<Paymode> glb_lstPaymodes;
    /** Prefix of this installation */
    public static String PREFIX;
    /** Currency simbol */
    public static String CURRENCY_SYMBOL = "$";
    /*
        Results
     */
    public final static int RESULT_STATE_OK = 901;
    /**
     * With RESULT_STATE_OK these take 901 to 904, while the request codes further down take 1001
     * to 1004, so no two codes share a value and one handler can tell them all apart.
     */
    public final static int RESULT_STATE_BACK = 902;
    public final static int RESULT_STATE_ABORT = 903;
    public final static int RESULT_STATE_ERROR = 904;



    //SECOND SCREEN
    public static Boolean SECONDSCREEN_ENABLED;
    public static String SECONDSCREEN_IP;
    public static int SECONDSCREEN_PORT;

    //PRINT
    public static Boolean PRITNER_ENABLED;
    public static String PRINTER_TEMPLATE;

    //CAS
    public static String CAS_URL;
    /**
     * DEBUG_MODE starts true, but PRITNER_ENABLED, SECONDSCREEN_ENABLED, CRM_ENABLED and
     * PRINTER_DCS_PRITNER_MANAGER are boxed Booleans left null, so unboxing one of them before it
     * is assigned throws NullPointerException.
     */
    public static Boolean DEBUG_MODE = true;

    //SERVER
    public static String SERVER_URL;

    // MONEY FORMAT

    public static DecimalFormat MONEY_FORMAT;

    // TIMEOUT
    public static int CONNECTION_TIMEOUT = 20000;
    // ORIENTATION
    public static int ORIENTATION = 1;
    // PAYMENT TIMEOUT
    public static int PAYMENT_TIMEOUT = 180000;

    //SUPPORT EMAIL
    public static String SUPPORT_EMAIL;
    /**
     * These support contact fields start null, whereas SUPPORT_DEFAULT_EMAIL further down already
     * has a value.
     */
    public static String SUPPORT_NAME;
    public static String SUPPORT_PHONE;


    // MAX AMOUNT TO CONSOLIDATE

    public final static int MAX_AMT_TO_CONSOLIDATE = 4;

    public static String Language = "en";

    // LOG LEVEL

    public static int LOG_LEVEL;

//region New PrintManager

    public static Boolean PRINTER_DCS_PRITNER_MANAGER;
    public static String PRINTER_DCS_PRITNER_MANAGER_URL;
    public static Bitmap IMG_TICKET;
    public static int PRINTER_MODE = 1;
    public static String INVOICE_PREFIX = "";
    public static String INVOICE_SUFIX = "";
    public static String INVOICE_SEPARATOR = "-";
    public static String IMG_TICKET_NAME = "";
    public static String GET_LOGO_PRINTER = "GetInvoiceImage";
    //endregion

//region DebugMode


    public static String OPB_HOST;


//endregion

//region CRM
    public static String CRM_HOST;
    public static Boolean CRM_ENABLED;
//endregion

    //region ZENDESK INTEGRATION
    public static String ZENDESK_URL = "https://pos-support.example/api/v2/tickets.json";
    /**
     * The upload endpoint ends in a filename query parameter, so the file name is appended to it.
     */
    public static String ZENDESK_URL_UPLOAD = "https://pos-support.example/api/v2/uploads.json?filename=";
    public static String SUPPORT_DEFAULT_EMAIL = "support@pos-support.example";
    //endregion

    //region CAS COMMANDS
    public static String CAS_GET_BALANCE = "/getBalance";
    /**
     * CAS command paths carry their own leading slash, unlike the operation names in the API
     * region, which have none.
     */
    public static String CAS_GET_VERSION = "/getVersion";
    public static String CAS_GET_ATTRACTIONS = "/getAttractions";
    public static String CAS_START_ATTRACTIONS = "/initGameTimer";
    public static String CAS_ENABLE_EXIT = "/commitPayment";
    //endregion

    //region CREDIT CARD

    public static Boolean CREDITCARD_ENABLED = true;
    /**
     * The card settings start null, except CREDITCARD_ENABLED, which starts true, and
     * CREDITCARD_MSR.
     */
    public static String CREDITCARD_IPADDRESS;
    public static String CREDITCARD_MERCHANTID;
    public static String CREDITCARD_PASSWORD;
    public static String CREDITCARD_TERMINALID;
    public static String CREDITCARD_DEVICETYPE;
    public static String CREDITCARD_AUTHORIZER;
    public static String CREDITCARD_TRANSDEVICEID;
    public static String CREDITCARD_DEVICEIP;
    public static String CREDITCARD_DEVICEPORT;
    /**
     * CREDITCARD_PORT is a boxed Integer, so it reads null before assignment, unlike the int
     * SECONDSCREEN_PORT, which reads 0.
     */
    public static Integer CREDITCARD_PORT;
    public static String STOREID;
    public static String CREDITCARD_MSR ="UniMagIIDsi";

    //endregion

    public static String USB_READER_NAME;


    //region - Functions

    public final static int LOGIN_RESULT = 1003;
    /**
     * Together with PRINTER_RESULT and PAYMENT_RESULT these fill 1001 to 1004.
     */
    public final static int FUNCTION_RESULT = 1004;

    //endregion

    //region PaymentVariables
    public final static int PRINTER_RESULT = 1001;
    public final static int PAYMENT_RESULT = 1002;

    public static TPIConfig glb_tpiConfig;
    //endregion

    //region API

    public static String GET_CONFIG = "getPosConfig";
    /**
     * Unlike the codes above, these names are non-final statics, so any code can overwrite one at
     * runtime and every later reader gets the new value.
     */
    public static String CHECK_REGISTERED_DEVICE = "checkDevice";
    public static String REGISTER_DEVICE = "registerDevice";
    public static String GET_PRODUCTS = "GetProducts";
    public static String GET_PRODUCT_PAGES = "GetProductPages";
    public static String GET_PAYMODES = "GetPaymodes";

    public static String GET_FUNCTIONS = "GetAdminFunctions";

    public static String GET_CASHIER_DATA = "loginCashier";
    public static String GET_CARD_ANALYZE = "analyzeCard";
    public static String GET_CARD_HISTORY = "getCardHistory";
    public static String SET_COMMIT = "CommitTransaction";
    public static String SET_FUNCTION = "SetFunction";

    public static String GET_CARD_STATUS = "GetCardStatus";
    public static String GET_OVERRIDE_ACCESS = "checkAccess";

    public static String GET_CUSTOMER_INFO = "GetCustomerInfo";
    public static String GET_TRANS_TOTALS = "getTransactionInfo";
    public static String GET_PAYMENT_AUTHORIZE = "AuthorizePayment";
    public static String SET_FN_CARDTRANSFER = "CardTransfer";
    public static String SET_FN_CARDCONSOLIDATE = "CardConsolidate";
    public static String GET_PRODUCTS_DISCOUNTS = "GetDiscountsFromProducts";
    public static String GET_REFUND_VOUCHER = "CheckVoucher";
    public static String GET_CC_STATUS = "GetCreditCardTransactionStatus";
    public static String GET_CC_TRANCLOUD_RETURN_PAYMENT = "ReturnCreditCardTransaction";
    public static String START_CC_AUTH = "StartCreditCardAuthorizer";

    //region TREASURY
    public static String GET_TREASURY_BALANCE = "GetBalance";
    /**
     * GET_TREASURY_BALANCE differs from CAS_GET_BALANCE in both letter case and the leading slash.
     */
    public static String SET_TREASURY_CASHPULL = "CashPull";
    public static String SET_TREASURY_PAYOUT = "PayOut";

    //endregion
    //endregion
}

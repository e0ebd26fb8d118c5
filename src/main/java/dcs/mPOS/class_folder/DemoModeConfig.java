/*
 * Holds a fixed demo data set as static constants: an enable flag, a tax rate, one device object,
 * and many strings that are mostly JSON shaped like service replies, plus a plain-text receipt
 * template. The only logic is getFunction, which picks a canned reply by function id; every other
 * member is a field read directly. Every field is static final and assigned once during class
 * initialization, so no call order has to be respected. The JSON is stored unparsed, so a reader
 * must parse it and cope with mixed encodings. Numbers and booleans appear sometimes as JSON
 * values and sometimes as quoted strings, and status is reported through success/error in some
 * replies and through resultCode or statusCode in others.
 */
package dcs.mPOS.class_folder;

/**
 * Declares no constructor, so the compiler supplies a public no-argument one. An instance carries
 * nothing, because every member is static and is reached through the class name.
 */
public class DemoModeConfig {

    /**
     * A boxed Boolean rather than a primitive, so this is not a compile-time constant and is not
     * inlined into other classes. Code that tests it in an if statement unboxes it, and reads the
     * current value from this class after this class alone is recompiled.
     */
    public static final Boolean ENABLED = false;
    /**
     * Stored as a fraction, not a percentage: a 20.00 subtotal multiplied by 0.15 gives 3.00. Like
     * ENABLED it is a boxed object, so arithmetic unboxes it, and it is not inlined at compile
     * time.
     */
    public static final Double TAX_RATE = 0.15;

    /**
     * Built once when the class initializes. Its arguments 1 and "mPos01" match deviceId and
     * deviceName in CHECK_DEVICE and REGISTER_DEVICE, so those three places must change together
     * to keep the demo data consistent.
     */
    public static final MDevice DEVICE = new MDevice(1,"mPos01");

    /**
     * Plain text, not JSON, unlike most strings in this class. Readers should treat it as one
     * opaque value, since nothing here splits or interprets it.
     */
    public static final String SERIAL = "DL=7D+%va3xA74_Xmqfd";

    /**
     * resultCode is the quoted string "0" here, while CASHIER sends a bare number 0, so a parser
     * must accept both forms. The trailing space after the closing brace is ordinary JSON
     * whitespace that parsers skip.
     */
    public static final String CHECK_DEVICE = "{\"resultCode\":\"0\", \"deviceName\":\"mPos01\", \"deviceId\":\"1\"} ";

    /**
     * Character for character the same as CHECK_DEVICE. Keeping it as a separate constant lets
     * either reply change without affecting the other.
     */
    public static final String REGISTER_DEVICE = "{\"resultCode\":\"0\", \"deviceName\":\"mPos01\", \"deviceId\":\"1\"} ";

    /**
     * The two literals joined with + are constant-folded into one string at compile time. Here id
     * and resultCode are bare JSON numbers, whereas the card number is quoted, so each key needs
     * its own type handling.
     */
    public static final String CASHIER = "{ \"cardNro\": \"300000\", \"fName\":\"Demo\",\"id\": 7,\"lName\": \"Cashier\"," +
            "\"loginName\": \"DemoCashier\",\"resultCode\": 0 }";


    /**
     * A single key whose value "1" is a quoted string, not a number.
     */
    public static final String CARD_STATUS = "{\"cardStatus\":\"1\"}";

    /**
     * Returns the canned reply for a function id and never returns null. Ids 1, 2, 4, 5, 6, 8 and
     * 9 share one success body; 3, 7, 10 and 17 return bodies with data; any other value falls to
     * default. For example, ids 15 and 18 are listed in FUNCTIONS_LIST but have no case, so
     * getFunction(15) yields {"success":"false", "error":"Unknown functionId: 15"}. Negative ids
     * behave the same way, e.g. "Unknown functionId: -1".
     */
    public static String getFunction(int functionId) {
        // Left unassigned here. Because every branch, default included, assigns it, the compiler's
        // definite-assignment check passes at the return.
        String retVal;
            // Each case ends in break to stop fall-through. Dropping the break after case 1 would
            // change nothing visible, since case 2 assigns the same text. Dropping the one after
            // case 3, however, would make id 3 return case 4's plain success body instead of the
            // roaming data.
            switch (functionId) {
                // Ids 1 and 2, like 4, 5, 6, 8 and 9 below, return only success and error, with no
                // data fields for a caller to read.
                case 1:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 2:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 3:
                    // Every numeric value is a quoted string, including processTime, searchResult
                    // and the four totals. searchDetails holds three store entries, each with its
                    // own searchResult ("4", "2", "1") and searchTime "200". The totals are
                    // credits 10, bonus 8, courtesy 6 and tickets 4.
                    retVal = "{\"success\":\"true\", \"error\":\"kgooo\",  \"roamingResult\":\"1\",\"processTime\":\"500\", "+
                            " \"searchDetails\":[ {\"storeID\":\"PA\",\"storeName\":\"North Mall\",\"searchResult\":\"4\",\"searchTime\":\"200\"}, "+
                            "{\"storeID\":\"SA\",\"storeName\":\"Central Store\",\"searchResult\":\"2\",\"searchTime\":\"200\"}, "+
                            "{\"storeID\":\"AU\",\"storeName\":\"East Plaza\",\"searchResult\":\"1\",\"searchTime\":\"200\"} ], "+
                            "\"credits\":\"10\",\"bonus\":\"8\",\"courtesy\":\"6\",\"tickets\":\"4\" }";
                    break;
                case 4:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 5:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 6:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 7:
                    // counters holds three entries with ids 1, 2 and 4; there is no id 3, so a
                    // reader must not index by position. The amounts are quoted decimals, 12.5 +
                    // 0.5 + 1.5 = 14.5 in total.
                    retVal = "{\"success\":\"true\",\"error\":\"Json Value is Empty\", \"counters\":[ " +
                            "{\"id\":\"1\",\"name\":\"cash\",\"amount\":\"12.5\"}, " +
                            "{\"id\":\"2\",\"name\":\"Visa\",\"amount\":\"0.5\"}, " +
                            "{\"id\":\"4\",\"name\":\"M/C\",\"amount\":\"1.5\"} ]}";
                    break;
                case 8:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 9:
                    retVal = "{\"success\":\"true\",\"error\":\"No Error\"}";
                    break;
                case 10:
                    // Uses a different envelope from the other cases: a numeric statusCode 0 and a
                    // data array, with no success key. The two records share one cardNumber.
                    // Within a record, some fields are quoted strings (fraction, gameId, id,
                    // includedTime) and others are bare numbers (minElapsed, units, productId,
                    // statusId, minExtra, productPrice). timeIn and timeOut are display text, not
                    // numeric timestamps.
                    retVal = "{  \"statusCode\": 0, \"data\": [ " +
                        "{ \"fraction\": \"2\", \"error\": \"\", \"statusName\": \"Game End\", \"gameId\": \"3\"," +
                        "\"minElapsed\": 11, \"gameName\": \"Laser Tag \", \"units\": 2, \"productId\": 6," +
                        "\"statusId\": 3, \"id\": \"1\",\"minExtra\": 20, \"timeOut\": \"Sep 24th 2015, 7:22:07 am\", " +
                        "\"timeIn\": \"Sep 24th 2015, 7:32:47 am\", \"includedTime\": \"2\", \"productName\": \"Laser Tag 10m\", " +
                        "\"productPrice\": 25, \"cardNumber\": \"300010\" }, " +
                        "{ \"fraction\": \"10\", \"error\": \"\", \"statusName\": \"Game End\"," +
                        "\"gameId\": \"1\", \"minElapsed\": 0, \"gameName\": \"Soft Play\", \"units\": 0, " +
                        "\"productId\": 2, \"statusId\": 3, \"id\": \"2\", \"minExtra\": 0, " +
                        "\"timeOut\": \"Sep 30th 2015, 10:10:18 am\", \"timeIn\": \"Sep 30th 2015, 10:10:12 am\", " +
                        "\"includedTime\": \"20\", \"productName\": \"Normal Charge\", \"productPrice\": 1, " +
                        "\"cardNumber\": \"300010\" } ] }";
                    break;
                // Unlike every other case, the top-level value is a JSON array, not an object, so
                // a caller must parse this reply as a list.
                case 17:
                    // id and gameType are quoted strings while NodeId is a bare number. gameType
                    // "1" appears on two entries, so gameType does not identify a single entry.
                    retVal = "[{\"id\": \"1\",\"gameType\": \"1\", \"description\": \"Soft Play\",\"NodeId\": 1 }  , "+
                             "{\"id\": \"2\", \"gameType\": \"2\", \"description\": \"Entrance Only\", \"NodeId\": 2},"+
                             " { \"id\": \"3\", \"gameType\": \"1\", \"description\": \"Laser Tag \", \"NodeId\": 3 }]";
                    break;
                default:
                    // The id is concatenated into the error text, so each unknown id produces a
                    // distinct message. success is the string "false", not a JSON boolean.
                    retVal = "{\"success\":\"false\", \"error\":\"Unknown functionId: "+ functionId +"\"}";
                    break;
            }

        // Single exit point. The result is always one of the literals above or, for the default
        // case, a newly concatenated string.
        return retVal;
    }

    /**
     * Thirteen entries that are not in id order: 8, 9, 10, 17 and 15 come before 5, 6 and 7, so
     * display order follows the array, not functionId. authenticationRequired is "true" only for
     * ids 5, 6 and 7. Every entry has securityActionId "33", and thumbUrl "Nuggets" is shared by
     * three entries. The ids here and the cases in getFunction are separate lists, and each must
     * be edited on its own.
     */
    public static final String FUNCTIONS_LIST = "[ " +
            "{\"functionName\":\"Card Transfer\",\"thumbUrl\":\"transfer\",\"functionId\":\"1\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, " +
            "{\"functionName\":\"Consolidation\",\"thumbUrl\":\"consolidate\",\"functionId\":\"2\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"Roaming\",\"thumbUrl\":\"roaming\",\"functionId\":\"3\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"Zero Cards\",\"thumbUrl\":\"zero_cards\",\"functionId\":\"4\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"Return\",\"thumbUrl\":\"return_item\",\"functionId\":\"8\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}," +
            "{\"functionName\":\"Print Last Ticket\",\"thumbUrl\":\"printer_ico\",\"functionId\":\"9\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}," +
            "{\"functionName\":\"CAS Pay\",\"thumbUrl\":\"cas_pay\",\"functionId\":\"10\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}," +
            "{\"functionName\":\"CAS Play\",\"thumbUrl\":\"cas_play\",\"functionId\":\"17\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}," +
            "{\"functionName\":\"Game Play\",\"thumbUrl\":\"dr490\",\"functionId\":\"15\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"}," +
            "{\"functionName\":\"CashPull\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"5\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"PayOut\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"6\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"Balance\",\"thumbUrl\":\"Nuggets\",\"functionId\":\"7\",\"authenticationRequired\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"functionName\":\"RedemVoucher\",\"thumbUrl\":\"barcode_scanning\",\"functionId\":\"18\",\"authenticationRequired\":\"false\",\"securityActionId\":\"33\"} ]";



    /**
     * A flat array of seventeen products. Only the first carries isDefaultCardSellProduct, as a
     * bare JSON boolean; the others omit the key, so a reader must treat a missing key as absent
     * rather than false. Its per-product fields mirror those in PRODUCTS_LIST, but the shape
     * differs: there are no pages and no separate default-product object.
     */
    public static final String PRODUCTS_LIST_OLD = "[ {\"id\":\"01\",\"name\":\"Card Sell\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"frula\", \"price\":\"1\", \"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\", \"isDefaultCardSellProduct\": true}, " +
            "{\"id\":\"10\",\"name\":\"Coca-Cola\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocacola\", \"price\":\"1.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"},"+
            "{\"id\":\"20\",\"name\":\"Hot Dog\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pancho\", \"price\":\"2.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"30\",\"name\":\"Hamburger\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"hamburguesa\", \"price\":\"4.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"40\",\"name\":\"Pizza\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pizza\", \"price\":\"5.6\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"50\",\"name\":\"Chips\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"chips\", \"price\":\"7\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"60\",\"name\":\"Coke Zero\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"coca0\", \"price\":\"8.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"70\",\"name\":\"Coke Light\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocalight\", \"price\":\"9.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"80\",\"name\":\"Nuggets\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"nuggets\", \"price\":\"11.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"90\",\"name\":\"Charge $1\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge1\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"100\",\"name\":\"Charge $2\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge2\", \"price\":\"2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"110\",\"name\":\"Charge $5\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge5\", \"price\":\"5\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"120\",\"name\":\"Charge $10\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge10\", \"price\":\"10\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"130\",\"name\":\"New Card $50\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge50\", \"price\":\"50\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"140\",\"name\":\"New Card $100\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"100\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"150\",\"name\":\"Variable Amt.\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"160\",\"name\":\"Comp Credits\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"0\",\"authenticationRequired\":\"true\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"} ]";


    /**
     * An object holding defaultCardProduct (id "01") and three productPages ordered by
     * displayOrder "1", "2" and "3". Page one lists twenty products; pages two and three list
     * twelve and eight, which together make up those twenty. Products are repeated per page as
     * separate objects, and the copies differ. In page one, ids 141, 152, 162 and 163 have
     * thumbUrl "credits", and 152, 162 and 163 have cardIncluded "false". In page two, all four
     * have "charge100", and 152, 162 and 163 have "true". Keying products by id across pages
     * therefore keeps whichever copy was read last. The final separate literal closes the pages
     * array and the outer object.
     */
    public static final String PRODUCTS_LIST = "{\"defaultCardProduct\": {\"id\":\"01\",\"name\":\"Card Sell\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"frula\", \"price\":\"1\", \"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\", \"isDefaultCardSellProduct\": true}, " +
            "\"productPages\": [{ \"displayOrder\": \"1\",\"pageName\": \"ALL\",\"productList\":  [ "+
            "{\"id\":\"10\",\"name\":\"Coca-Cola\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocacola\", \"price\":\"1.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"},"+
            "{\"id\":\"20\",\"name\":\"Hot Dog\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pancho\", \"price\":\"2.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"30\",\"name\":\"Hamburger\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"hamburguesa\", \"price\":\"4.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"40\",\"name\":\"Pizza\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pizza\", \"price\":\"5.6\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"50\",\"name\":\"Chips\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"chips\", \"price\":\"7\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"60\",\"name\":\"Coke Zero\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"coca0\", \"price\":\"8.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"70\",\"name\":\"Coke Light\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocalight\", \"price\":\"9.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"80\",\"name\":\"Nuggets\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"nuggets\", \"price\":\"11.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"90\",\"name\":\"Charge $1\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge1\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"100\",\"name\":\"Charge $2\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge2\", \"price\":\"2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"110\",\"name\":\"Charge $5\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge5\", \"price\":\"5\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"120\",\"name\":\"Charge $10\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge10\", \"price\":\"10\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"130\",\"name\":\"New Card $50\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge50\", \"price\":\"50\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"140\",\"name\":\"New Card $100\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"100\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"150\",\"name\":\"Variable Amt.\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"160\",\"name\":\"Comp Credits\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"0\",\"authenticationRequired\":\"true\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"141\",\"name\":\"Time Card\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"credits\", \"price\":\"10\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"152\",\"name\":\"Passport Silver\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"credits\", \"price\":\"11\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"162\",\"name\":\"Passport Bronce\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"credits\", \"price\":\"12\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"163\",\"name\":\"Passport Gold\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"credits\", \"price\":\"13\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"} ]},"+
            "{ \"displayOrder\": \"2\",\"pageName\": \"Games\",\"productList\":  [ "+
            "{\"id\":\"90\",\"name\":\"Charge $1\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge1\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"100\",\"name\":\"Charge $2\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge2\", \"price\":\"2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"110\",\"name\":\"Charge $5\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge5\", \"price\":\"5\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"120\",\"name\":\"Charge $10\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge10\", \"price\":\"10\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"130\",\"name\":\"New Card $50\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge50\", \"price\":\"50\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"140\",\"name\":\"New Card $100\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"100\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"150\",\"name\":\"Variable Amt.\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"1\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"160\",\"name\":\"Comp Credits\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"charge100\", \"price\":\"0\",\"authenticationRequired\":\"true\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"141\",\"name\":\"Time Card\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"10\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"152\",\"name\":\"Passport Silver\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"11\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"162\",\"name\":\"Passport Bronce\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"12\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"163\",\"name\":\"Passport Gold\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"charge100\", \"price\":\"13\",\"authenticationRequired\":\"false\",\"cardRequired\":\"true\",\"cardIncluded\":\"true\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"} ]},"+
            "{ \"displayOrder\": \"3\",\"pageName\": \"Food\",\"productList\":  [ "+
            "{\"id\":\"10\",\"name\":\"Coca-Cola\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocacola\", \"price\":\"1.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"},"+
            "{\"id\":\"20\",\"name\":\"Hot Dog\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pancho\", \"price\":\"2.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"true\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"30\",\"name\":\"Hamburger\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"hamburguesa\", \"price\":\"4.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"40\",\"name\":\"Pizza\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"pizza\", \"price\":\"5.6\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"50\",\"name\":\"Chips\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"chips\", \"price\":\"7\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"60\",\"name\":\"Coke Zero\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"coca0\", \"price\":\"8.4\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"70\",\"name\":\"Coke Light\",\"taxBase\":\"0.0\",\"needsQuantity\":\"false\",\"thumbUrl\":\"cocalight\", \"price\":\"9.8\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"false\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"}, "+
            "{\"id\":\"80\",\"name\":\"Nuggets\",\"taxBase\":\"0.0\",\"needsQuantity\":\"true\",\"thumbUrl\":\"nuggets\", \"price\":\"11.2\",\"authenticationRequired\":\"false\",\"cardRequired\":\"false\",\"cardIncluded\":\"false\",\"isKitchenProduct\":\"true\",\"requireModifiers\":\"false\",\"securityActionId\":\"33\"} ]}"+

    "]}";

    /**
     * The leading space before the array is JSON whitespace. Here amount and id are bare numbers,
     * unlike the quoted ids in the product lists, so a shared id parser must accept both forms.
     */
    public static final String PRODUCTS_DISCOUNTS = " [{\"amount\":0.6,\"description\":\"Super Discount\",\"id\":11}," +
            "{\"amount\":0.2,\"description\":\"Mega Descuentos\",\"id\":12}]";

    /**
     * Five pay modes with quoted ids "1" to "5". type is not unique: ids 1, 4 and 5 all have type
     * "1", so type groups modes, and only id or name tells them apart.
     */
    public static final String PAYMODES_LIST = "[{ \"id\":\"1\", \"name\":\"Cash\",\"type\":\"1\"}, "+
            "{ \"id\":\"2\", \"name\":\"CreditCard\",\"type\":\"2\"},"+
            "{ \"id\":\"3\", \"name\":\"Playcard\",\"type\":\"3\"}, "+
            "{ \"id\":\"4\", \"name\":\"PatacoN\",\"type\":\"1\"},"+
            "{ \"id\":\"5\", \"name\":\"Euro\",\"type\":\"1\"}]";

    /**
     * The flags are the capitalized strings "False". A case-sensitive string compare against
     * "false" does not match them, while Java's Boolean.parseBoolean ignores case and returns
     * false. amount is a quoted decimal string.
     */
    public static final String REFUND_VOUCHER = "{ \"amount\":\"10.00\", \"redeemed\":\"False\", \"redeemedableForCash\":\"False\" }";

    /**
     * A list of section/key/value records. The same key appears in several sections (ENABLED, PORT
     * and IP each occur more than once), so a lookup must match section and key together. Sections
     * are interleaved rather than grouped, and key case varies. Most values are quoted strings,
     * but PRINTER_MODE is a bare number and PRIMARY is a nested object with type and name, so a
     * reader cannot assume every value is a string.
     */
    public static final String CONFIG_LIST = "[{ \"section\":\"general\",\"key\":\"SERVER_URL\",\"value\":\"192.168.1.44\"}, "+
            "{ \"section\":\"general\",\"key\":\"SERVER_PORT\",\"value\":\"8000\"}, "+
            " { \"section\":\"general\",\"key\":\"CONNECTION_TIMEOUT\",\"value\":\"10000\"}, " +
            " { \"section\":\"general\",\"key\":\"DEBUG_MODE\",\"value\":\"false\"}, " +
            " { \"section\":\"general\",\"key\":\"LOG_LEVEL\",\"value\":\"4\"}, " +
            " { \"section\":\"general\",\"key\":\"CURRENCY_SYMBOL\",\"value\":\"$\"}, " +
            " { \"section\":\"store\",\"key\":\"PREFIX\",\"value\":\"u0\"}, " +
            " { \"section\":\"general\",\"key\":\"MONEY_FORMAT\",\"value\":\"##0.00\"}, " +
            " { \"section\":\"general\",\"key\":\"USB_READER_NAME\",\"value\":\"wintec\"}, " +
            " { \"section\":\"general\",\"key\":\"TICKET_LOGO\",\"value\":\"ghtrgfhrt\"}, " +
            " { \"section\":\"secondScreen\",\"key\":\"ENABLED\",\"value\":\"false\"}, " +
            " { \"section\":\"secondScreen\",\"key\":\"IP\",\"value\":\"192.168.3.137\"}, " +
            " { \"section\":\"secondScreen\",\"key\":\"PORT\",\"value\":\"8080\"}, " +
            " { \"section\":\"crm\",\"key\":\"ENABLED\",\"value\":\"true\"}, " +
            " { \"section\":\"printer\",\"key\":\"PRINTER_MODE\",\"value\": 2 } ," +
            " { \"section\":\"printer\",\"key\":\"PRIMARY\",\"value\":{\"type\":\"3\",\"name\":\"IMZ220\"} } ," +
            " { \"section\":\"creditCard\",\"key\":\"ENABLED\",\"value\":\"true\"}, " +
            " { \"section\":\"creditCard\",\"key\":\"URL\",\"value\":\"https://w1.mercurycert.net/PaymentsAPI/\"}, " +
            " { \"section\":\"creditCard\",\"key\":\"MERCHANTID\",\"value\":\"YOUR_MERCHANT_ID\"}, " +
            " { \"section\":\"creditCard\",\"key\":\"PASSWORD\",\"value\":\"xyz\"}, " +
            " { \"section\":\"creditCard\",\"key\":\"TERMINALID\",\"value\":\"02\"}, " +
            " { \"section\":\"creditCard\",\"key\":\"PORT\",\"value\":\"9000\"},"+
            " { \"section\":\"store\",\"key\":\"STOREID\",\"value\":\"XX\"},"+
            " { \"section\":\"support\",\"key\":\"EMAIL\",\"value\":\"support@vendor.example\"},"+
            " { \"section\":\"support\",\"key\":\"CONTACT_NUMBER\",\"value\":\"+000-0000-0000-0000\"},"+
            " { \"section\":\"support\",\"key\":\"CONTACT_NAME\",\"value\":\"John\"},"+
            " { \"section\":\"externalEngine\",\"key\":\"CAS\",\"value\":\"http://TestUrl\"},"+
            " { \"section\":\"crm\",\"key\":\"host\",\"value\":\"crm.vendor.example\"},"+
            " { \"section\":\"crm\",\"key\":\"hash\",\"value\":\"xvxvxvxvxvxvxvxvx\"},"+
            " { \"section\":\"general\",\"key\":\"orientation\",\"value\":\"1\"},"+
            " { \"section\":\"tpi\",\"key\":\"IP\",\"value\":\"127.0.0.1\"},"+
            " { \"section\":\"tpi\",\"key\":\"PORT\",\"value\":\"33005\"},"+
            " { \"section\":\"tpi\",\"key\":\"SECURE\",\"value\":\"1\"},"+
            " { \"section\":\"tpi\",\"key\":\"USER\",\"value\":\"admin\"},"+
            " { \"section\":\"tpi\",\"key\":\"HASH\",\"value\":\"admin\"},"+
            "{ \"section\":\"creditCard\",\"key\":\"AUTHORIZER\",\"value\":\"trancloud\"},"+
            " { \"section\":\"creditCard\",\"key\":\"DEVICEIP\",\"value\":\"192.168.1.11\"},"+
            " { \"section\":\"creditCard\",\"key\":\"DEVICEPORT\",\"value\":\"8080\"},"+
            " { \"section\":\"creditCard\",\"key\":\"DEVICETYPE\",\"value\":\"1\"} ]";


    /**
     * Seven history rows. Play rows carry negative quoted amounts and No Play rows carry "0"; one
     * row has an empty counter. The amounts sum to -1.5 - 1.5 - 1.2 + 0 - 1.0 + 0 - 1.5 = -6.7.
     * dateTime is display text, and the rows are not sorted by it.
     */
    public static final String CARD_HISTORY = "[{ \"dateTime\":\"2014/Jan/22 20:10:19\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"-1.5\"}, "+
            "{ \"dateTime\":\"2014/Jan/22 21:03:07\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Summer Pass\",\"amount\":\"-1.5\"}, "+
            "{ \"dateTime\":\"2014/Jan/22 22:40:03\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Bonus\",\"amount\":\"-1.2\"}, "+
            "{ \"dateTime\":\"2014/Jan/21 18:06:01\",\"entity\":\"No Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"0\"}, "+
            "{ \"dateTime\":\"2014/Jan/21 20:33:00\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Bonus\",\"amount\":\"-1.0\"}, "+
            "{ \"dateTime\":\"2014/Jan/18 21:52:15\",\"entity\":\"No Play\",\"description\":\"Fast & Furious\",\"counter\":\"\",\"amount\":\"0\"}, "+
            "{ \"dateTime\":\"2014/Jan/18 15:13:12\",\"entity\":\"Play\",\"description\":\"Fast & Furious\",\"counter\":\"Credits\",\"amount\":\"-1.5\"} ]";

    /**
     * Every counter is a quoted string, and status is a single letter. passports has seven entries
     * whose ids are neither contiguous nor sorted (22 comes before 18), so lookups should go by
     * id. All entries are enabled "true", and their qty values total 5+6+3+8+1+12+1 = 36.
     */
    public static final String CARD_BALANCE = "{\"cardNro\": \"333\" ," +
            "\"status\": \"O\"," +
            "\"credits\": \"100\"," +
            "\"bonus\":\"200\"," +
            "\"courtesy\": \"300\"," +
            "\"minutes\": \"60\"," +
            "\"tickets\": \"0\"," +
            "\"passports\": [" +
                "{ \"id\": \"10\",\"name\": \"LaserTag\", \"qty\": \"5\",\"enabled\": \"true\" }," +
                "{ \"id\": \"12\",\"name\": \"Mini Golf\", \"qty\": \"6\",\"enabled\": \"true\" }," +
                "{ \"id\": \"13\",\"name\": \"Free Video\", \"qty\": \"3\",\"enabled\": \"true\" }," +
                "{ \"id\": \"14\",\"name\": \"Unlimited Action Games\", \"qty\": \"8\",\"enabled\": \"true\" }," +
                "{ \"id\": \"22\",\"name\": \"Coaster Ride\", \"qty\": \"1\",\"enabled\": \"true\" }," +
                "{ \"id\": \"18\",\"name\": \"Ferris Wheel Ride\", \"qty\": \"12\",\"enabled\": \"true\" }," +
                "{ \"id\": \"87\",\"name\": \"Dodgem Car\", \"qty\": \"1\",\"enabled\": \"true\" }]}";

    /**
     * The smallest reply in the set: only a quoted resultCode "0".
     */
    public static final String AUTHORIZER_INIT = "{\"resultCode\":\"0\"}";

    /**
     * success and registered are quoted strings, and error is an empty string, so a non-empty
     * check on error is how these fields distinguish success.
     */
    public static final String CRM_CUSTOMER = "{\"success\":\"true\",\"error\":\"\", \"registered\":\"true\", \"name\":\"dCustomer\",\"firstName\":\"Demo Guest\",\"lastName\":\"Customer\"}";

    /**
     * The error key carries a message even though resultCode is "0". In these replies, the
     * presence of error is therefore not a failure signal; resultCode is.
     */
    public static final String COMMIT_SUCCES = "{\"resultCode\":\"0\",\"error\":\"Commit Completed Successfully\"}";

    /**
     * status is the quoted "3" and errorCode is empty. printData is an array of two strings, kept
     * in order as separate lines.
     */
    public static final String AUTHORIZE_TRANCLOUD_CHECK_STATUS = "{\"errorCode\":\"\", \"printData\": [ \"print ln 1\", \"print ln 2\" ], \"status\":\"3\"  }";

    /**
     * Carries two distinct quoted ids, "123" and "321". A caller reading the reply must take each
     * from its own key rather than assume they are equal.
     */
    public static final String AUTHORIZE_PAYMENT = "{\"resultCode\":\"0\", \"transactionId\":\"123\",  \"returnTransactionId\":\"321\"  }";

    /**
     * Same resultCode-plus-message shape as COMMIT_SUCCES; the message sits under error while
     * resultCode is "0".
     */
    public static final String OVERRIDE = "{\"resultCode\":\"0\",\"error\":\"Access Granted\"}";

    /**
     * A nested envelope: a numeric statusCode 200 outside and a body object inside. The reply
     * fields live in body, so a reader must descend one level. authorized is a bare JSON boolean,
     * errorCode and empId are bare numbers, and token is a fixed string.
     */
    public static final String TPI_AUTH= "{\"statusCode\": 200,"+
            "\"body\": "+
            "{\"authorized\": true,"+
            "\"errorCode\": 0,"+
            "\"empId\": 1, "+
            "\"token\": \"52e9e20fdd8d721c35310216f\"} }";

    /**
     * Keys are capitalized (NodeID, Description, DefaultPrice), unlike the camelCase used
     * elsewhere; a case-sensitive JSON lookup must use this exact spelling. Entries are listed 6
     * then 4, not in NodeID order.
     */
    public static final String TPI_GAME_LIST = "[" +
            "{ \"NodeID\": 6, \"Description\": \"Daytona DX\", \"DefaultPrice\": 1 }," +
            "{ \"NodeID\": 4, \"Description\": \"Daytona 2\",  \"DefaultPrice\": 2 } ]";

    /**
     * prices holds two amounts, 4 and 3.6, the second being 90 percent of the first (4 x 0.9 =
     * 3.6). gameId is the quoted "4", while NodeID 4 in TPI_GAME_LIST is a bare number, so a match
     * between them needs a type conversion. text is an empty array, and displayCode is a bare
     * number.
     */
    public static final String TPI_GAME_LOGIN= "{\"prices\":[{\"moneySimbol\":true,\"amount\":4},{\"moneySimbol\":true,\"amount\":3.6}], \"text\":[]," +
            "\"displayCode\":78,\"displayText\":\"Show Price & VIP Price\",\"playSuccess\":false,\"gameId\":\"4\"}";

    /**
     * Here gameId is a bare number 4, whereas TPI_GAME_LOGIN quotes it. amount 4 equals the first
     * price there. card is a nested object whose cardNumber is a bare number, unlike the quoted
     * card numbers in other replies. The leading space is JSON whitespace.
     */
    public static final String TPI_GAME_PLAY = " {\"displayCode\":108,\"displayText\":\"Card Not Authorized\",\"playSuccess\":true,\"gameId\":4,\"amount\":4," +
            "\"showCurrencySimbol\":false,  \"card\":{\"cardNumber\":201002}}";

    /**
     * Not JSON but a text template. Tokens wrapped in # mark fields to fill, and #BR# marks a line
     * break. Paired tags delimit blocks: CARD sits inside ITEMS, and CREDITCARD inside PAYMENT.
     * #$# precedes each money amount. Labels are padded with spaces to line up columns, and the
     * POS line uses a tab, so editing a label's length shifts the alignment of its value.
     */
    public static final String PRINTER_Template = "Receipt #: #INVOICENUMBER# #BR#Date     : #DATE# #TIME# " +
            "#BR#POS \t  : #CPU#  #BR#Cashier  : #CASHIER# " +
            " #BR##BR#<ITEMS><CARD>Card:          #CARD# #BR#</CARD>#QTY# #NAME# #ITEM_SUBTOTAL#</ITEMS>" +
            "#BR#SubTotal:              #$# #SUBTOTAL# #BR#_____________________________ #BR#TAX:                   #$# #TAX# " +
            "#BR#Disccount:           #$# #AMTDISCCOUNT# #BR#Total:                 #$# #TOTAL# #BR#_____________________________ #BR#" +
            "<PAYMENT>Payment:            #PAYMODENAME# #BR#Paid:                  #$# #PAID# #BR#Change:              #$# #CHANGE# #BR#" +
            "<CREDITCARD>#BR##CARDTYPE#      #CARDNUMBER# " +
            "#BR#I Agree to pay above total amount,  #BR#according to card issuer agreement. #BR##BR#Signature: _______________________ #BR#" +
            "</CREDITCARD>     _ _ _ _ _ _ _ _ _ _ #BR#</PAYMENT>Thanks for your Visit !!! #BR##BR##BR##BR#";

    /**
     * A JSON object holding image and a quoted result "0". The image value is one long opaque
     * string that must be kept whole: any edit inside it changes the data it carries.
     */
    public static final String PRINTER_LOGO = "{" +
            "\"image\": "+
            "\"iVBORw0KGg\n" +
            "oAAAANSUhEUgAAAMgAAADICAMAAACahl6sAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAwBQTFRF9FtU94qFh4aGtDMtgywo83Fs82pkyq+u8kQ8wzQuZ2Zndion/vTzqTEsZygm7jsz8WJbeHd3JyMk6r+91dPT1Tcw8zszsZua29vblS0pOSIi4+PjVyYlz1VPSEVG+FJLWldXzMrK7TQs/e3s96GdRSMjxMLD90tDODU2KBsb95CL9fX19oN+kXh3+vr6+7WyyjYv/ePi+727/a2p/MvJwZybsk1Jd0dG/dzarKqq7e7t/NXTpKKj+8PAHRobvby80zIr6enptLOz5Dozpykk8fHx8zYt/Lm24d/f9Hp0m5qb//r5+jwz+Wtl825o60lC/dDO+aqm+mFa4lxWRhkYlZOT9pmV+rGutCIbnTArCRQWQjU1bhkX3+jp6ywkhyMf/pqVuS0n/Pz8bmpr8mZg/qWhlhkVFBIU7PLyobGzEhwe/MfFvMjI1W9qyCsk9H5447m2r66u5aajaiIgydLT/ZSQvDUv9pWQfISG/Ht138bG9vr6jJWW+f7+Ih8gpoqJ19fXx8bG71RN5+bm9XVw/djW////1tray0U/Y3Fy5mtmGh4f/eDe04OA7/b23CsjlJqbHh8h7IuG1SYf5ezs/Z+aeT07mJWW9/DwlkhFqxoU96SgBQYH+K2pGRQV/P//PERFxMrLlzo3nqSl9pyY63t387+8+Kik8eLhp6WlTktM/fv7XmNkGhcY7pGNEgsM+m9ppDcy7GNc7nFs8i4lUiEfExYY+WZgRlJTjoyN6+rqt7a2jC4q3zcwR09RjTMwube4mZeYU1BR/vf2gX+Ap6usc3BxLSor7j83kpCQLzc4MzAxPTs9Q0BBFA8QDBAR/v7+//7+/v/////+/vDv/eno//7/wL+/6+vr9PT0io+QVF5gYl9gtsDB/v7/7+/v+/v7//z70tHR0NfXi0E+ycjIi2FftV1Z8uzrnKCh/ublviAZ+Laz8ri1MCAg9/f3/f39qqio7dTT7c3M/f7+8/PzcH6Aqq+w88LAr7e4ubm5z87PoZ+f7Ozs5ZmWxWJeV/0d+AAAFU5JREFUeNrsnH9cU/e5xxPyowmHcxIyk5FwDDF4+BFyMSDrUCQiQTAIARTBUAsi0eyG1lSZod6tZwjxzN5DO3O7ruuUtNvcddKlsNWEacNmIRew/EaturFV7bW7s9ygu/PeTfHufg9JFO3uOgudsNf5/hcPJHnzPM/n8zzPOS8ZxN/JYdAgNAgNQoPQIDQIDUKD0CA0CA1Cg9AgNAgNQoPQIDQIDUKD0CA0CA1Cg9AgNAgNQoPQIDQIDUKD0CA0CA1Cg9AgNAgN8ulPd2zs6MIHiUgrMzV2ZC50kLOHhI3qzLKXCk82LWiQWiHj0P7iI6/C4t7BY9cXLMj6skZVxvINNgjhQ9rDvYsWKsj1el5Lhp2PuNlSFMedvQ0LFOSyqigzL35HHduIOizaIefphVojLX21JYI6FGbLZH5cFL4veYGCFBcd3a6rA9UhYh/QGF9Zu2Dkd/3Z5vRrl++ZIFefx4NQPmqpa0/5gaSk6ebCABkrrteruUJmRuh1SeNETA7GRywknNr8eDUroSZqIYDEMhn1mRmZjZXxEyNj1D+cEzL1OzHYSzoSD6QWboaMh82RN+c/yDkOp7Z2q1XdeFxZ9GH2JAhIOaOMhyAskiSxjS8XSL1sx1DXmvkJsn5GPEzM1Lf41ZVKgUCQu9n/i4tEt5rTvhOzYSSu/bCjRVIHI462rvfv/cbo6DwBSZmoV+WFKjvCoMpbXCUV6yQSgUTDqrNMvdbMsMZDXqMDH/rZbvtWMQpjpDlyMugvEftb6kua5wNIylFhI7eP1zIWeFmvTztQCtkgFObFCzReVkXCujyGvRKxYQ4t/tRy/Z7NCEuEt70Cfny0+1rtIbVeLTxuf/QgZyZMnJK02KcrF0cejAav95tqN5ZCYpS0JNqsDDHb5h/+xVYhI4ttxHFzeJJa1S5lS0Ue0a+I2PS8Mj3HemRZcy1P8IWwqyOPFOScVViSPqFu/zHMb3P5thGE+tD2KpkOsji0vb/Z054FGdGKJ0y8+GoWAgKSfdlwKL5aClmcT+zOU9kNViY4XNPGH4u3HB6MOjPXIN0RRHf3/395ZmWe43LTU7nKylwWpME9g2vGijmpB/ywzeHQ9j9VorKLERgl/WJJgQ1GHeaub9aa1Mc1LBj5+eK3uCamau+GIkHW5qo6RIN6hlbNaUTOnK2tV6lNVmbLuT97vbmEWXsP8qzJkMKUAHkq8EpZIudAA7FUtUeKaVASd71DlJUxO1EbanGLJRIdAHKeGOPoG3M7dZKN7XauMCZG18nPYSOQkS/24qLDvutzBzIa22Ll6MvK01LLuJza1x68/EZavUnI6Cu/Hqzrbr2wmZkFi4E8IVKYdA2s7LYeKXQjfNzhbL0zxmTuyUJYqAUTCCRiMaIlv19ewAOaLJHEbIjndWpYUjbEhjV80NZ7nENtm+YuIt2pHHXL8ry8I1vzznWrij4fNXbf5XSVUJWaPsE/8LXvB2z5aHxzWZUMAt+sEzN6LdqBF1P09Y1urxcYxg2i215mrUZZMtLfKZB0CsSo/ze8XEqVCwS6rGojm82WsvgsNmapOGx2ieRha+YMJEXNPZrxMlezY4dxZ8yEOrfq3eyZl0uE9tTi7U9/kc0vPRx2kiDeay7KW5bjYvNZILNEfIQ0K17MMOw5UGqELHhCE5HeONEuRVk4KWMVCCRUUAp0CKop0Bi9CMgnmMUyIn5A0db7enh+3IW5k98M05G0rTEfud0IBNkqlUoBq61/9b31R72ppVxv21JapWGD+W4F+CerIf1AIlBaTAc7ULGMdEaOFZtMPIyFOYZqkkGjmMkAc5QF7/1TLkgoQUGBGMWNRhYfgWC+zQhhIioW/b98dsVjvzszdz5yZqJxaZ4wq8qPGqUQxC9QSlhsqGI8KXD1vVi7MI/Jq3JDRinmwLWiUyDTGtP2VmGdkAXprHKLwRfWHiPSi3g6YH0W5ztEN0ddLpYZEYtj4Jk+JcAQwDLAgWNwp42N+h2WimHXwPO/fWz3m3s7hOqUOQNJFeaVx2e5ZbAG8ZMeSCKR2BDI03sl2D/ZrWmFO1HUJpVZSJcZ77kILNy+TOxmwbgj8efCwu8lOpyihrGW+D4lC9Q3/jYx0VgLOG1+x1B4rOE7UliKyhCN0U+SbTWRomGPp7fr2V3P7Fa3F3LtecUFP4i6uG0uQMYyGRP1x6tlmM2LW3CP51s8nsSIIFrRVEBmOfrU+BzMy0dK6yD/gI/C6xYe7chBgdI6zGGj61oPu9pqkg4J8zoqBTrEMvyra41Ll2X5pWwSd+YTtYu3uBE2SCrSoR0KP3npq6//aNNjz5TZO0wGQ3vH3j0bNeInfrpvZA5A0oUt9bkaGaqBcNxl7vrj/24okkhRxIKfmH53pimzo9pvZMnQxq19j393WszSuEd4Xi8IiEtxh0ja1TX+iyeXF2WkFyklBSw/+bVCZloMiK8fOHz0KJGxZ3FONRt0W22uyDvvEd/+r90qg9Bk4BR2MOIFO3fUscWlw10rZw/SbV/aUpCLycAIB/I/Mno9U1ikhBCINIcBlxpLZaRt+MhvtOGOnbXFP2asyqdWOWWGdiUEQxYtThU+kfyl114uyix+tQokpYBv3KhKjalywAiJD1GNC/H739UcBgLl+Nk/Pncu9Yi6cIOJw+nYENPXWc12+1GpgO93OONmD3KIm8nLZftZVIuE518n0jmcPp3bi5JmH4jIWcZS1TdQqU1mcRcV/zNbmjg8DjRf3ccTe4FLuIKTRYS1sTbt3xOrCyiBitfri6pIr5FaYN2evvzck5vGf/nsjWfyVAYTA2RUR0y8TpMDYX6MDTTMK3Pgzl2zBknhHjXk8v1eKUhoHLzdSCZDL9FgUgykFjFd1QVSSINZyC1vFfMho9bcu5KI5VZKdF5YpNVSP0KMpDIM6bvZfikf+LwgNz6ms45KRVASr4Q+ZeQ/Pvfm3naTkGvgglCIWV5EBmKh0cBsVEZZuzxq1iAlnJa+XDBAiEitiPrc0Xqr+jiMGf24E6TNOVM5Iwuiss5TpVpuQ2GHazCaOFokyNVpjCJtbwPoIlOYjfUZLyCYDfYjutxcgY2NITYgUbhZcTIwPqWXMw0dgIGqCh3fCLllGAKLNUYES9R6zNoEReSVWavWWfsRznEdJqUKxEctziLUh5YCMDbgugryjqPKhY1S0uHqf3zPVtBYgIH7K2n6ZTFKnYTv97z+IhGRZ+Kk/eFxDGFBDkuie3HfzhybmA+JSOdQKyin7mtpS/VCEAlD4YYYHqgKFMNQNkvM96KJWqcHtCc1r5xfNzl7H0kzlRTl2lCQ0K7B9wNqW768U8ZGSa38AjA2VaPOy/eTWvwGcw+zTuq1uLp+yEnd3QlqQeBNbP2nPD33yPant5SywcyBu1zjiz73al1pqXZ4SNv7/JPdGeUqA0PI5bSDUPRl5SCYDAX9rgaGMIfZ7CL7Fb4Vi1b+ei6cfayFU39cArMhkvLmaRGzblyMYACsrecSkWGw8kBvZ8EdPbGm8rdKbRDpCX9zT+bPjaAYJILqAxuZe/dYv+dGYDZucZjxsIvEa19+/l2t5d2fhn/+X0usXIoCVAVPV+11+2UI1SlKERlpHtaKBmveOR8dCEXyvujkkdmBXC5TC5UFMIxaXPKglJe/tMVtRHGtC1T+RCNDYOPLSLz/yWJG6k/q+ChZ8S3m/sedXkqfJAUFvA1FRncpG7gE7nIqzk//cZOefCruCy/8QF8oFBoMJkqgYEqgIBbVZKF+y7AZT+jyrbiy9u4Mcj6h9dQsI3KdaTVVSsQgk1xhwfeN3fr0b9xafGgATOFHwdzEYoGBO3KsjLNcx2ZhltI/ZW4sxcQgHhSKIAeqk8KIiHS5Ek4EevHRiIzt6nZQ2ZRA8cQ2KSVQXr6GBQQq0VJh7pWHv3I+euYee9smrW/dLEG6y/QmpUDCwsh7Sj7WvURkdlE97uUypUTcCTIL/+5ZRpm60siXaR9f3l7nt3mlBaA5l9jAjAehpMU1JKpZNA3RPMHkCk1cA1UVAg2IABAoo1gDUwLlogTKd+P2nQfTqGFg1+gsQS4fYTYCEDHq6Z0Z3GM1PdSWcL26EvzVISrtljGO8CRiAcxXtUtFMEzKjFmCXLHXy0aAXzhF47e+Qqy/lnbIKmRwOQ8IlEaK+rVOl0c0GL5p9bqLwY9ITj656lYwCaJb82db7KMtVgb4sgIY98wcpEbWTv/RLjMpEJhsi/w2o3FD7rRtM3ISYZuM1Gr/4X+RLUgpbjnc1h/+1HPr90+o7AwG9y0DJVDinDpMBtp+G0goDPeYPdreLt+NKxfeuPcJ2VNhva3RgUCsbQ2PmmWxj6Tb7UpqkvYefvbjb/VGmYAKl6wikinpy9KBuUKik8pAgllwl+Lmza++W0E6XfKvftBUvHSGQO0EEZChQYFyVFACBUIRfb9XJPtwRb78avDV6YTIpNkaoppB7WkLBFWDX/4zfRiYFUElGDUFSraxU8PS8EEPoMFI3CVveI/Y1hD3P3/8YF3q1r1cyvJMDEqg2G6RDII1fEqgyApKoCJX3H7/Uugd74Sq/MThqcmBfcEXF/c1XJ8lyFhqX2VAf+APX/z4RSoiQGWVMIqCigWDtlEMA6kdSpjuKUbX71+ubjdxTdMC1VktBY6HsfmglaIEykxVxenVUTNCEdWjmArOUFP961b2n5/Dbfx65jQICMrOF3743IMdpVAp6OzUaSBMKvaCLq8qh42RHvOQ/Lugl2lOnZ4rDFQH1QeaWVDbiFEjBqYBBMrj6u+KPHb75H35urbndFdNMDj58qYLviVzeVvhmvW4MkCi3PiH1+5fAl1uyX3JC74hxOeDDgS0J69Tc8W7z38QW3xUDTpyDqcwYNtAZVFqTWVE/C6zx4UPgFDcFaiRS0Gc8/JdXaGVRraviVg7Oaf3R1LUlQGSXKXkX354/2ZuvYr3EszSgHBYtG1O35eiDv73wanH/vNlvRBQBAUKAvkUECgU9wxTAgVCcSE0hY+MrDzxTvD+Z37v+NvRwYcFku78VY8/PNTyoVvVFyARVG7euDv6viqJSGO+WgXJqKGra1cyMZpUvIxppyimBYofsG3QfIDyABSu3oHx07fWJb0XyqWLDZGrTvcPBFPoVm/Y7fHsh9qLPNwWZX05YzooEp2tiv/hl+932edu9A67QHkf/CZxbYJpLzR1FE4LlJjFpvpAkE8wECiHZ5jsb408tuTCjIXIyCZfzQCuWC2/FXh9sqZLkX/zMwQhXktnCgLiBVflfPHfvnK/djX89uDBPzalL7eCCQ+cGQJlo+YKGTUdiQbHT9yKejDnfdrwq4dPJA+E1GnlkjUP98UefmV6eYIhOE45o1Ga88TBB9ZM3deKt9sZQoMhMFfA0wIl1YhZQKBcQKBAVay6veaubd9ZcidkdG2rbydcfX9W6tef9jbHwy+xR5rLeFRD0smGIc+pe4U4ei2tBAiU0BAQKH4VEhAoMKj6tWA6AgJ14lTUzVBVEJNxV3r6jwVfTA2u2Td4NWnTeeJvB0JNi8A1lAU2ts05EOwdQAdVbwcUwQ6qGnL7KYECsxbq9wybHb2tIBQnKWf4eujeeYNisKerJthwHGttij7dQCQl/21BiGtqAS9Xh7IQTw01vactVRuElOVRodAY62R+zEt1UBAmAjIrGhg/8XbUxaBFXOkJrtSbBoeu5CuCb7gElHbSdWIW51PeejvHYEp0EAty9TaMpugZQhNoPijbpoYiP7BtDSVQQGa1/a09q66enFFKDb7bAaS1XYo38uXBDfulbbO9T/kpQcaEqUIlZPRqnd+/bGrMTC0EAsWXTjseS8yXBgQKHxgPO9XwgIpGJQTrYGVXGDE1fmeubrh+SpD9RZkvfwOVsknzsylF7arGrEAH5QV9IJgrXE6XC1TF1NWmUM7fjIoKmvaFUCe7smfT9egrk48W5Ky+r3nrTpkNIZ0/Olv40RYwHQGB4oOJVTYtUAnjJ7KjZjxuFR2m6Ao81Te2Th68MXupYd0oMXfn4UGux+7P4ypbYjdAKBg4nJHPLavesoUSKC+YK4bN2l555NS+NZPvzfiVyfDIVaFArGk9TXwW5yFB3kipPao2cOozItQsPyx1aLVhRHeqdbEXwfzUXDGgCMsOCdTNVUmB+hjNlkfHiULdbNj5Rw4SkTFRb+VYS/an1DKLcvxsG0ZqceoPffkD+TDoA1t7pvY13ZOffNF4cFMbOb42HA8tX+4NgY8EpPtc5lK13lqfl55ebtd9lOOWGcVgknUqph1t5OthNWHZi+57CHFNpOhYsJR7xqfkg7uIz/T8NSCjEenlKrte1VK7P22r8KXvVCEo0CfqySpn/90HcydD+jPSFNxELkoIXVwh6o87H/WIQbqpJRTXeiizuLhcXbRzxxaUepxCw2f7cbyt/+0Hf/zk1ajQbBc1eJUIet+xOOKzPp8Aci5VZeeqJ/ZnpO75iXjzji1u1GsDcwXwb0uF2dX68bpd0aUID3bgDYO+NcnE3+r8RZCxNAajvjYlYzuniJ9ThaLUyoAa8fzaCrMoQbHq4zcmz6xyyEOTRFKYfBMxP0DONTIj0ijbrqpD6yBYLKY6qESXx9nbWpMfF323yRtZ8krooel92nsPIiUtWjtPQNKUb76weQeEIJDURt0AkwEIM5mg8O1a9P4MwzsT19qlCE7wt/sbiEdy/iJIRF+OGwgUDBIK2LbHTN0A63knLrjUvBBNBGKSpFjVowhG5Kr89jwEuby06KNqaqlJLT48jn5FGAjF70PGVqM4FXDuJQmR4Q2XAj7XtHrlPAQhRoqXv+qe3i/3DoKqaJrZq2b3ylcHwhA3EB51451J4pGeT/SRXYPD+HRVrP39/ReiFTXBdLrT1Ro2HkfMcxCiYcXU+aZ7U+iSU8Exe5svPNSGXwk7sYiY9yDATpKbLgaHiRVvDw4EO8HRsK61d5e2BDH/Qa43TIWPBxulbJHcJw91f1MJPevGiPlyPhlkUYLcdytYyXFaxcWukF3f2XXjIrGAQBpE5++OpHEJxy51+UaIeXg+GSR64MbqXRdDvr2aiMy/vjBBGgZbe3YFp7r3FVeIqCZiYYKslJ8mtgVBkqImiXl6PhlkRO5rWPX2JWKen08GmQxv9fn+LkDOZ0etTSYWPggxQiyEQ/+fDzQIDUKD0CA0CA1Cg9AgNAgNQoPQIDQIDUKD0CA0CA1Cg9AgNAgNQoPQIDQIDUKD0CA0CA1Cg9AgNAgNQoPQIDQIDbKgz/8JMAAoX71A7rY6ewAAAABJRU5ErkJggg==\", \"result\": \"0\"}";

}

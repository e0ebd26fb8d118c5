/*
 * Loads the product catalogue for the point-of-sale screen off the UI thread and hands it to a
 * single registered listener. doInBackground either builds a fixed sample catalogue when
 * DemoModeConfig.ENABLED is set, or posts the current cashier's card number and the device name to
 * the PosConfig.GET_PRODUCT_PAGES endpoint through HttpDcsRequest. Failures there are not thrown;
 * they are recorded in the shared status and errorFound fields, so the listener is only called
 * from onPostExecute, which AsyncTask runs afterwards on the UI thread. onPostExecute either
 * forwards the recorded error or converts the JSON into a ProductsPagesSet with ConvertFromJSon
 * and forwards that. The listener has to be set before the task finishes, because with no listener
 * every outcome is dropped without notice.
 */
package dcs.mPOS.httpRequest;

import android.os.AsyncTask;

import dcs.mPOS.class_folder.DemoModeConfig;
import dcs.mPOS.class_folder.PosConfig;
import dcs.mPOS.class_folder.ProductsPagesSet;
import dcs.mPOS.eventListeners.GetProductsListener;
import dcs.mPOS.utils.ConvertFromJSon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-use AsyncTask with no input and a JSONObject result. As with any AsyncTask, an instance
 * can be executed only once, so reloading the catalogue needs a new GetProducts and a new
 * setGetProductsListener call.
 */
public class GetProducts extends AsyncTask<Void, Void, JSONObject> {

    /**
     * Set to true by either branch of doInBackground when it gives up. onPostExecute checks it
     * before anything else, so a failed run never reaches the converter. It starts false and
     * nothing here resets it, which matches the one-run life of the task.
     */
    private Boolean errorFound = false;
    /**
     * Failure text written together with errorFound. In demo mode it is the JSONException message
     * prefixed with "Demo: ". Otherwise it is the raw message of whatever exception the request
     * step threw. It can be null when that exception has no message, and it is passed to the
     * listener unchanged as the result text.
     */
    private String status;
    /**
     * Receiver of the outcome. It stays null until setGetProductsListener is called, and
     * onProductsArrive checks for that case, so a task started without a listener still runs to
     * the end but reports to nothing.
     */
    private GetProductsListener mListener;

    /**
     * Takes no arguments. Everything the request needs is read from the static PosConfig globals
     * when doInBackground runs, not when the task is built, so those globals must already hold the
     * cashier and the device at that point.
     */
    public GetProducts() {
        super();
    }

    /**
     * Keeps only one listener, and a later call replaces an earlier one. Call it before execute so
     * the listener is in place when onPostExecute fires on the UI thread.
     */
    public void setGetProductsListener(GetProductsListener eventListener) {
        mListener = eventListener;
    }

    /**
     * Forwards the outcome under a two-part contract that onPostExecute keeps. An empty result
     * string with a non-null ProductsPagesSet means success, and a message with a null set means
     * failure. For example, a network exception gives (its message, null), while a successful demo
     * run gives ("", the converted sample set).
     */
    public void onProductsArrive(String result, ProductsPagesSet productsPagesSet) {
        // Without this check a task with no listener would throw a NullPointerException on the UI
        // thread instead of finishing quietly.
        if (mListener != null)
            mListener.onProductsArrive(result,productsPagesSet);

    }

    /**
     * Runs on the AsyncTask worker thread, so it leaves the listener alone and only returns data.
     * It returns the catalogue JSON, or null after setting status and errorFound. Each branch
     * catches its own exceptions, so request and parse failures become a reported message rather
     * than a crashed worker.
     */
    @Override
    protected JSONObject doInBackground(Void... params) {
        // The demo switch is a static flag read each time the task runs, so changing
        // DemoModeConfig.ENABLED changes the branch taken by the next task. The demo branch makes
        // no network call.
        if (DemoModeConfig.ENABLED) {
            try {
                // Builds the sample catalogue from a literal so that demo mode passes through the
                // same ConvertFromJSon step as server data. The object has a defaultCardProduct
                // and a productPages array of three pages with displayOrder 1, 2 and 3, named ALL,
                // Games and Food. Every product has id, name, taxBase, needsQuantity, thumbUrl,
                // price, authenticationRequired, cardRequired, cardIncluded, isKitchenProduct,
                // requireModifiers and securityActionId, all as JSON strings. Only the default
                // product adds isDefaultCardSellProduct, as a JSON boolean. Ids repeat across
                // pages, for example 10 on ALL and Food, so a product is listed once on each page
                // it belongs to.
                return new JSONObject("{" +
                        "\"defaultCardProduct\": {" +
                            "\"id\":\"01\"," +
                            "\"name\":\"Card Sell\"," +
                            "\"taxBase\":\"0.0\"," +
                            "\"needsQuantity\":\"false\"," +
                            "\"thumbUrl\":\"frula\", " +
                            "\"price\":\"1\", " +
                            "\"authenticationRequired\":\"false\"," +
                            "\"cardRequired\":\"false\"," +
                            "\"cardIncluded\":\"false\"," +
                            "\"isKitchenProduct\":\"false\"," +
                            "\"requireModifiers\":\"false\"," +
                            "\"securityActionId\":\"33\"," +
                            "\"isDefaultCardSellProduct\": true" +
                        "}, " +
                        "\"productPages\": [{ " +
                                "\"displayOrder\": \"1\"," +
                                "\"pageName\": \"ALL\"," +
                                "\"productList\":  [ " +
                                "{\"id\":\"10\"," +
                                "\"name\":\"Coca-Cola\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"cocacola\", " +
                                    "\"price\":\"1.4\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"true\"," +
                                    "\"securityActionId\":\"33\"" +
                                "},"+
                                "{\"id\":\"20\"," +
                                "\"name\":\"Hot Dog\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"pancho\", " +
                                    "\"price\":\"2.8\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"true\"," +
                                    "\"requireModifiers\":\"true\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"30\"," +
                                "\"name\":\"Hamburger\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"hamburguesa\", " +
                                    "\"price\":\"4.2\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"true\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"40\"," +
                                "\"name\":\"Pizza\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"pizza\", " +
                                    "\"price\":\"5.6\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"true\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"50\"," +
                                "\"name\":\"Chips\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"true\"," +
                                    "\"thumbUrl\":\"chips\", " +
                                    "\"price\":\"7\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"true\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"60\"," +
                                "\"name\":\"Coke Zero\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"coca0\", " +
                                    "\"price\":\"8.4\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"70\"," +
                                "\"name\":\"Coke Light\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"cocalight\", " +
                                    "\"price\":\"9.8\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"80\"," +
                                "\"name\":\"Nuggets\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"true\"," +
                                    "\"thumbUrl\":\"nuggets\", " +
                                    "\"price\":\"11.2\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"false\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"true\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"90\"," +
                                "\"name\":\"Charge $1\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge1\", " +
                                    "\"price\":\"1\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"100\"," +
                                "\"name\":\"Charge $2\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge2\", " +
                                    "\"price\":\"2\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"110\"," +
                                "\"name\":\"Charge $5\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge5\", " +
                                    "\"price\":\"5\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"120\"," +
                                "\"name\":\"Charge $10\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge10\", " +
                                    "\"price\":\"10\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"130\"," +
                                "\"name\":\"New Card $50\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge50\", " +
                                    "\"price\":\"50\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"true\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"140\"," +
                                "\"name\":\"New Card $100\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"charge100\", " +
                                    "\"price\":\"100\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"true\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"150\"," +
                                "\"name\":\"Variable Amt.\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"true\"," +
                                    "\"thumbUrl\":\"charge100\", " +
                                    "\"price\":\"1\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"160\"," +
                                "\"name\":\"Comp Credits\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"true\"," +
                                    "\"thumbUrl\":\"charge100\", " +
                                    "\"price\":\"0\"," +
                                    "\"authenticationRequired\":\"true\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"141\"," +
                                "\"name\":\"Time Card\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"credits\", " +
                                    "\"price\":\"10\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"152\"," +
                                "\"name\":\"Passport Silver\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"credits\", " +
                                    "\"price\":\"11\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"162\"," +
                                "\"name\":\"Passport Bronce\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"credits\", " +
                                    "\"price\":\"12\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "}, " +
                                "{\"id\":\"163\"," +
                                "\"name\":\"Passport Gold\"," +
                                    "\"taxBase\":\"0.0\"," +
                                    "\"needsQuantity\":\"false\"," +
                                    "\"thumbUrl\":\"credits\", " +
                                    "\"price\":\"13\"," +
                                    "\"authenticationRequired\":\"false\"," +
                                    "\"cardRequired\":\"true\"," +
                                    "\"cardIncluded\":\"false\"," +
                                    "\"isKitchenProduct\":\"false\"," +
                                    "\"requireModifiers\":\"false\"," +
                                    "\"securityActionId\":\"33\"" +
                                "} " +
                                "]" +
                            "}," +
                            "{ \"displayOrder\": \"2\"," +
                            "\"pageName\": \"Games\"," +
                            "\"productList\":  [ " +
                                "{\"id\":\"90\"," +
                                     "\"name\":\"Charge $1\"," +
                                      "\"taxBase\":\"0.0\"," +
                                      "\"needsQuantity\":\"false\"," +
                                      "\"thumbUrl\":\"charge1\", " +
                                      "\"price\":\"1\"," +
                                      "\"authenticationRequired\":\"false\"," +
                                      "\"cardRequired\":\"true\"," +
                                      "\"cardIncluded\":\"false\"," +
                                      "\"isKitchenProduct\":\"false\"," +
                                      "\"requireModifiers\":\"false\"," +
                                      "\"securityActionId\":\"33\"" +
                                 "}, " +
                                 "{\"id\":\"100\"," +
                                 "\"name\":\"Charge $2\"," +
                                       "\"taxBase\":\"0.0\"," +
                                       "\"needsQuantity\":\"false\"," +
                                       "\"thumbUrl\":\"charge2\", " +
                                       "\"price\":\"2\"," +
                                       "\"authenticationRequired\":\"false\"," +
                                       "\"cardRequired\":\"true\"," +
                                       "\"cardIncluded\":\"false\"," +
                                       "\"isKitchenProduct\":\"false\"," +
                                       "\"requireModifiers\":\"false\"," +
                                       "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"110\"," +
                                  "\"name\":\"Charge $5\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge5\", " +
                                        "\"price\":\"5\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                   "}, " +
                                   "{\"id\":\"120\"," +
                                   "\"name\":\"Charge $10\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge10\", " +
                                        "\"price\":\"10\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"130\"," +
                                  "\"name\":\"New Card $50\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge50\", " +
                                        "\"price\":\"50\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"true\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"140\"," +
                                  "\"name\":\"New Card $100\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"100\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"true\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"150\"," +
                                  "\"name\":\"Variable Amt.\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"true\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"1\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"160\"," +
                                  "\"name\":\"Comp Credits\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"true\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"0\"," +
                                        "\"authenticationRequired\":\"true\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"141\"," +
                                  "\"name\":\"Time Card\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"10\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"152\"," +
                                  "\"name\":\"Passport Silver\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"11\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"true\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"163\"," +
                                  "\"name\":\"Passport Bronce\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"12\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"true\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "}, " +
                                  "{\"id\":\"164\"," +
                                  "\"name\":\"Passport Gold\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"charge100\", " +
                                        "\"price\":\"13\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"true\"," +
                                        "\"cardIncluded\":\"true\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"false\"," +
                                        "\"securityActionId\":\"33\"" +
                                  "} " +
                                  "]" +
                            "}," +
                            "{ \"displayOrder\": \"3\"," +
                                "\"pageName\": \"Food\"," +
                                "\"productList\":  [ " +
                                    "{\"id\":\"10\"," +
                                    "\"name\":\"Coca-Cola\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"cocacola\", " +
                                        "\"price\":\"1.4\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"false\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"false\"," +
                                        "\"requireModifiers\":\"true\"," +
                                        "\"securityActionId\":\"33\"" +
                                    "}, "+
                                    "{\"id\":\"20\"," +
                                    "\"name\":\"Hot Dog\"," +
                                        "\"taxBase\":\"0.0\"," +
                                        "\"needsQuantity\":\"false\"," +
                                        "\"thumbUrl\":\"pancho\", " +
                                        "\"price\":\"2.8\"," +
                                        "\"authenticationRequired\":\"false\"," +
                                        "\"cardRequired\":\"false\"," +
                                        "\"cardIncluded\":\"false\"," +
                                        "\"isKitchenProduct\":\"true\"," +
                                        "\"requireModifiers\":\"true\"," +
                                        "\"securityActionId\":\"33\"" +
                                    "}, " +
                                    "{\"id\":\"30\"," +
                                    "\"name\":\"Hamburger\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"false\"," +
                                          "\"thumbUrl\":\"hamburguesa\", " +
                                          "\"price\":\"4.2\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"true\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                      "}, " +
                                    "{\"id\":\"40\"," +
                                    "\"name\":\"Pizza\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"false\"," +
                                          "\"thumbUrl\":\"pizza\", " +
                                          "\"price\":\"5.6\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"true\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                    "}, " +
                                    "{\"id\":\"50\"," +
                                    "\"name\":\"Chips\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"true\"," +
                                          "\"thumbUrl\":\"chips\", " +
                                          "\"price\":\"7\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"true\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                    "}, " +
                                    "{\"id\":\"60\"," +
                                    "\"name\":\"Coke Zero\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"false\"," +
                                          "\"thumbUrl\":\"coca0\", " +
                                          "\"price\":\"8.4\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"false\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                    "}, " +
                                    "{\"id\":\"70\"," +
                                    "\"name\":\"Coke Light\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"false\"," +
                                          "\"thumbUrl\":\"cocalight\", " +
                                          "\"price\":\"9.8\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"false\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                    "}, " +
                                    "{\"id\":\"80\"," +
                                    "\"name\":\"Nuggets\"," +
                                          "\"taxBase\":\"0.0\"," +
                                          "\"needsQuantity\":\"true\"," +
                                          "\"thumbUrl\":\"nuggets\", " +
                                          "\"price\":\"11.2\"," +
                                          "\"authenticationRequired\":\"false\"," +
                                          "\"cardRequired\":\"false\"," +
                                          "\"cardIncluded\":\"false\"," +
                                          "\"isKitchenProduct\":\"true\"," +
                                          "\"requireModifiers\":\"false\"," +
                                          "\"securityActionId\":\"33\"" +
                                      "} " +
                            "]}" +
                        "]}");
            } catch (JSONException e) {
                // The literal must stay valid JSON when it is edited, or parsing fails here. The
                // "Demo: " prefix marks the message as coming from the sample literal rather than
                // from the server request.
                status = "Demo: " + e.getMessage();
                // This flag has to be set before returning null, because onPostExecute chooses the
                // error path from the flag and not from the null result.
                errorFound = true;
                return null;
            }
        } else {
            // Live path. Any exception, whether from building the parameters or from the request
            // itself, is caught below and reported as an error instead of ending the worker
            // thread.
            try {
                // The request body carries exactly two keys, userCardNumber and posId.
                JSONObject jsonParam = new JSONObject();
                // Reads the signed-in cashier from the static PosConfig.glb_Cashier. If that
                // global is null when the task runs, the resulting NullPointerException is caught
                // below and its message, possibly null, is what the listener receives.
                jsonParam.put("userCardNumber", PosConfig.glb_Cashier.cardNro);
                // The device name is sent as posId and is read the same way, from the static
                // PosConfig.glb_Device.
                jsonParam.put("posId", PosConfig.glb_Device.deviceName);

                // HttpDcsRequest.execute is called directly on this worker thread, and its
                // JSONObject is returned unchanged. Nothing here checks that the reply has the
                // catalogue's shape, so shape problems only show up later, inside ConvertFromJSon
                // in onPostExecute.
                return new HttpDcsRequest(PosConfig.GET_PRODUCT_PAGES, jsonParam).execute();

            } catch (Exception e) {
                // The message is stored without a prefix, so unlike the demo path the listener
                // sees the bare exception text, which may be null.
                status = e.getMessage();
                errorFound = true;
                return null;
            }
        }
    }

    /**
     * Runs on the UI thread after doInBackground, and AsyncTask makes the worker's writes to
     * status and errorFound visible here. Each branch below ends by calling onProductsArrive: the
     * error branch, the success branch and the conversion catch.
     */
    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);

        // The flag, not a null result, decides the error path. The only way doInBackground returns
        // null without setting errorFound is when HttpDcsRequest.execute itself returns null, and
        // that case falls through to the try below.
        if (errorFound) {
            // A failure is reported as (status, null). Status may itself be null when the caught
            // exception had no message.
            onProductsArrive(status,null);
            // Returning here keeps a null result away from the result.toString() call below.
            return; // End Execution
        }

        // Conversion errors are caught so that a malformed reply reaches the listener as a message
        // instead of crashing the UI thread. This includes a null result that got past the flag
        // check, where toString throws a NullPointerException.
        try {
            // Turns the parsed object back into text because ConvertFromJSon takes a string. As a
            // result the demo literal and server replies go through the same conversion.
            ConvertFromJSon converter = new ConvertFromJSon(result.toString(), false);
            // An empty string, never null, is what marks success, and it comes with the converted
            // set.
            onProductsArrive("", converter.toProductsPagesSet());
        } catch (Exception ex) {
            // A failure in the conversion lands here. So does any exception the listener throws
            // during the success call, in which case the listener is called a second time with
            // (message, null).
            onProductsArrive(ex.getMessage(), null);
        }

    }
}

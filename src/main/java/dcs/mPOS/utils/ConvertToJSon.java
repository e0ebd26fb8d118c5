/*
 * Serializes point-of-sale data (products, paymodes, cart lines and payments) into JSON array
 * strings with org.json, using static methods and no shared state. Each method walks its input by
 * index, builds one JSONObject per element under fixed key names and returns the array's
 * toString(). Null or empty input makes most methods throw, while fromCommit returns "[]" and
 * fromPaymetDetailsList has no check. Any failure during building is rethrown as a plain Exception
 * whose message carries the original message.
 */
package dcs.mPOS.utils;

import android.util.Log;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PayModeList;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;
import dcs.mPOS.class_folder.Product;
import dcs.mPOS.class_folder.ShoppingCart;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConvertToJSon {
    public static String fromListProducts(
            ArrayList<Product> listOfProducts) throws Exception {

        // Null and zero-size lists are rejected before any JSON is built, so callers never get
        // "[]" from this method.
        if (listOfProducts == null || listOfProducts.size()==0)
            throw new Exception("Error: Empty ArrayList<Product> object");

        try {

            JSONArray jsProductsList = new JSONArray();

            Integer cant = listOfProducts.size();

            for (int i=0; i<cant; i++) {
                JSONObject jsProduct = new JSONObject();

                // Only these twelve fields are copied; a Product field not listed here never
                // reaches the JSON.
                jsProduct.put("id",listOfProducts.get(i).id);
                jsProduct.put("name",listOfProducts.get(i).name);
                jsProduct.put("taxBase",listOfProducts.get(i).taxBase);
                jsProduct.put("needsQuantity",listOfProducts.get(i).needsQuantity);
                jsProduct.put("thumbUrl",listOfProducts.get(i).thumbUrl);
                jsProduct.put("price",listOfProducts.get(i).price);
                jsProduct.put("qty",listOfProducts.get(i).qty);
                // The key name differs from the field name: the product's override value goes out
                // as "authenticationRequired".
                jsProduct.put("authenticationRequired",listOfProducts.get(i).override);
                jsProduct.put("cardRequired",listOfProducts.get(i).cardRequired);
                jsProduct.put("cardIncluded",listOfProducts.get(i).cardIncluded);
                jsProduct.put("isKitchenProduct",listOfProducts.get(i).isKitchenProduct);
                jsProduct.put("securityActionId",listOfProducts.get(i).securityActionId);

                jsProductsList.put(jsProduct);
            }

            return jsProductsList.toString();

        } catch (Exception e) {
            // The original exception type and stack trace are dropped; only its message survives
            // in the new Exception.
            throw new Exception("Could Not Parse ArrayList<Product> to JSonArray. Exception: " + e.getMessage());
        }
    }

    public static String fromListPaymodes(
            ArrayList<Paymode> listOfPaymodes) throws Exception {

        // Same contract as fromListProducts: null or empty input throws instead of producing an
        // empty array.
        if (listOfPaymodes == null || listOfPaymodes.size()==0)
            throw new Exception("Error: Empty ArrayList<Paymode> object");

        try {

            JSONArray jsPaymodeList = new JSONArray();

            Integer cant = listOfPaymodes.size();

            for (int i = 0; i < cant; i++) {
                JSONObject jsPaymode = new JSONObject();

                // Each paymode yields an object with exactly four keys: id, name, type and mask.
                jsPaymode.put("id", listOfPaymodes.get(i).id);
                jsPaymode.put("name", listOfPaymodes.get(i).name);
                jsPaymode.put("type", listOfPaymodes.get(i).type);
                jsPaymode.put("mask", listOfPaymodes.get(i).mask);

                jsPaymodeList.put(jsPaymode);
            }

            return jsPaymodeList.toString();

        } catch (Exception e) {
            throw new Exception("Could Not Parse ArrayList<Paymode> to JSonArray. Exception: " + e.getMessage());
        }
    }

    public static String fromCommit (
            CartList cartList) throws Exception {

        // Unlike the other methods, a missing or empty cart list is not an error; it becomes an
        // empty JSON array.
        if (cartList == null || (cartList.getTotalItems())==0)
            return "[]";

        try {

                JSONArray jsOrderDetail = new JSONArray();

                // Flattens every cart into one array, so items from cart 0 come first, then cart
                // 1, and so on, with no marker of which cart an item came from.
                int cantCarts = cartList.getAllCarts().size();

                for (int i = 0; i < cantCarts; i++){

                    int cantItems = cartList.getCart(i).getItems().size();

                    for (int x = 0; x < cantItems; x++) {
                        JSONObject jsProduct = new JSONObject();

                        // Items are reached through cartList.getProduct(i, x), while the loop
                        // bound comes from getCart(i).getItems().size(), so both must index the
                        // same items.
                        jsProduct.put("productId", cartList.getProduct(i, x).id);
                        jsProduct.put("quantity", cartList.getProduct(i, x).qty);
                        jsProduct.put("unitPrice", cartList.getProduct(i, x).price);

                        // The externalPayment object is added only when the product has one;
                        // otherwise the key is absent.
                        if (cartList.getProduct(i, x).externalPayment != null){

                            JSONObject jsExtPayment = new JSONObject();
                            jsExtPayment.put("externalSystemId", cartList.getProduct(i, x).externalPayment.getType());
                            jsExtPayment.put("params", cartList.getProduct(i, x).externalPayment.getArrayParams());
                            jsProduct.put("externalPayment", jsExtPayment);
                        }

                        // The card number belongs to the cart, so every item of the same cart
                        // repeats it.
                        if (cartList.getCart(i).getCardNumber()!=null && !cartList.getCart(i).getCardNumber().isEmpty())
                            jsProduct.put("cardNumber", cartList.getCart(i).getCardNumber());
                        else
                            jsProduct.put("cardNumber", (Object)null);

                        jsOrderDetail.put(jsProduct);
                    }
                }

                return jsOrderDetail.toString();

            } catch (Exception e) {
            // Logs the failure before rethrowing, the only method here that writes to the Android
            // log.
            Log.e("KK EX","---"+e.getMessage());
            throw new Exception("Could Not Parse ShoppingCart and cardNro to JSon. Exception: " + e.getMessage());
        }
    }

    public static String fromCart(
            ShoppingCart cart) throws Exception {

        // Relies on ShoppingCart.Count() for both the empty check and the loop bound.
        if (cart == null || cart.Count()==0)
            throw new Exception("Error: Empty ShoppingCart object");

        try {

            JSONArray jsOrderDetail = new JSONArray();

            Integer cant = cart.Count();

            for (int i=0; i<cant; i++) {
                JSONObject jsProduct = new JSONObject();

                // Writes the same three keys as a fromCommit line item, but without card number or
                // external payment.
                jsProduct.put("productId",cart.GetItemByIndex(i).id);
                jsProduct.put("quantity",cart.GetItemByIndex(i).qty);
                jsProduct.put("unitPrice",cart.GetItemByIndex(i).price);

                jsOrderDetail.put(jsProduct);
            }

            return jsOrderDetail.toString();

        } catch (Exception e) {
            throw new Exception("Could Not Parse ShoppingCart to JSon. Exception: " + e.getMessage());
        }
    }

    public static String fromPayModeList (
            ArrayList<PayModeList> listOfPaymodes) throws Exception {

        if (listOfPaymodes == null || listOfPaymodes.size()==0)
            throw new Exception("Error: Empty ArrayList<PayModeList> object");

        try {

            JSONArray jsPaymodeList = new JSONArray();

            Integer cant = listOfPaymodes.size();

            for (int i=0; i<cant; i++) {
                JSONObject jsPaymode = new JSONObject();

                // id and amount are written as strings through toString(), and a null id or amount
                // throws inside the try and is rewrapped.
                jsPaymode.put("id",listOfPaymodes.get(i).id.toString());
                jsPaymode.put("name",listOfPaymodes.get(i).name);
                jsPaymode.put("amount",listOfPaymodes.get(i).amount.toString());
                // type and reason are optional: when null the key is left out rather than written
                // as JSON null.
                if (listOfPaymodes.get(i).type != null)
                    jsPaymode.put("type",listOfPaymodes.get(i).type.toString());
                if (listOfPaymodes.get(i).reason != null)
                    jsPaymode.put("reason",listOfPaymodes.get(i).reason);
                jsPaymodeList.put(jsPaymode);
            }

            return jsPaymodeList.toString();

        } catch (Exception e) {
            throw new Exception("Could Not Parse ArrayList<PayModeList> to JSonArray. Exception: " + e.getMessage());
        }
    }

    public static String fromPaymetDetailsList(ArrayList<PaymentDetail> listOfpaymentDetails) throws Exception {

        // There is no null or empty guard: an empty list returns "[]", and a null list fails on
        // size() and is rethrown as the wrapped Exception.
        try {

            JSONArray jsPaymentList = new JSONArray();

            Integer cant = listOfpaymentDetails.size();

            for (int i=0; i<cant; i++) {

                JSONObject jsPaymode = new JSONObject();

                // The field paymentId is written under the key "paymodeId".
                jsPaymode.put("paymodeId",listOfpaymentDetails.get(i).paymentId.toString());

                jsPaymode.put("amount",listOfpaymentDetails.get(i).amount.toString());

                // For each card field, null and "" are both replaced by the number 0, so the key
                // is always present but its JSON type is either string or number.
                if (listOfpaymentDetails.get(i).creditCardNumber != null && !"".equals(listOfpaymentDetails.get(i).creditCardNumber)) {

                    jsPaymode.put("creditCardNumber",listOfpaymentDetails.get(i).creditCardNumber.toString());
                } else {
                    jsPaymode.put("creditCardNumber", 0);
                }

                if (listOfpaymentDetails.get(i).creditCardType != null && !"".equals(listOfpaymentDetails.get(i).creditCardType)) {

                    jsPaymode.put("creditCardType",listOfpaymentDetails.get(i).creditCardType.toString());
                }
                else {
                    jsPaymode.put("creditCardType",0);
                }

                if (listOfpaymentDetails.get(i).creditCardAuthorizationReference != null && !"".equals(listOfpaymentDetails.get(i).creditCardAuthorizationReference)) {

                    jsPaymode.put("creditCardAuthorizationReference",listOfpaymentDetails.get(i).creditCardAuthorizationReference.toString());
                }
                else {

                    jsPaymode.put("creditCardAuthorizationReference", 0);
                }

                if (listOfpaymentDetails.get(i).creditCardDebugInfo != null && !"".equals(listOfpaymentDetails.get(i).creditCardDebugInfo)) {

                    jsPaymode.put("creditCardDebugInfo",listOfpaymentDetails.get(i).creditCardDebugInfo.toString());
                }
                else {

                    jsPaymode.put("creditCardDebugInfo", 0);
                }

                if (listOfpaymentDetails.get(i).playcardNumber != null && !"".equals(listOfpaymentDetails.get(i).playcardNumber)) {

                    jsPaymode.put("playcardNumber",listOfpaymentDetails.get(i).playcardNumber.toString());
                }
                else {
                    jsPaymode.put("playcardNumber",0);
                }

                jsPaymentList.put(jsPaymode);
            }

            return jsPaymentList.toString();

        } catch (Exception e) {
            throw new Exception("Could Not Parse ArrayList<PaymentDetail> to JSonArray. Exception: " + e.getMessage());
        }
    }
}

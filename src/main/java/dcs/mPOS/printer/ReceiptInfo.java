/*
 * Serializable receipt data handed to rendering, with the total and change derived from the stored
 * amounts.
 */
package dcs.mPOS.printer;

import dcs.mPOS.class_folder.CartList;
import dcs.mPOS.class_folder.PaymentDetail;
import dcs.mPOS.class_folder.Paymode;

import java.io.Serializable;
import java.util.ArrayList;

public class ReceiptInfo implements Serializable {

    public String receiptNro;
    public Integer typeID;
    public Paymode paymode;
    public Double tendered;
    public Double totalDisccount;
    public Double totalAmt;
    public CartList cartList;
    public String cashierName;
    public String json;
    public Double  totalTax;
    public Integer card;
    public Double subTotalAmt;
    public String aux;

    public ArrayList<PaymentDetail> payments;

    /**
     * Change is tendered minus getTotal; e.g. tendered 50, subtotal 40, tax 4, discount 2 gives
     * total 42 and change 8. A null amount throws NullPointerException on unboxing.
     */
    public Double getChange() {
        return tendered-getTotal()   ;
    }

    public  Double getTotal(){
            return subTotalAmt+totalTax-totalDisccount;
    }

}

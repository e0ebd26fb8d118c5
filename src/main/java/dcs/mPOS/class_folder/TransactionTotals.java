/*
 * A sale's computed totals: invoice number, two subtotals, discount, tax with its detail, and the
 * amount to pay.
 */
package dcs.mPOS.class_folder;

public class TransactionTotals {
    public String invoiceNo;
    public Double subTotal1;
    public Double subTotal2;
    public Double totalDiscount;
    public Double totalTax;
    public String taxDetail;
    public Double totalToPay;

}

/*
 * A refund voucher's id, amount, redeemed flag and whether it can be redeemed for cash.
 */
package dcs.mPOS.class_folder;

public class Refund_Voucher {
    public Integer id;
    public Double amount;
    public Boolean redeemed;
    public Boolean redeemedableForCash;
}

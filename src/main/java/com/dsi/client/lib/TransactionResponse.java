/*
 * Plain holder for card details, the result text and a cancelled flag.
 */
package com.dsi.client.lib;

public class TransactionResponse {

    public String CardType;
    public String CardHolderName;
    public String expiry;
    public String MaskedCardNo;
    public String Result;
    public boolean cancelled;
}

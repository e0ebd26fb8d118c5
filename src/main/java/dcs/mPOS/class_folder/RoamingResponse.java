/*
 * A roaming transaction reply: card balances by kind, where the card was found, status codes,
 * duration and whether to keep waiting.
 */
package dcs.mPOS.class_folder;

@SuppressWarnings("unused")
public class RoamingResponse {
    public Integer trnId;
    public String cardNumber;
    public Double credits;
    public Double tickets;
    public Double bonus;
    public Double courtesy;
    public String fountAt;
    public Integer status;
    public Integer result;
    public Integer duration;
    public Boolean keepWaiting;
}

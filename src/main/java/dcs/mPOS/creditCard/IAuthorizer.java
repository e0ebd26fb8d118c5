/*
 * Defines the contract for a card payment authorizer. Callers register a listener, prepare the
 * reader, and start a transaction. The result is delivered later through onAuthorizationArrive,
 * which passes it to the listener.
 */
package dcs.mPOS.creditCard;

import dcs.mPOS.class_folder.CCTransaction;
import dcs.mPOS.eventListeners.DcsAuthorizationListener;

public interface IAuthorizer {

    void SetDcsAuthorizationListener(DcsAuthorizationListener eventListener);

    void initReader();

    boolean isAuthorizerReady();

    /**
     * Implementations may return before the outcome is known, so callers wait for the listener
     * instead of a return value.
     */
    void processTransaction(CCTransaction trans);

    void processTransactionManual(CCTransaction trans);

    void creditVoidSaleByRecordNro() throws Exception;

    void VoiceAuth(String authCode) throws Exception;

    void debitSale() throws Exception;

    void debitReturn() throws Exception;

    void adminBatchClose() throws Exception;

    void adminBatchSummary() throws Exception;

    void closeAuthorizer();

    //trigger event
    void onAuthorizationArrive(Boolean isAuthorized, String response);

    void voidSaleByRecordNo();

}

/*
 * Declares one callback that hands a TransactionResponse to its implementer.
 */
package com.dsi.client.lib;

public interface ITransactionDelegate {
	
	void transactionCompleted(TransactionResponse tranRsp); 
  
}

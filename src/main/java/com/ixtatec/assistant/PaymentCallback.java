/*
 * Receives payment results, loaded account lists and errors. PaymentDispatcher keeps one instance
 * in a static field.
 */
package com.ixtatec.assistant;

import java.util.List;

public interface PaymentCallback {
    void onPayResult(int resultCode, boolean iapVerified, String orderId, int coins , int coinsLeft);
    void onAccountsLoaded(List<String> accounts);
    void onError(int resultCode, String message);

}

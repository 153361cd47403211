/*
 * Reports an account lookup's start, its failure message or its result.
 */
package com.ixtatec.assistant;

public interface AccountInfoCallback {

    void onStart();

    void onError(String error);

    void onSuccess(String accountName, int coinsLeft, String sign);
}

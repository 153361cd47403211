/*
 * Wraps an IabResult in a checked exception; every constructor ends in the last one, which uses
 * the result's message as the exception message and keeps the result for getResult.
 */
package com.melvabex.sdk.business.iab.oversea.pay.internal;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(int i, String str, Exception exc) {
        this(new IabResult(i, str), exc);
    }

    public IabException(int i, String str) {
        this(new IabResult(i, str));
    }

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(IabResult result, Exception exc) {
        super(result.getMessage(), exc);
        this.mResult = result;
    }

    public IabResult getResult() {
        return this.mResult;
    }
}

/*
 * Pairs a billing response code with a readable message built from it through
 * IabHelper.getResponseDescription.
 */
package com.melvabex.sdk.business.iab.oversea.pay.internal;

public class IabResult {
    int response;
    String message;

    public IabResult(int i, String str) {
        StringBuilder stringBuilder;
        this.response = i;
        // A null or whitespace-only message gives the description alone; otherwise the text
        // becomes, for example, "Item busy (response: D)", where D is the description of code i.
        if (str == null || str.trim().length() == 0) {
            this.message = IabHelper.getResponseDescription(i);
            return;
        }
        stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        stringBuilder.append(" (response: ");
        stringBuilder.append(IabHelper.getResponseDescription(i));
        stringBuilder.append(")");
        this.message = stringBuilder.toString();
    }

    public int getResponse() {
        return this.response;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Only response code 0 counts as success; every other code, negative ones included, is a
     * failure.
     */
    public boolean isSuccess() {
        return this.response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("IabResult: ");
        stringBuilder.append(getMessage());
        return stringBuilder.toString();
    }
}

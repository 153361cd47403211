/*
 * Empty callback type that ShareHelper.share takes as its last parameter.
 */
package com.melvabex.sdk.business.share;

public interface ShareCallback {
}

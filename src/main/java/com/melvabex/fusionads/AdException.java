package com.melvabex.fusionads;

/**
 * An ad load failure. Unchecked, so the loaders can throw it through callbacks; errorCode tells
 * the kind (10000 network, 20000 policy, 30000 ad network), 0 when not given.
 */
public class AdException extends RuntimeException {
    public int errorCode;

    public AdException(String message) {
        super(message);
    }

    public AdException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public AdException(Throwable cause) {
        super(cause);
    }
}

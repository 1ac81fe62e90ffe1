/*
 * Checked exception that carries a numeric billing error code with its message.
 */
package com.dorrinex.purchasing;

public class BillingException extends Exception {

    public final int code;

    public BillingException(int code, String message) {
        super(message);
        this.code = code;
    }
}

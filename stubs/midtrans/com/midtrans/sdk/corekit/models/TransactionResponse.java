// Midtrans SDK stand-in (the real SDK is not served): the transaction the payment flow created.
package com.midtrans.sdk.corekit.models;

public class TransactionResponse {
    private final String token;

    public TransactionResponse(String token) {
        this.token = token;
    }
}

// Midtrans SDK stand-in (the real SDK is not served): the payment methods PaymentMethods maps names to.
package com.midtrans.sdk.corekit.core;

public enum PaymentMethod {
    BANK_TRANSFER,
    BANK_TRANSFER_BNI,
    BANK_TRANSFER_BCA,
    BANK_TRANSFER_MANDIRI,
    BANK_TRANSFER_PERMATA,
    BANK_TRANSFER_OTHER,
    ALFAMART,
    GO_PAY
}

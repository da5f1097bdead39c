// Midtrans SDK stand-in (the real SDK is not served): billing is not rebuilt. The payment flow takes no
// payment: it reports the transaction of the given token as "pending" (created, not paid) to the callback
// registered by SdkUIFlowBuilder.
package com.midtrans.sdk.corekit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.models.TransactionResponse;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;

public class MidtransSDK {
    private static MidtransSDK instance;

    private final TransactionFinishedCallback callback;

    public MidtransSDK(TransactionFinishedCallback callback) {
        this.callback = callback;
        instance = this;
    }

    public static MidtransSDK getInstance() {
        return instance;
    }

    /**
     * Context and method are ignored here. The Midtrans SDK opens its payment screen with them.
     */
    public void startPaymentUiFlow(Context context, PaymentMethod method, String token) {
        final TransactionResult result = new TransactionResult(new TransactionResponse(token), TransactionResult.STATUS_PENDING);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onTransactionFinished(result);
            }
        });
    }
}

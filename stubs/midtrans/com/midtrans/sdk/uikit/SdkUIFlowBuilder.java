// Midtrans SDK stand-in (the real SDK is not served): collects the settings PaymentMethods gives and builds
// the MidtransSDK instance that holds the transaction callback.
package com.midtrans.sdk.uikit;

import android.content.Context;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;

public class SdkUIFlowBuilder {
    private Context context;
    private String clientKey, merchantBaseUrl;
    private TransactionFinishedCallback callback;
    private UIKitCustomSetting customSetting;
    private CustomColorTheme colorTheme;

    public static SdkUIFlowBuilder init() {
        return new SdkUIFlowBuilder();
    }

    public SdkUIFlowBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public SdkUIFlowBuilder setClientKey(String clientKey) {
        this.clientKey = clientKey;
        return this;
    }

    public SdkUIFlowBuilder setMerchantBaseUrl(String merchantBaseUrl) {
        this.merchantBaseUrl = merchantBaseUrl;
        return this;
    }

    public SdkUIFlowBuilder setTransactionFinishedCallback(TransactionFinishedCallback callback) {
        this.callback = callback;
        return this;
    }

    public SdkUIFlowBuilder setUIkitCustomSetting(UIKitCustomSetting customSetting) {
        this.customSetting = customSetting;
        return this;
    }

    public SdkUIFlowBuilder setColorTheme(CustomColorTheme colorTheme) {
        this.colorTheme = colorTheme;
        return this;
    }

    public void buildSDK() {
        // Only the callback reaches the MidtransSDK in this stub; the context, client key,
        // merchant base URL, UI setting and colour theme are stored but never read, unlike the
        // real SDK, which initialises with them.
        new MidtransSDK(callback);
    }
}

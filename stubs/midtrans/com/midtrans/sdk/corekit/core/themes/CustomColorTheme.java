// Midtrans SDK stand-in (the real SDK is not served): colours of the payment flow; nothing is drawn.
package com.midtrans.sdk.corekit.core.themes;

public class CustomColorTheme {
    private final String primaryColor, primaryDarkColor, secondaryColor;

    public CustomColorTheme(String primaryColor, String primaryDarkColor, String secondaryColor) {
        this.primaryColor = primaryColor;
        this.primaryDarkColor = primaryDarkColor;
        this.secondaryColor = secondaryColor;
    }
}

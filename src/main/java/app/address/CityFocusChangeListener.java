package app.address;

import android.view.View;

/**
 * Focus on the city field opens its picker, so moving into the field behaves like a tap.
 */
public class CityFocusChangeListener implements View.OnFocusChangeListener {

    public final CityLoadCallback loadCallback;

    public CityFocusChangeListener(CityLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing. performClick runs whatever click listener cityInput has.
        if (hasFocus) loadCallback.fragment.cityInput.performClick();
    }
}

package app.address;

import android.view.View;

/**
 * Focus on the district field opens its picker, so moving into the field behaves like a tap.
 */
public class DistrictFocusChangeListener implements View.OnFocusChangeListener {

    public final DistrictLoadCallback loadCallback;

    public DistrictFocusChangeListener(DistrictLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing. performClick runs whatever click listener districtInput has.
        if (hasFocus) loadCallback.fragment.districtInput.performClick();
    }
}

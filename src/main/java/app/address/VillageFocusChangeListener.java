package app.address;

import android.view.View;

/**
 * Focus on the village field opens its picker, so moving into the field behaves like a tap.
 */
public class VillageFocusChangeListener implements View.OnFocusChangeListener {

    public final VillageLoadCallback loadCallback;

    public VillageFocusChangeListener(VillageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Losing focus does nothing. performClick runs whatever click listener villageInput has.
        if (hasFocus) loadCallback.fragment.villageInput.performClick();
    }
}

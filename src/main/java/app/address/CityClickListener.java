package app.address;

import android.view.View;

import app.dialog.ChoiceDialog;

/**
 * Opens the city picker over the city list the load callback received; a pick goes to
 * CityPickCallback.
 */
public class CityClickListener implements View.OnClickListener {

    public final CityLoadCallback loadCallback;

    public CityClickListener(CityLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        AddressFragment fragment = loadCallback.fragment;
        // fragment.cities is read on each tap, so the picker shows whatever list the fragment
        // holds at that moment.
        ChoiceDialog dialog = new ChoiceDialog(fragment.context, fragment.cities, fragment.cityInput, new CityPickCallback(this));
        dialog.create().show();
    }
}

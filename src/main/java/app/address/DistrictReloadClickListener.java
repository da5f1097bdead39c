/*
 * Snackbar retry for a failed district load; it asks again for the districts of the city id kept
 * in the callback.
 */
package app.address;

import android.view.View;

public class DistrictReloadClickListener implements View.OnClickListener {

    public final DistrictLoadCallback loadCallback;

    public DistrictReloadClickListener(DistrictLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.loadDistricts(loadCallback.cityId);
    }
}

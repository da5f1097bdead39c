/*
 * Retry for a district load answered with 401. It takes the shared error view out of the
 * container, then asks again for the districts of the same city.
 */
package app.address;

import android.view.View;

public class DistrictRetryClickListener implements View.OnClickListener {

    public final DistrictLoadCallback loadCallback;

    public DistrictRetryClickListener(DistrictLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.container.removeView(loadCallback.fragment.errorView);
        loadCallback.fragment.loadDistricts(loadCallback.cityId);
    }
}

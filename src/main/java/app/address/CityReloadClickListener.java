/*
 * Snackbar retry for a failed city load; it requests the cities of the same province again, using
 * the id kept in the callback.
 */
package app.address;

import android.view.View;

public class CityReloadClickListener implements View.OnClickListener {

    public final CityLoadCallback loadCallback;

    public CityReloadClickListener(CityLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.loadCities(loadCallback.provinceId);
    }
}

/*
 * Retry for a city load answered with 401. It removes the shared error view from the container,
 * then requests the cities of the same province again.
 */
package app.address;

import android.view.View;

public class CityRetryClickListener implements View.OnClickListener {

    public final CityLoadCallback loadCallback;

    public CityRetryClickListener(CityLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.container.removeView(loadCallback.fragment.errorView);
        loadCallback.fragment.loadCities(loadCallback.provinceId);
    }
}

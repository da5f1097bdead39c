/*
 * Retry for a village load answered with 401. It takes the shared error view out of the container,
 * then asks again for the villages of the same district.
 */
package app.address;

import android.view.View;

public class VillageRetryClickListener implements View.OnClickListener {

    public final VillageLoadCallback loadCallback;

    public VillageRetryClickListener(VillageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.container.removeView(loadCallback.fragment.errorView);
        loadCallback.fragment.loadVillages(loadCallback.districtId);
    }
}

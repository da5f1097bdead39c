/*
 * Snackbar retry for a failed village load; it asks again for the villages of the district id kept
 * in the callback.
 */
package app.address;

import android.view.View;

public class VillageReloadClickListener implements View.OnClickListener {

    public final VillageLoadCallback loadCallback;

    public VillageReloadClickListener(VillageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        loadCallback.fragment.loadVillages(loadCallback.districtId);
    }
}

package app.address;

import android.view.View;

import app.dialog.ChoiceDialog;

/**
 * Opens the village picker over the village list the load callback received; a pick goes to
 * VillagePickCallback.
 */
public class VillageClickListener implements View.OnClickListener {

    public final VillageLoadCallback loadCallback;

    public VillageClickListener(VillageLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        AddressFragment fragment = loadCallback.fragment;
        // fragment.villages is read on each tap, so the picker shows whatever list the fragment
        // holds at that moment.
        ChoiceDialog dialog = new ChoiceDialog(fragment.context, fragment.villages, fragment.villageInput, new VillagePickCallback(this));
        dialog.create().show();
    }
}

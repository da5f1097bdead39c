package app.address;

import android.view.View;

import app.dialog.ChoiceDialog;

/**
 * Opens the district picker over the district list the load callback received; a pick goes to
 * DistrictPickCallback.
 */
public class DistrictClickListener implements View.OnClickListener {

    public final DistrictLoadCallback loadCallback;

    public DistrictClickListener(DistrictLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onClick(View v) {
        AddressFragment fragment = loadCallback.fragment;
        // fragment.districts is read on each tap, so the picker shows whatever list the fragment
        // holds at that moment.
        ChoiceDialog dialog = new ChoiceDialog(fragment.context, fragment.districts, fragment.districtInput, new DistrictPickCallback(this));
        dialog.create().show();
    }
}

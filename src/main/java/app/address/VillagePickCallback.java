package app.address;

import app.dialog.ChoiceDialog;

/**
 * Stores a village pick; the village ends the cascade, so nothing further loads.
 */
public class VillagePickCallback implements ChoiceDialog.OnChoiceListener {

    public final VillageClickListener clickListener;

    public VillagePickCallback(VillageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(final String id, String name) {
        AddressFragment fragment = clickListener.loadCallback.fragment;
        // The id and name are replaced together on each pick, so they always describe the same
        // village.
        fragment.villageId = id;
        fragment.villageName = name;
    }
}

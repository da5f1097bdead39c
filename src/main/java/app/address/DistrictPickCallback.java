/*
 * Applies a district chosen in the dialog. It stores the district's id and name, blanks the
 * village field, resets villageId to "0" and loads that district's villages; province and city
 * stay as they are.
 */
package app.address;

import app.dialog.ChoiceDialog;

public class DistrictPickCallback implements ChoiceDialog.OnChoiceListener {

    public final DistrictClickListener clickListener;

    public DistrictPickCallback(final DistrictClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(final String id, String name) {
        AddressFragment fragment = clickListener.loadCallback.fragment;
        fragment.districtId = id;
        fragment.districtName = name;
        fragment.villageInput.setText("");
        fragment.villageId = "0";
        fragment.loadVillages(fragment.districtId);
    }
}

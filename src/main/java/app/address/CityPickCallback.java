/*
 * Applies a city chosen in the dialog. It stores the city's id and name, blanks the district and
 * village fields, resets their ids to "0" and loads the districts of the new city.
 */
package app.address;

import app.dialog.ChoiceDialog;

public class CityPickCallback implements ChoiceDialog.OnChoiceListener {

    public final CityClickListener clickListener;

    public CityPickCallback(CityClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onChoice(final String id, String name) {
        AddressFragment fragment = clickListener.loadCallback.fragment;
        fragment.cityId = id;
        fragment.districtInput.setText("");
        fragment.villageInput.setText("");
        fragment.cityName = name;
        fragment.districtId = "0";
        fragment.villageId = "0";
        fragment.loadDistricts(fragment.cityId);
    }
}

/*
 * Handles the city-list response for one province request. On code 200 it refills fragment.cities,
 * attaches the city field's tap and focus listeners, and, when fragment.cityId is not "0", shows
 * cityName and calls loadDistricts, carrying the pre-fill on. Code 401 shows the shared error view
 * with a retry that removes it and reloads. Any other code shows the server msg in a snackbar with
 * a reload action. Both retries reuse the stored provinceId.
 */
package app.address;

import android.view.View;
import android.widget.Button;

import com.google.android.material.snackbar.Snackbar;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityLoadCallback implements LocalStore.ApiCallback {

    public final AddressFragment fragment;
    /**
     * The province this request was made for; retries resend it rather than the fragment's current
     * provinceId.
     */
    public final String provinceId;

    public CityLoadCallback(AddressFragment fragment, String provinceId) {
        this.fragment = fragment;
        this.provinceId = provinceId;
    }

    @Override
    public void onCompleted(JSONObject json) {
        fragment.cityProgress.setVisibility(View.GONE);
        try {
            int code = json.getInt("code");
            if (code == 200) {
                JSONArray jsonArray = json.getJSONArray("data");
                fragment.cities.clear();
                fragment.api.jsonArrayToList(fragment.cities, jsonArray);
                fragment.cityInput.setOnClickListener(new CityClickListener(this));
                fragment.cityInput.setOnFocusChangeListener(new CityFocusChangeListener(this));

                // After a province pick, cityId is "0", so the chain stops here and waits for the
                // user to choose a city.
                if (!fragment.cityId.equals("0")) {
                    //Set default value
                    fragment.cityInput.setText(fragment.cityName);
                    fragment.loadDistricts(fragment.cityId);
                }
            } else if (code == 401) {
                fragment.authFailed = true;
                fragment.showErrorView();
                Button btnRetry = fragment.errorView.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(new CityRetryClickListener(this));
            } else {
                //Show error message and ask for retry
                final Snackbar snackbar = Snackbar.make(fragment.rootView,
                        json.getString("msg"), Snackbar.LENGTH_LONG);
                snackbar.setAction(fragment.context.getString(R.string.button_retry),
                        new CityReloadClickListener(this)).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthError(JSONObject json) {
        fragment.api.broadcastLogout();
    }
}

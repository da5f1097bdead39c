/*
 * Handles the district-list response for one city request. On code 200 it refills
 * fragment.districts, attaches the district field's tap and focus listeners, and, when
 * fragment.districtId is not "0", shows districtName and calls loadVillages. Code 401 shows the
 * shared error view with a retry, and any other code shows the server msg in a snackbar with a
 * reload action. Both retries reuse the stored cityId, not the fragment's current one. A body
 * missing code or data is only logged, after the spinner is already hidden.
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

public class DistrictLoadCallback implements LocalStore.ApiCallback {

    public final AddressFragment fragment;
    public final String cityId;

    public DistrictLoadCallback(AddressFragment fragment, String cityId) {
        this.fragment = fragment;
        this.cityId = cityId;
    }

    @Override
    public void onCompleted(JSONObject json) {
        fragment.districtProgress.setVisibility(View.GONE);
        try {
            int code = json.getInt("code");
            if (code == 200) {
                fragment.districts.clear();
                JSONArray jsonArray = json.getJSONArray("data");
                fragment.api.jsonArrayToList(fragment.districts, jsonArray);
                fragment.districtInput.setOnClickListener(new DistrictClickListener(this));
                fragment.districtInput.setOnFocusChangeListener(new DistrictFocusChangeListener(this));

                // After a city pick, districtId is "0", so villages are not loaded until a
                // district is chosen.
                if (!fragment.districtId.equals("0")) {
                    //Set default value
                    fragment.districtInput.setText(fragment.districtName);
                    fragment.loadVillages(fragment.districtId);
                }
            } else if (code == 401) {
                fragment.authFailed = true;
                fragment.showErrorView();
                Button btnRetry = fragment.errorView.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(new DistrictRetryClickListener(this));
            } else {
                //Show error message and ask for retry
                final Snackbar snackbar = Snackbar.make(fragment.rootView,
                        json.getString("msg"), Snackbar.LENGTH_LONG);
                snackbar.setAction(fragment.context.getString(R.string.button_retry),
                        new DistrictReloadClickListener(this)).show();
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

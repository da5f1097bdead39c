/*
 * Handles the village-list response for one district request, the last step of the chain. On code
 * 200 it refills fragment.villages, attaches the village field's tap and focus listeners and, when
 * fragment.villageId is not "0", shows villageName without loading anything further. Code 401
 * shows the shared error view with a retry, and any other code shows the server msg in a snackbar
 * with a reload action. Both retries reuse the stored districtId. A body missing code or data is
 * only logged.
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

public class VillageLoadCallback implements LocalStore.ApiCallback {

    public final AddressFragment fragment;
    public final String districtId;

    public VillageLoadCallback(AddressFragment fragment, String districtId) {
        this.fragment = fragment;
        this.districtId = districtId;
    }

    @Override
    public void onCompleted(JSONObject json) {
        fragment.villageProgress.setVisibility(View.GONE);
        try {
            int code = json.getInt("code");
            if (code == 200) {
                fragment.villages.clear();
                JSONArray jsonArray = json.getJSONArray("data");
                fragment.api.jsonArrayToList(fragment.villages, jsonArray);
                fragment.villageInput.setOnClickListener(new VillageClickListener(this));
                fragment.villageInput.setOnFocusChangeListener(new VillageFocusChangeListener(this));

                // After a district pick, villageId is "0", so the village field stays blank until
                // the user picks one.
                if (!fragment.villageId.equals("0")) {
                    //Set default value
                    fragment.villageInput.setText(fragment.villageName);
                }

            } else if (code == 401) {
                fragment.authFailed = true;
                fragment.showErrorView();
                Button btnRetry = fragment.errorView.findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(new VillageRetryClickListener(this));
            } else {
                //Show error message and ask for retry
                final Snackbar snackbar = Snackbar.make(fragment.rootView,
                        json.getString("msg"), Snackbar.LENGTH_LONG);
                snackbar.setAction(fragment.context.getString(R.string.button_retry),
                        new VillageReloadClickListener(this)).show();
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

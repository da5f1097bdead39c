/*
 * Loads the current address, fills the form, and lets the user pick each region level (province,
 * city, district, village) from a choice dialog before posting the result. Control runs
 * loadUserDetail, then loadProvinces, and each level's success handler loads the next level for
 * the id held in the fragment's fields, so a saved address pre-fills all four levels in turn. The
 * id and name fields, the four lists and the shared loading and error views are public state that
 * the separate City, District and Village callback classes read and write directly. An id of "0"
 * means nothing is chosen at that level and stops the cascade there.
 */
package app.address;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.api.LocalStore;
import app.dialog.ChoiceDialog;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
import com.google.android.material.snackbar.Snackbar;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class AddressFragment extends Fragment {

    public Context context;
    /**
     * Shared LocalStore instance; every request made by this form and its callback classes goes
     * through its postBody.
     */
    public LocalStore api;
    public View rootView, loadingView, errorView;

    /**
     * The four region boxes are display-only (bindView sets their input type to none), so their
     * text comes from dialog choices or loaded defaults, while the matching ids live in the String
     * fields below.
     */
    public EditText addressInput, provinceInput, cityInput, districtInput, villageInput;
    public Button saveButton;
    public GifImageView savingGif;
    /**
     * One spinner per region level, shown when that level's request starts and hidden as soon as
     * its onCompleted runs, whatever the code.
     */
    public ProgressBar provinceProgress, cityProgress, districtProgress, villageProgress;
    public FrameLayout container;

    /**
     * Rows for each level's choice dialog; each list is cleared before being refilled on a
     * successful load of its level, so it only holds the latest response.
     */
    public ArrayList<HashMap<String, String>> provinces = new ArrayList<>();
    public ArrayList<HashMap<String, String>> cities = new ArrayList<>();
    public ArrayList<HashMap<String, String>> districts = new ArrayList<>();
    public ArrayList<HashMap<String, String>> villages = new ArrayList<>();

    /**
     * Current selection. Filled first from the server in loadUserDetail, then overwritten by
     * dialog choices; submitAddress sends the four ids, cityName and the address text.
     */
    public String address, provinceId, provinceName, cityId,
            cityName, districtId, districtName, villageId, villageName;

    /**
     * Set to true by the province, city, district and village loads when the body carries code
     * 401; nothing in this form sets it back to false.
     */
    public boolean authFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        api = LocalStore.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_address, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindView must run before loadUserDetail, because that load adds loadingView to
        // container, and both are only assigned in bindView.
        bindView(view);
        loadUserDetail();
    }

    public final void bindView(View view) {
        rootView = view;
        addressInput = view.findViewById(R.id.address);
        provinceInput = view.findViewById(R.id.province);
        cityInput = view.findViewById(R.id.city);
        districtInput = view.findViewById(R.id.district);
        villageInput = view.findViewById(R.id.village);
        saveButton = view.findViewById(R.id.btnSave);
        savingGif = view.findViewById(R.id.loadMore);

        provinceProgress = view.findViewById(R.id.progress_01);
        cityProgress = view.findViewById(R.id.progress_02);
        districtProgress = view.findViewById(R.id.progress_03);
        villageProgress = view.findViewById(R.id.progress_04);

        container = view.findViewById(R.id.container);
        // Loading and error views are inflated once and added to or removed from container on
        // demand; adding one that is already attached throws, so the error view is shown through
        // showErrorView.
        loadingView = View.inflate(context, R.layout.loading_layout, null);
        errorView = View.inflate(context, R.layout.connection_error_layout, null);

        // Both overlay views are sized to fill the container whenever they are added to it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        loadingView.setLayoutParams(params);
        errorView.setLayoutParams(params);

        // TYPE_NULL keeps the soft keyboard closed, so these fields change only through the choice
        // dialogs that are wired up once each list has loaded.
        provinceInput.setInputType(InputType.TYPE_NULL);
        cityInput.setInputType(InputType.TYPE_NULL);
        districtInput.setInputType(InputType.TYPE_NULL);
        villageInput.setInputType(InputType.TYPE_NULL);
    }

    /**
     * Adds the shared error view to the form, taking it first from where another failed load may
     * already have added it.
     */
    public final void showErrorView() {
        // removeView does nothing when the view is not a child, so this pair also works the first
        // time the error view is shown.
        container.removeView(errorView);
        container.addView(errorView);
    }

    public final void setupSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation is rebuilt on every tap. Each field must hold at least one
                // non-whitespace character, so a blank field, for example a region that loaded as
                // "N/A" and was never picked, blocks the submit and shows that field's message.
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                validation.addValidation(addressInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_address));
                validation.addValidation(provinceInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_province));
                validation.addValidation(cityInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_city));
                validation.addValidation(districtInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_district));
                validation.addValidation(villageInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_village));

                if (validation.validate()) {
                    submitAddress();
                }
            }
        });
    }

    public final void submitAddress() {
        // The button is hidden while the request runs so it cannot be tapped again; onCompleted
        // puts it back.
        saveButton.setVisibility(View.GONE);
        savingGif.setVisibility(View.VISIBLE);

        // The ids and cityName are read from the fields at call time, so a retry sends whatever
        // the last dialog choice or loaded default left there.
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id_provinsi", provinceId);
        formBody.add("id_kota", cityId);
        formBody.add("id_kecamatan", districtId);
        formBody.add("id_kelurahan", villageId);
        formBody.add("kota", cityName);
        formBody.add("alamat", addressInput.getText().toString());

        api.postBody("https://books.example/api/wl/updateAddress", formBody.build(), new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                // Restored before parsing, so the form is usable again whatever code comes back,
                // even if parsing then throws.
                saveButton.setVisibility(View.VISIBLE);
                savingGif.setVisibility(View.GONE);

                try {

                    // A body without a code key throws JSONException, which is caught below and
                    // only logged.
                    int code = json.getInt("code");

                    if (code == 200) {
                        //Update address success
                        new ChoiceDialog(context, R.layout.success_dialog).create().show();
                    } else if (code == 401) {
                        // On 401 the shared retry button is rebound to resubmit. A view keeps only
                        // its latest click listener, so the button repeats whichever request most
                        // recently failed this way.
                        showErrorView();
                        Button btnRetry = errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The error view is taken off first so it does not stay over the
                                // form while the new request runs.
                                container.removeView(errorView);
                                submitAddress();
                            }
                        });
                    } else {
                        //Show error message and ask for retry
                        final Snackbar snackbar = Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG);
                        // The snackbar shows the server's msg text, and its retry action calls
                        // submitAddress again with the fields as they stand at tap time.
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                submitAddress();
                            }
                        }).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                // This is a separate path from code 401 in the body: it only asks LocalStore to
                // broadcast a logout and does nothing else to the form.
                api.broadcastLogout();
            }

        }, null);
    }

    public final void loadProvinces() {
        provinceProgress.setVisibility(View.VISIBLE);

        FormBody.Builder formBody = new FormBody.Builder();
        // The province list is requested with page "1", and the whole data array of that response
        // becomes the list.
        formBody.add("page", "1");

        api.postBody("https://books.example/api/wl/provinsi", formBody.build(), new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                provinceProgress.setVisibility(View.GONE);

                try {

                    int code = json.getInt("code");

                    if (code == 401) {
                        authFailed = true;
                        showErrorView();
                        Button btnRetry = errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                container.removeView(errorView);
                                loadProvinces();
                            }
                        });

                    } else if (code == 200) {
                        provinces.clear();
                        JSONArray jsonArray = json.getJSONArray("data");
                        api.jsonArrayToList(provinces, jsonArray);

                        // Tap and focus listeners are attached only after a successful load, so
                        // the province field does nothing until its list exists; a later reload
                        // replaces them.
                        provinceInput.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                ChoiceDialog dialog = new ChoiceDialog(context, provinces, provinceInput, new ChoiceDialog.OnChoiceListener() {
                                    @Override
                                    public void onChoice(final String id, String name) {
                                        // Choosing a province invalidates everything below it.
                                        // Lower texts are blanked and their ids set to "0", so
                                        // when the new cities arrive CityLoadCallback sees cityId
                                        // "0" and stops there instead of loading districts for the
                                        // old city.
                                        provinceId = id;
                                        provinceName = name;
                                        cityInput.setText("");
                                        districtInput.setText("");
                                        villageInput.setText("");
                                        cityId = "0"; districtId = "0"; villageId = "0";
                                        loadCities(provinceId);
                                    }
                                });

                                dialog.create().show();
                            }
                        });

                        provinceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // Focusing the field, for example by moving on from the address
                                // box, opens the dialog just as a tap does.
                                if (hasFocus) provinceInput.performClick();
                            }
                        });

                        // provinceId comes from loadUserDetail, so that load must finish first.
                        // For a saved province the name is shown and its cities loaded, which
                        // carries the pre-fill down the chain.
                        if (!provinceId.equals("0")) {
                            //Set default value
                            provinceInput.setText(provinceName);
                            loadCities(provinceId);
                        }

                    } else {
                        //Show error message and ask for retry
                        final Snackbar snackbar = Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG);
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadProvinces();
                            }
                        }).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }

        }, null);
    }

    /**
     * The id is handed to CityLoadCallback and kept there, so its retry actions ask for the same
     * province even if the field changes in the meantime.
     */
    public final void loadCities(final String provinceId) {
        cityProgress.setVisibility(View.VISIBLE);

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id", provinceId);

        api.postBody("https://books.example/api/wl/kota", formBody.build(), new CityLoadCallback(this, provinceId), null);
    }

    /**
     * As loadCities, one level down: the city id is kept in DistrictLoadCallback for its retries.
     */
    public final void loadDistricts(final String cityId) {
        districtProgress.setVisibility(View.VISIBLE);

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id", cityId);

        api.postBody("https://books.example/api/wl/kecamatan", formBody.build(), new DistrictLoadCallback(this, cityId), null);
    }

    /**
     * Last level of the chain; the district id is kept in VillageLoadCallback for its retries.
     */
    public final void loadVillages(final String districtId) {
        villageProgress.setVisibility(View.VISIBLE);

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("id", districtId);

        api.postBody("https://books.example/api/wl/kelurahan", formBody.build(), new VillageLoadCallback(this, districtId), null);
    }

    public final void loadUserDetail() {
        // Covers the form until the response arrives; onCompleted removes it first thing.
        container.addView(loadingView);

        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("page", "1");

        api.postBody("https://books.example/api/wl/userDetail", formBody.build(), new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject json) {
                container.removeView(loadingView);

                try {

                    int code = json.getInt("code");

                    if (code == 401) {
                        showErrorView();
                        Button btnRetry = errorView.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                container.removeView(errorView);
                                loadUserDetail();
                            }
                        });

                    } else if (code == 200) {
                        // Every key is read with getString, so a missing one throws and skips the
                        // rest of this branch, leaving the form unfilled and the save button not
                        // wired.
                        JSONObject jsonObject = json.getJSONObject("data");
                        address = jsonObject.getString("alamat");
                        provinceName = jsonObject.getString("provinsi");
                        cityName = jsonObject.getString("kota");
                        districtName = jsonObject.getString("kecamatan");
                        villageName = jsonObject.getString("kelurahan");
                        provinceId = jsonObject.getString("id_provinsi");
                        cityId = jsonObject.getString("id_kota");
                        districtId = jsonObject.getString("id_kecamatan");
                        villageId = jsonObject.getString("id_kelurahan");

                        // Placeholders are not shown: an address of "-" or a region name of "N/A"
                        // leaves that field empty, so validation will ask for it. The ids are
                        // stored either way.
                        if (!address.equals("-")) addressInput.setText(address);
                        if (!provinceName.equals("N/A")) provinceInput.setText(provinceName);
                        if (!cityName.equals("N/A")) cityInput.setText(cityName);
                        if (!districtName.equals("N/A")) districtInput.setText(districtName);
                        if (!villageName.equals("N/A")) villageInput.setText(villageName);

                        // Save is wired only now that the ids exist. loadProvinces reads
                        // provinceId, so it must follow the assignments above.
                        setupSaveButton();
                        loadProvinces();
                    } else {
                        //Show error message and ask for retry
                        final Snackbar snackbar = Snackbar.make(rootView, json.getString("msg"), Snackbar.LENGTH_LONG);
                        snackbar.setAction(context.getString(R.string.button_retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                loadUserDetail();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }

        }, null);
    }
}

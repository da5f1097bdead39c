/*
 * Fills seven biodata inputs from the JSON string in the "data" extra, whose inner "data" object
 * holds the fields, and posts all seven back to updateBiodata when save is tapped. A 200 reply
 * sends BROADCAST_BIODATA through LocalBroadcastManager carrying the exact values posted, so
 * listeners can update without refetching. Every reply shows the server's msg, and the screen
 * stays open. The address part is a separate AddressFragment placed in addressContainer.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.address.AddressFragment;
import app.api.LocalStore;
import app.dialog.LoadingDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account edit: the biodata form, prefilled from the "data" extra (the profile reply), saved to the
 * server and then announced with BROADCAST_BIODATA; below it, the address form (AddressFragment).
 */
public class AccountEdit extends AppCompatActivity {
    public Context context = this;
    public LocalStore api;
    public Toolbar toolbar;
    public EditText nameInput, phoneInput, jobInput, educationInput, genderInput, birthDateInput, dateInput;
    public Button saveButton;
    /**
     * One dialog, built in onCreate and reused; saveBiodata shows it and passes it to postBody
     * with the request.
     */
    public AlertDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit);

        api = LocalStore.getInstance(context);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.account_edit));

        nameInput = findViewById(R.id.editName);
        phoneInput = findViewById(R.id.editPhone);
        jobInput = findViewById(R.id.editJob);
        educationInput = findViewById(R.id.editEducation);
        genderInput = findViewById(R.id.editGender);
        birthDateInput = findViewById(R.id.editBirthDate);
        dateInput = findViewById(R.id.editDate);
        saveButton = findViewById(R.id.btnSaveBiodata);

        loadingDialog = new LoadingDialog(context).create();

        try {
            // Keys are read in order and a missing one throws, so the inputs after it stay empty
            // while earlier ones keep their values; a malformed "data" string skips them all.
            JSONObject dataObject = new JSONObject(getIntent().getStringExtra("data")).getJSONObject("data");
            nameInput.setText(dataObject.getString("nama"));
            phoneInput.setText(dataObject.getString("no_telepon"));
            jobInput.setText(dataObject.getString("pekerjaan"));
            educationInput.setText(dataObject.getString("pendidikan"));
            genderInput.setText(dataObject.getString("gender"));
            birthDateInput.setText(dataObject.getString("tgl_lahir"));
            dateInput.setText(dataObject.getString("tgl"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBiodata();
            }
        });

        // Only on a fresh start: after recreation the fragment manager restores AddressFragment
        // with its state, which another replace would throw away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.addressContainer, new AddressFragment())
                    .commit();
        }
    }

    public final void saveBiodata() {
        // Read once into finals so the broadcast after the reply carries exactly what was posted,
        // even if the inputs change while the request runs.
        final String nama = nameInput.getText().toString();
        final String noTelepon = phoneInput.getText().toString();
        final String pekerjaan = jobInput.getText().toString();
        final String pendidikan = educationInput.getText().toString();
        final String gender = genderInput.getText().toString();
        final String tglLahir = birthDateInput.getText().toString();
        final String tgl = dateInput.getText().toString();

        // The form keys are the same names the prefill reads from the profile JSON.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("nama", nama);
        builder.add("no_telepon", noTelepon);
        builder.add("pekerjaan", pekerjaan);
        builder.add("pendidikan", pendidikan);
        builder.add("gender", gender);
        builder.add("tgl_lahir", tglLahir);
        builder.add("tgl", tgl);
        FormBody body = builder.build();

        loadingDialog.show();
        api.postBody("https://library.example/api/wl/updateBiodata", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    // Non-200 replies send no broadcast, so listeners keep their old values; msg
                    // is shown either way.
                    if (result.getInt("code") == 200) {
                        // ProfileFragment writes these into the profile data it hands to this
                        // screen next time.
                        Intent intent = new Intent("BROADCAST_BIODATA");
                        intent.putExtra("nama", nama);
                        intent.putExtra("no_telepon", noTelepon);
                        intent.putExtra("pekerjaan", pekerjaan);
                        intent.putExtra("pendidikan", pendidikan);
                        intent.putExtra("gender", gender);
                        intent.putExtra("tgl_lahir", tglLahir);
                        intent.putExtra("tgl", tgl);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }
                    Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, loadingDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow closes the screen, and unsaved edits are dropped without a
        // prompt.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

/*
 * Reads the field key and its JSON description from the fragment arguments, uses them to fill a
 * title and an input, and posts the edited value to updateProfileField on save. Only a code 200
 * reply both sets the store's profile-complete flag and closes the dialog; cancel closes it with
 * no request.
 */
package app.shared.core;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the one profile field the server reported missing: argument "field" is its key and
 * argument "data" the checkProfile description of it ("label", current "value"). Saving it marks
 * the profile complete.
 */
public class ProfileFormDialog extends DialogFragment {

    public Context context;
    public LocalStore api;

    /**
     * The server-side key, sent back unchanged as the "field" form value.
     */
    public String field;
    public TextView titleView;
    public EditText valueInput;
    public Button saveButton, cancelButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken once here and reused for the toast in the save callback.
        context = getContext();
        api = LocalStore.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_form_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById(R.id.titleLabel);
        valueInput = view.findViewById(R.id.fieldInput);
        saveButton = view.findViewById(R.id.btnOK);
        cancelButton = view.findViewById(R.id.btnCancel);

        // getArguments() must be set before the dialog is shown, since it is dereferenced here
        // with no null check.
        field = getArguments().getString("field");
        try {
            // If "data" does not parse or lacks "label", the title and input keep their layout
            // defaults; if only "value" is missing, just the title is set. Saving still works in
            // either case.
            JSONObject data = new JSONObject(getArguments().getString("data"));
            titleView.setText(getString(R.string.complete_profile_field, data.getString("label")));
            valueInput.setText(data.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveField();
            }
        });
    }

    /**
     * Sends the field to the server; on 200 the profile is marked complete and the dialog closes,
     * otherwise the server's message is shown and the form stays open.
     */
    public void saveField() {
        // Disabled until a reply arrives, so a second tap cannot send the field again while the
        // first request is pending.
        saveButton.setEnabled(false);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("field", field);
        builder.add("value", valueInput.getText().toString());
        FormBody body = builder.build();
        api.postBody("https://books.example/api/wl/updateProfileField", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject data) {
                // Re-enabled before the code is checked, so a rejected value can be corrected and
                // sent again from the still-open form.
                saveButton.setEnabled(true);
                try {
                    Toast.makeText(context, data.getString("msg"), Toast.LENGTH_SHORT).show();
                    if (data.getInt("code") == 200) {
                        // The flag is set before dismiss(), so it is already true when the dialog
                        // closes.
                        api.setProfileComplete(true);
                        dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}

/*
 * Checks the title and author on each send tap, then posts them with the optional note to
 * usulanKonten while the loading dialog is shown. Code 200 shows the server's msg and closes the
 * screen. Code 401 shows the app's network error text instead, and any other code shows msg and
 * keeps the form for another try. Auth failures reported through onAuthError go to
 * broadcastLogout.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import app.api.LocalStore;
import app.dialog.LoadingDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the library for a book it lacks: title, author and a note go to the server, whose message
 * is shown.
 */
public class ContentRequest extends AppCompatActivity {
    public Context context = this;
    public LocalStore api;
    public EditText titleInput, authorInput, noteInput;
    public Button sendButton;
    public AlertDialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_request);

        api = LocalStore.getInstance(context);
        loadingDialog = new LoadingDialog(context).create();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.label_request));

        titleInput = findViewById(R.id.inputTitle);
        authorInput = findViewById(R.id.inputAuthor);
        noteInput = findViewById(R.id.inputNote);
        sendButton = findViewById(R.id.btnSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new validator is built on each tap, so rules are never added twice to the same
                // one.
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                // The pattern needs at least one non-whitespace character, so an empty or blank
                // title or author fails while any text with a visible character passes; the note
                // has no rule and may be empty.
                validation.addValidation(titleInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_request_title));
                validation.addValidation(authorInput, "(?m)^\\s*\\S+[\\s\\S]*$", getString(R.string.validate_request_author));

                if (validation.validate()) {
                    sendRequest();
                }
            }
        });
    }

    public final void sendRequest() {
        FormBody.Builder builder = new FormBody.Builder();
        // Values are sent as typed, including any leading or trailing spaces that passed the
        // check.
        builder.add("judul", titleInput.getText().toString());
        builder.add("penulis", authorInput.getText().toString());
        builder.add("catatan", noteInput.getText().toString());

        // The dialog is shown before posting and passed to postBody along with the callback.
        loadingDialog.show();
        api.postBody("https://library.example/api/wl/usulanKonten", builder.build(), new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                        // Closing only after success keeps the inputs in place for a retry when
                        // the server rejects the request.
                        finish();
                    } else if (result.getInt("code") == 401) {
                        Toast.makeText(context, getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, loadingDialog);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow finishes the activity, though every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

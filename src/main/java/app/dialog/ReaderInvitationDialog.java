/*
 * Collects a free-text invitation message in a dialog that cannot be cancelled. Sending is blocked
 * until the text passes a non-blank check. create() makes the window transparent and wires both
 * buttons: Cancel dismisses, and Send validates the field before handing the text to an
 * OnInviteListener. The stored context is used to read the validation message string.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;

import id.weldelin.kbk26685c8.R;

public class ReaderInvitationDialog extends AlertDialog.Builder {
    public interface OnInviteListener {
        void onSend(String message);
    }

    public Context context;
    public AlertDialog dialog;
    public Button cancelButton, sendButton;
    public View view;
    public EditText inputField;
    public OnInviteListener listener;

    public ReaderInvitationDialog(@NonNull Context context, OnInviteListener listener) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.reader_invitation_dialog, null);

        setView(view);

        setCancelable(false);

        inputField = view.findViewById(R.id.message);
        cancelButton = view.findViewById(R.id.btnCancel);
        sendButton = view.findViewById(R.id.btnSend);

        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new validator is built on each press, so rules never build up on the field
                // across repeated taps.
                AwesomeValidation validation = new AwesomeValidation(ValidationStyle.BASIC);
                // The field must contain at least one non-whitespace character. Empty or
                // whitespace-only text such as "   " fails, while " hi" passes. The string
                // resource supplies the error message.
                validation.addValidation(inputField, "(?m)^\\s*\\S+[\\s\\S]*$", context.getString(R.string.validate_invitation_message));
                // The dialog stays open on invalid input. On valid input the raw text, including
                // any surrounding whitespace, goes to onSend before the dialog is dismissed.
                if(validation.validate()){
                    listener.onSend(inputField.getText().toString());
                    dialog.dismiss();
                }
            }
        });

        return dialog;
    }
}

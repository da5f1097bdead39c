/*
 * Provides one dialog builder that runs in one of two modes. In form mode it inflates a fixed
 * layout with a title, a message and buttons. In list mode it shows a list of labels, and tapping
 * a row writes that label into a target EditText and can report it to an OnChoiceListener. The
 * constructor picks the mode and sets adapterMode. create() then reads adapterMode and stores the
 * built dialog in the dialog field. The cancel button and the list rows dismiss through that
 * field, so create() must run before either handler fires.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoiceDialog extends AlertDialog.Builder {
    /**
     * Assigned only in create(); AlertDialog.Builder.show() also goes through create(), so calling
     * either one is enough.
     */
    public AlertDialog dialog;
    public Button okButton, cancelButton;
    public TextView titleView, messageView;
    /**
     * Filled only by the map-list constructor, with each entry's "id" value in the same order as
     * the labels. One row position therefore indexes both lists; for example, position 2 pairs the
     * third id with the third label.
     */
    public ArrayList<String> items = new ArrayList<>();
    /**
     * Set to true by both list constructors; create() then leaves the window's default background
     * in place.
     */
    public boolean adapterMode = false;

    /**
     * This is the only constructor that assigns okButton, cancelButton, titleView and messageView.
     * setMessage, setTitle and setTitleColor write to those fields, so they work only on dialogs
     * built here.
     */
    public ChoiceDialog(@NonNull Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_alert_dialog, null);

        setCancelable(false);

        setView(view);

        okButton = view.findViewById(R.id.btnOK);
        cancelButton = view.findViewById(R.id.btnCancel);
        titleView = view.findViewById(R.id.titleLabel);
        messageView = view.findViewById(R.id.message);
    }

    /**
     * This is an overload that takes a String, not an override of the builder's CharSequence
     * version. A String argument resolves here and writes straight into the inflated view.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();

        if (!adapterMode) {
            // Transparent window so the custom layout's own background shows
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The null check is needed because only the first constructor looks up cancelButton.
        // okButton gets no handler here.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        return dialog;
    }

    public interface OnChoiceListener {
        void onChoice(String idBook, String title);
    }

    /**
     * No views are looked up here, so the public view fields stay null and create() skips the
     * cancel wiring.
     */
    public ChoiceDialog(@NonNull Context context, int layoutId) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutId, null);

        setCancelable(true);
        setView(view);
    }

    public ChoiceDialog(@NonNull Context context, int layoutId, String message) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutId, null);

        // The message is applied only if the given layout contains a dialogText view; otherwise it
        // is ignored.
        TextView dialogText = view.findViewById(R.id.dialogText);
        if (dialogText != null)
            dialogText.setText(message);

        setCancelable(true);

        setView(view);
    }

    public ChoiceDialog(@NonNull Context context, ArrayList<HashMap<String,String>> data, EditText targetInput, OnChoiceListener listener) {
        super(context);

        // Cleared first so the ids line up index for index with nameList built below.
        items.clear();

        ArrayList<String> nameList = new ArrayList<>();
        // Example: with data [{id:"7", nama:"Math"}, {id:"9", nama:"Art"}], nameList becomes
        // ["Math","Art"] and items becomes ["7","9"].
        for (int i = 0; i < data.size(); i++) {
            HashMap<String,String> item = data.get(i);
            nameList.add(item.get("nama"));
            items.add(item.get("id"));
        }

        ChoiceDialog.ChoiceAdapter adapter = new ChoiceDialog.ChoiceAdapter(context, nameList, targetInput, listener);
        // The builder's item callback does nothing. Selection is handled by the click listener
        // that getView installs on each row.
        setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        adapterMode = true;
    }

    public ChoiceDialog(@NonNull Context context, ArrayList<String> data, EditText targetInput) {
        super(context);

        ChoiceDialog.ChoiceAdapter adapter = new ChoiceDialog.ChoiceAdapter(context, data, targetInput);
        setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        adapterMode = true;
    }

    /**
     * Its items field shadows the outer one and holds the displayed labels, while
     * ChoiceDialog.this.items holds the ids. The adapter built without a listener never calls
     * onChoice.
     */
    public class ChoiceAdapter extends ArrayAdapter<String> {
        public ArrayList<String> items;
        public EditText input;
        public Context context;
        public OnChoiceListener listener;

        public ChoiceAdapter(@NonNull Context context, ArrayList<String> items, EditText input) {
            super(context, 0, items);
            this.items = items;
            this.context = context;
            this.input = input;
        }

        public ChoiceAdapter(@NonNull Context context, ArrayList<String> items, EditText input, OnChoiceListener listener) {
            super(context, 0, items);
            this.items = items;
            this.context = context;
            this.input = input;
            this.listener = listener;
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the list offers one and inflates choices_item only when
            // it does not.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.choices_item, parent, false);
            }

            TextView choiceText = convertView.findViewById(R.id.choice);

            RelativeLayout itemView = convertView.findViewById(R.id.itemView);
            // The listener is reattached on every bind so that a recycled row reports its current
            // position, not the one it was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This dismisses through the outer dialog field, so the adapter depends on
                    // create() having run.
                    dialog.dismiss();
                    // The target field receives the label. With the example above, tapping row 1
                    // sets "Art" and passes "9" and "Art" to the listener.
                    input.setText(items.get(position));

                    if (listener != null) {
                        // pass the selected item's id and label
                        listener.onChoice(ChoiceDialog.this.items.get(position), ChoiceAdapter.this.items.get(position));
                    }
                }
            });

            choiceText.setText(items.get(position));

            return convertView;
        }
    }
}

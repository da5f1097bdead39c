/*
 * Shows four annotation-tool choices in a dialog with a transparent background, reports the tapped
 * one to ColorSettingListener by its view id, then closes. Listeners are attached only in
 * create(), so only a dialog obtained from create() responds to taps.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

public class ColorSettingDialog extends AlertDialog.Builder {
    public interface ColorSettingListener {
        /**
         * buttonId is the clicked view's id: R.id.settingsHighlight, settingsUnderline,
         * settingsStrike or settingsInk. Implementers compare against those ids.
         */
        void onSettingClick(int buttonId);
    }

    public View dialogView;
    public AlertDialog dialog;
    public ColorSettingListener listener;
    public TextView highlightButton;
    public TextView underlineButton;
    public TextView strikeButton;
    public TextView inkButton;
    public Context context;

    public ColorSettingDialog(@NonNull Context context, ColorSettingListener listener) {
        super(context);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.annotation_color_setting_dialog, null);
        this.setView(this.dialogView);

        this.highlightButton = this.dialogView.findViewById(R.id.settingsHighlight);
        this.underlineButton = this.dialogView.findViewById(R.id.settingsUnderline);
        this.strikeButton = this.dialogView.findViewById(R.id.settingsStrike);
        this.inkButton = this.dialogView.findViewById(R.id.settingsInk);

        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        // Kept in a field so the shared handler can dismiss it.
        this.dialog = super.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // One handler serves all four buttons, so adding a choice only needs another
        // setOnClickListener with it.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No mapping happens here; the raw view id is passed straight on.
                listener.onSettingClick(v.getId());
                dialog.dismiss();
            }
        };

        this.highlightButton.setOnClickListener(onClickListener);
        this.strikeButton.setOnClickListener(onClickListener);
        this.underlineButton.setOnClickListener(onClickListener);
        this.inkButton.setOnClickListener(onClickListener);

        return dialog;
    }

}

/*
 * Shows a dialog with a barcode scanner view limited to QR codes. The constructor configures the
 * view from the integrator's scan intent. Each time the dialog is shown, create()'s show handler
 * arms a single decode and starts the camera, and every dismissal pauses the camera.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import id.weldelin.kbk26685c8.R;

/**
 * Dialog holding a QR scanner view set up from the integrator's scan intent; the camera runs while
 * the dialog shows, and the first decoded text goes to the listener and closes the dialog.
 */
public class QrScannerDialog extends AlertDialog.Builder {
    public interface ResultListener {
        void onResult(String text);
    }

    public AlertDialog dialog;
    public View view;
    public DecoratedBarcodeView barcodeView;
    public ResultListener listener;

    public QrScannerDialog(@NonNull Context context, Intent intent, IntentIntegrator integrator, ResultListener listener) {
        super(context);
        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.qr_scanner_dialog, null);

        setView(view);

        barcodeView = view.findViewById(R.id.barcodeScanner);
        // The format has to be set before createScanIntent, since the view takes its settings from
        // that intent.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        barcodeView.initializeFromIntent(integrator.createScanIntent());
        barcodeView.setStatusText(context.getString(R.string.scan_partner_hint));
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // decodeSingle handles one result and then stops decoding, so the listener is
                // called at most once per showing.
                barcodeView.decodeSingle(new BarcodeCallback() {
                    @Override
                    public void barcodeResult(BarcodeResult result) {
                        dialog.dismiss();
                        listener.onResult(result.getText());
                    }
                });
                // The camera starts only after the decode callback is in place.
                barcodeView.resume();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // This also runs on the result path, since that path dismisses the dialog, so the
                // camera is paused however the dialog closes.
                barcodeView.pause();
            }
        });

        return dialog;
    }
}

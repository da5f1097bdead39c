/*
 * Renders a text string as a QR code bitmap and shows it in a dialog that cannot be cancelled and
 * has a close button. showQr can be called before or after create(), since it sets the image view
 * directly. generateQr uses ZXing to encode the text into a bit matrix and then copies that matrix
 * into a bitmap.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import id.weldelin.kbk26685c8.R;

public class QrCodeDialog extends AlertDialog.Builder {
    public AlertDialog dialog;
    public View view;
    public ImageButton closeButton;
    public ImageView qrImageView;

    public QrCodeDialog(@NonNull Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.qr_code_dialog, null);

        setView(view);

        setCancelable(false);

        qrImageView = view.findViewById(R.id.qrImage);
        closeButton = view.findViewById(R.id.btnClose);
    }

    /**
     * The size is fixed at 250 by 250. On a WriterException the stack trace is printed and the
     * image view keeps its previous content.
     */
    public void showQr(String text) {
        try {
            Bitmap qrCode = generateQr(text, 250, 250);
            qrImageView.setImageBitmap(qrCode);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * ZXing's encode takes the requested width and height, and the returned matrix's own size sets
     * the bitmap dimensions.
     */
    public final Bitmap generateQr(String text, int width, int height) throws WriterException, NullPointerException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, width, height, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();

        // The pixels are stored row-major: entry (x, y) is at y*w + x. For example, with w = 250
        // the module at x = 3, y = 2 lands at index 503. Set modules become black and unset ones
        // white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // Every pixel is opaque black or opaque white, so the ARGB_4444 format shows these colours
        // without loss.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, width, 0, 0, w, h);
        return bitmap;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        dialog = super.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The close button is the only way to dismiss, since the dialog cannot be cancelled.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}

/*
 * Shows a menu of citation styles for one work and, once the user picks one, shows that citation
 * and lets it be copied to the clipboard. The constructor takes six citation strings keyed mla,
 * apa, chg, hrv, trb and iee, and hides the entry of any style whose value is "N/A". create()
 * attaches one shared click handler to all six entries. A click fills in the style name and
 * citation text, rebinds the copy button through setCopyText, and swaps the style list for the
 * citation panel. Copying puts the text on the clipboard, shows a toast and closes the dialog.
 */
package app.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import id.weldelin.kbk26685c8.R;

import java.util.HashMap;

public class CitationDialog extends AlertDialog.Builder {
    public View dialogView;
    public AlertDialog dialog;
    public Context context;
    public TextView mlaText;
    public TextView apaText;
    public TextView chicagoText;
    public TextView harvardText;
    public TextView turabianText;
    public TextView ieeeText;
    public ImageButton copyButton;
    public TextView styleName;
    public LinearLayout citationContainer;
    public LinearLayout buttonContainer;
    public TextView citationText;

    /**
     * Raw citation strings as received, kept after construction for display and copying.
     */
    public String mlaCitation;
    public String apaCitation;
    public String chicagoCitation;
    public String harvardCitation;
    public String turabianCitation;
    public String ieeeCitation;

    /**
     * All six keys must be present: a missing key gives null, and the equals check below then
     * throws NullPointerException.
     */
    public CitationDialog(@NonNull Context context, HashMap<String, String> citations) {
        super(context);

        this.context = context;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        this.dialogView = layoutInflater.inflate(R.layout.citation_dialog, null);
        this.setView(this.dialogView);

        this.mlaText = this.dialogView.findViewById(R.id.citeMLA);
        this.apaText = this.dialogView.findViewById(R.id.citeAPA);
        this.chicagoText = this.dialogView.findViewById(R.id.citeCHG);
        this.harvardText = this.dialogView.findViewById(R.id.citeHRV);
        this.turabianText = this.dialogView.findViewById(R.id.citeTRB);
        this.ieeeText = this.dialogView.findViewById(R.id.citeIEE);
        this.copyButton = this.dialogView.findViewById(R.id.btnCopy);
        this.styleName = this.dialogView.findViewById(R.id.styleName);
        this.citationContainer = this.dialogView.findViewById(R.id.citationContainer);
        this.buttonContainer = this.dialogView.findViewById(R.id.buttonContainer);
        this.citationText = this.dialogView.findViewById(R.id.citationText);

        this.mlaCitation = citations.get("mla");
        // The comparison is exact and case-sensitive, so "n/a" or an empty string still leaves the
        // entry visible.
        if (this.mlaCitation.equals("N/A")) {
            this.mlaText.setVisibility(View.GONE);
        }

        this.apaCitation = citations.get("apa");
        if (this.apaCitation.equals("N/A")) {
            this.apaText.setVisibility(View.GONE);
        }

        this.chicagoCitation = citations.get("chg");
        if (this.chicagoCitation.equals("N/A")) {
            this.chicagoText.setVisibility(View.GONE);
        }

        this.harvardCitation = citations.get("hrv");
        if (this.harvardCitation.equals("N/A")) {
            this.harvardText.setVisibility(View.GONE);
        }

        this.turabianCitation = citations.get("trb");
        if (this.turabianCitation.equals("N/A")) {
            this.turabianText.setVisibility(View.GONE);
        }

        this.ieeeCitation = citations.get("iee");
        if (this.ieeeCitation.equals("N/A")) {
            this.ieeeText.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public AlertDialog create() {
        this.dialog = super.create();

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // One listener serves all six entries and picks the style by the id of the clicked view.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.citeAPA:
                        styleName.setText(context.getString(R.string.citation_apa));
                        // Citations are stored as HTML; fromHtml renders markup such as italics
                        // for display.
                        citationText.setText(Html.fromHtml(apaCitation));
                        // Rebound on each pick, so the copy button always copies the style chosen
                        // last. Before any pick, this class sets no listener on it.
                        setCopyText(apaCitation);
                        break;
                    case R.id.citeMLA:
                        styleName.setText(context.getString(R.string.citation_mla));
                        citationText.setText(Html.fromHtml(mlaCitation));
                        setCopyText(mlaCitation);
                        break;
                    case R.id.citeCHG:
                        styleName.setText(context.getString(R.string.citation_chg));
                        citationText.setText(Html.fromHtml(chicagoCitation));
                        setCopyText(chicagoCitation);
                        break;
                    case R.id.citeHRV:
                        styleName.setText(context.getString(R.string.citation_hrv));
                        citationText.setText(Html.fromHtml(harvardCitation));
                        setCopyText(harvardCitation);
                        break;
                    case R.id.citeIEE:
                        styleName.setText(context.getString(R.string.citation_iee));
                        citationText.setText(Html.fromHtml(ieeeCitation));
                        setCopyText(ieeeCitation);
                        break;
                    case R.id.citeTRB:
                        styleName.setText(context.getString(R.string.citation_trb));
                        citationText.setText(Html.fromHtml(turabianCitation));
                        setCopyText(turabianCitation);
                        break;
                }

                // Hiding the style list and showing the citation panel moves the dialog to its
                // second screen; nothing here moves it back.
                buttonContainer.setVisibility(View.GONE);
                citationContainer.setVisibility(View.VISIBLE);
            }
        };

        this.mlaText.setOnClickListener(onClickListener);
        this.apaText.setOnClickListener(onClickListener);
        this.chicagoText.setOnClickListener(onClickListener);
        this.harvardText.setOnClickListener(onClickListener);
        this.turabianText.setOnClickListener(onClickListener);
        this.ieeeText.setOnClickListener(onClickListener);

        return this.dialog;
    }

    public final void setCopyText(final String text) {
        this.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The stored string is copied raw, so any HTML tags in it reach the clipboard as
                // plain text.
                ClipData clip = ClipData.newPlainText("Bookshelf", text);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(context, context.getString(R.string.citation_copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
    }
}

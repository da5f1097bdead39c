/*
 * Shows one content item's details and lets the user borrow, read, share or favorite it. onCreate
 * takes the content id from a deep link's id query parameter or from the id extra, builds the
 * views, and posts the id to the detail endpoint; DetailCallback then fills the screen, the
 * related list and the donor data, and wires the borrow and read buttons back into borrowBook and
 * checkProfileThenRead. The detail load, borrow and share branch on the response code: 200 for
 * success, 401 for a retry overlay, any other code for a message dialog. The listener classes read
 * this activity's public fields, so those fields are state shared across the package.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.RequestCreator;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.ms.square.android.expandabletextview.ExpandableTextView;
import com.squareup.picasso.Picasso;

import app.shared.core.ProfileFormDialog;
import app.adapter.ContentHomeAdapter;
import app.adapter.DonationUserAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.ImageTransform;
import app.api.LocalStore;
import app.dialog.ChoiceDialog;
import app.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetail extends AppCompatActivity {

    public Toolbar toolbar;
    public Context context;
    /**
     * Set in onCreate; every request and every logout broadcast on this screen goes through it.
     */
    public LocalStore api;

    /**
     * Sent as id_konten in the detail, borrow, read and favorite bodies, while share wraps it in a
     * params value; it stays null when neither the deep link nor the extra carries an id.
     */
    public String contentId;
    public CoordinatorLayout container;
    /**
     * Both overlays are inflated detached in initViews and are added to and removed from container
     * to show a loading or retry state.
     */
    public View loadingView;
    public View errorView;
    public CoordinatorLayout.LayoutParams overlayLayoutParams;
    /**
     * One-button dialog whose OK only dismisses it; a failed detail load and a failed share reuse
     * it, overwriting its title and message each time.
     */
    public ChoiceDialog messageDialog;
    /**
     * Created last in onCreate; only shareLink uses it, showing it while the link request runs.
     */
    public LoadingDialog loadingDialog;

    public TextView bookTitleView;
    public TextView bookAuthorView;
    public TextView publisherView;
    public TextView yearView;
    public TextView stockView;
    public ImageView coverView;
    public TextView sectionNameView;
    public ExpandableTextView synopsisView;

    public ImageButton moreButton;
    public RecyclerView relatedList;

    public Button readButton;
    public Button borrowButton;

    /**
     * Set each time the options menu is built, so it refers to the current menu's item.
     */
    public MenuItem favoriteItem;
    public CollapsingToolbarLayout collapsingToolbar;
    /**
     * Starts false, is set from the detail response in showDetail, and is flipped locally by
     * toggleFavorite.
     */
    public boolean isFavorite = false;

    /**
     * Filled by DetailCallback only when the response lists at least one donor; while hasDonors is
     * true, the read button opens the donor dialog first.
     */
    public DonationUserAdapter donorAdapter;
    public ArrayList<HashMap<String, String>> donors = new ArrayList<>();
    public boolean hasDonors = false;

    /**
     * The constructor runs before onCreate, so context is this activity instance for all
     * later calls.
     */
    public ContentDetail() {
        context = ContentDetail.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail);
        // api must be set before loadDetail, which posts through it.
        api = LocalStore.getInstance(context);
        // A deep link takes priority over the extra, so a link without an id parameter leaves
        // contentId null even if an extra is present.
        Uri deepLink  = getIntent().getData();
        if (deepLink != null) {
            contentId  = deepLink.getQueryParameter("id");
        }
        else {
            contentId = getIntent().getStringExtra("id");
        }
        // initViews must run first, because loadDetail adds loadingView into container and
        // initViews creates both.
        initViews();
        loadDetail();
        loadingDialog = new LoadingDialog(context);
    }

    /**
     * Runs when the menu is first built and again after each invalidateOptionsMenu, which
     * showDetail and the favorite response trigger, so the heart icon always follows isFavorite.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_content_detail, menu);
        favoriteItem = menu.findItem(R.id.nav_favorite);
        if (favoriteItem != null) {
            if (isFavorite) {
                favoriteItem.setIcon(R.drawable.ic_favorite_red);
            }
            else {
                favoriteItem.setIcon(R.drawable.ic_favorite_white);
            }
        }
        return true;
    }

    /**
     * Every item is reported as handled by returning true, including ids not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in initViews closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.nav_share) {
            shareLink();
        }
        else if (item.getItemId() == R.id.nav_favorite) {
            toggleFavorite();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * onCreate calls this right after setContentView, which every findViewById here depends on;
     * the overlays and messageDialog are built here too, so later requests can show them.
     */
    public final void initViews() {
        bookTitleView  = findViewById(R.id.bookTitle);
        coverView      = findViewById(R.id.bookCover);
        bookAuthorView = findViewById(R.id.bookAuthor);
        publisherView  = findViewById(R.id.publisher);
        yearView       = findViewById(R.id.year);
        stockView      = findViewById(R.id.bookStock);
        readButton     = findViewById(R.id.btnRead);
        borrowButton   = findViewById(R.id.btnBorrow);
        synopsisView   = findViewById(R.id.expandableText);
        toolbar        = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The plain title is blanked; the book title appears through collapsingToolbar instead,
        // which showDetail sets.
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        container      = findViewById(R.id.container);
        loadingView    = View.inflate(context, R.layout.loading_layout, null);
        errorView      = View.inflate(context, R.layout.connection_error_layout, null);
        messageDialog  = new ChoiceDialog(context);
        messageDialog.cancelButton.setVisibility(View.GONE);
        messageDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageDialog.dialog.dismiss();
            }
        });
        // Both overlays use the same parameters and fill the whole container.
        overlayLayoutParams = new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.MATCH_PARENT);
        loadingView.setLayoutParams(overlayLayoutParams);
        errorView.setLayoutParams(overlayLayoutParams);
        sectionNameView = findViewById(R.id.sectionName);
        moreButton      = findViewById(R.id.btnMore);
        // The shared section header is reused for related books, with its more button hidden and
        // its text set to the related-books string.
        moreButton.setVisibility(View.GONE);
        sectionNameView.setText(getString(R.string.related_books));
        relatedList     = findViewById(R.id.recyclerView);
        collapsingToolbar = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbar.setCollapsedTitleTextColor(ContextCompat.getColor(this, R.color.colorCloud));
        // A transparent expanded title keeps the title hidden while the bar is open; it only
        // shows, in colorCloud, once the bar collapses.
        collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Posts the borrow request behind the loading overlay. On code 200 it sends the
     * BROADCAST_SHELF local broadcast, hands the response to api.insertBook and shows a success
     * dialog; on 401 it shows the retry overlay; any other code shows the server's msg in a
     * one-button dialog.
     */
    public final void borrowBook() {
        container.addView(loadingView);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);
        FormBody body = builder.build();
        api.postBody("https://books.example/api/wl/requestPinjam", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }
            @Override
            public void onCompleted(JSONObject data) {
                // The overlay comes off before the code is read, so every completed response
                // removes it, including one that later fails to parse.
                container.removeView(loadingView);
                try {
                    int code = data.getInt("code");
                    if (code == 200) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BROADCAST_SHELF"));
                        // put changes the same response object, so insertBook receives the server
                        // fields plus id_content.
                        data.put("id_content", contentId);
                        api.insertBook(data);
                        ChoiceDialog notif = new ChoiceDialog(context, R.layout.success_dialog, getString(R.string.successfully_borrow));
                        notif.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                                finish();
                            }
                        });
                        notif.create().show();
                    }
                    else if (code == 401) {
                        container.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        // setOnClickListener replaces any earlier listener on the shared retry
                        // button, so a retry repeats whichever action last showed the overlay.
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.removeView(errorView);
                                borrowBook();
                            }
                        });
                    }
                    else {
                        final ChoiceDialog errorDialog = new ChoiceDialog(context);
                        errorDialog.setTitle(getString(R.string.attention));
                        errorDialog.setMessage(data.getString("msg"));
                        errorDialog.cancelButton.setVisibility(View.GONE);
                        errorDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog.dialog.dismiss();
                            }
                        });
                        errorDialog.create().show();
                    }
                }
                catch (JSONException e) {
                    // A malformed response is only logged; no dialog is shown.
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * A complete profile goes straight to startReading. readData is the detail JSON string
     * captured in DetailCallback and is passed on unchanged.
     */
    public final void checkProfileThenRead(final String readData) {
        if (!api.isProfileComplete()) {
            // The dialog is built up front but shown only when the check returns code 200.
            final ProfileFormDialog profileDialog = new ProfileFormDialog();
            // The checkProfile request is sent only when api.randomBoolean() returns true; on
            // false, reading starts with no check.
            if (api.randomBoolean()) {
                api.postForm("https://books.example/api/wl/checkProfile", new LocalStore.ApiCallback() {
                    @Override
                    public void onAuthError(JSONObject json) {
                        api.broadcastLogout();
                    }
                    @Override
                    public void onCompleted(JSONObject data) {
                        // ReadClickListener disabled the read button on tap; it is enabled again
                        // here whichever branch follows, so the user can tap read again after the
                        // profile form.
                        readButton.setEnabled(true);
                        try {
                            // The profile form is shown only on code 200. Any other code means
                            // there is nothing to ask, so reading starts.
                            if (data.getInt("code") == 200) {
                                Bundle bundle = new Bundle();
                                bundle.putString("field", data.getString("key"));
                                bundle.putString("data", data.getJSONObject("data").toString());
                                profileDialog.setArguments(bundle);
                                profileDialog.show(getSupportFragmentManager(), profileDialog.getTag());
                            }
                            else {
                                startReading(readData);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
            }
            else {
                startReading(readData);
            }
        }
        else {
            startReading(readData);
        }
    }

    /**
     * Fills the header from the content object; a missing field throws JSONException to
     * DetailCallback, which skips the steps that follow the call.
     */
    public final void showDetail(JSONObject data) throws JSONException {
        bookTitleView.setText(data.getString("judul"));
        bookAuthorView.setText(data.getString("penulis"));
        publisherView.setText(data.getString("penerbit"));
        yearView.setText(data.getString("tahun_terbit"));
        // Shows the available label, then stok over qty; for example, stok 3 and qty 5 give the
        // label followed by "3 / 5".
        stockView.setText(getString(R.string.available) + " " + data.getString("stok") + " / " + data.getString("qty"));
        // The synopsis is HTML and is shown as styled text.
        synopsisView.setText(Html.fromHtml(data.getString("sinopsis")));
        // Picasso fits the cover to coverView, center-crops it, then applies ImageTransform(22, 0)
        // before displaying it.
        RequestCreator picture = Picasso.get().load(data.getString("cover_file"));
        picture.fit();
        picture.centerCrop();
        picture.transform(new ImageTransform(22, 0));
        picture.into(coverView);
        collapsingToolbar.setTitle(data.getString("judul"));
        Typeface typeface = ResourcesCompat.getFont(context, R.font.font_regular);
        collapsingToolbar.setCollapsedTitleTypeface(typeface);
        // Only the exact string 1 counts as favorite; any other value, such as 0, means not
        // favorite.
        isFavorite = data.getString("favorite").equals("1");
        // Rebuilding the menu lets onCreateOptionsMenu pick the icon for the new state.
        invalidateOptionsMenu();
    }

    /**
     * Posts contentId to the detail endpoint behind the loading overlay, and DetailCallback
     * handles the result; RetryLoadListener calls this again after a 401.
     */
    public final void loadDetail() {
        container.addView(loadingView);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);
        FormBody body = builder.build();
        api.postBody("https://books.example/api/wl/detailKonten", body, new DetailCallback(this), null);
    }

    /**
     * Each call adds another LinearSpacingDecoration, so a repeat load stacks more spacing onto the
     * list.
     */
    public final void showRelatedBooks(JSONArray data) throws JSONException {
        ArrayList<HashMap<String, String>> listData = new ArrayList<>();
        api.jsonArrayToList(listData, data);
        ContentHomeAdapter contentAdapter = new ContentHomeAdapter(listData, context);
        LinearLayoutManager layout = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        relatedList.setLayoutManager(layout);
        relatedList.setAdapter(contentAdapter);
        relatedList.addItemDecoration(new LinearSpacingDecoration(16, 0));
    }

    /**
     * Asks for a share token while the loading dialog shows, passing that dialog to postBody as
     * its last argument where the other requests pass null. On 200 it opens a chooser for a
     * text/plain ACTION_SEND whose subject names the book and the app and whose text is a link
     * ending in the returned token.
     */
    public final void shareLink() {
        FormBody.Builder builder = new FormBody.Builder();
        // Unlike the other requests, the id goes inside a single params value; for example,
        // contentId 42 gives params=id_konten=42.
        builder.add("params", "id_konten=" + contentId);
        FormBody body = builder.build();
        AlertDialog openDialog = loadingDialog.create();
        openDialog.show();
        api.postBody("https://books.example/api/wl/createLink", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }
            @Override
            public void onCompleted(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    if (code == 200) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // The title comes from what bookTitleView currently shows, which
                        // showDetail set.
                        String bookTitle  = bookTitleView.getText().toString();
                        String appName    = getResources().getString(R.string.app_name);
                        String emailTitle = "Baca \"" + bookTitle + "\" secara gratis melalui aplikasi \"" + appName + "\"";
                        String link = "https://books.example/landing-page.php?t=" + data.getString("token");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.shared_using)));
                    }
                    else if (code == 401) {
                        // The error overlay is added, and its retry takes it off before sharing
                        // again.
                        container.addView(errorView);
                        Button retryButton = errorView.findViewById(R.id.btnRetry);
                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                container.removeView(errorView);
                                shareLink();
                            }
                        });
                    }
                    else {
                        // The shared messageDialog gets this response's msg, replacing any earlier
                        // title and message.
                        messageDialog.setTitle(getString(R.string.attention));
                        messageDialog.setMessage(data.getString("msg"));
                        messageDialog.create().show();
                    }
                }
                catch (Exception e) {
                    /* Just ignore */
                }
            }
        }, openDialog);
    }

    /**
     * Asks the read endpoint for access to contentId behind the loading overlay. On 200 it opens
     * Reader with the response JSON as result and readData as data, then finishes, leaving the
     * overlay in place; any other code removes the overlay and shows the server's msg.
     */
    public final void startReading(final String readData) {
        container.addView(loadingView);
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);
        FormBody body = builder.build();
        api.postBody("https://books.example/api/wl/requestBaca", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }
            @Override
            public void onCompleted(JSONObject data) {
                // The read button is enabled again before the code is checked, whatever the
                // outcome.
                readButton.setEnabled(true);
                try {
                    int code = data.getInt("code");
                    if (code == 200) {
                        Intent intent = new Intent(context, Reader.class);
                        intent.putExtra("result", data.toString());
                        intent.putExtra("data", readData);
                        startActivity(intent);
                        // Finishing removes this screen, so going back from Reader does not return
                        // here.
                        finish();
                    }
                    else {
                        container.removeView(loadingView);
                        final ChoiceDialog errorDialog = new ChoiceDialog(context);
                        errorDialog.setTitle(getString(R.string.attention));
                        errorDialog.setMessage(data.getString("msg"));
                        errorDialog.cancelButton.setVisibility(View.GONE);
                        errorDialog.okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog.dialog.dismiss();
                            }
                        });
                        errorDialog.create().show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Flips isFavorite before the request and sends the same body whichever way the flag moves.
     * onCompleted does not read the response; it only rebuilds the menu so the icon shows the new
     * local state.
     */
    public final void toggleFavorite() {
        if (isFavorite) {
            isFavorite = false;
        }
        else {
            isFavorite = true;
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", contentId);
        FormBody body = builder.build();
        api.postBody("https://books.example/api/wl/submitFavorite", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject json) {
                api.broadcastLogout();
            }
            @Override
            public void onCompleted(JSONObject data) {
                invalidateOptionsMenu();
            }
        }, null);
    }

}

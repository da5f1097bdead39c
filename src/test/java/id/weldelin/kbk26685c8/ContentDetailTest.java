/*
 * Tests the book detail screen against the stub server. They cover its fields and related list,
 * borrowing with and without stock, and reading through the donor dialog or a profile-completion
 * form. They also cover favourites, the shared link and its redirect, and the retry overlay after
 * a failed load. open builds the activity from an id extra and waits for the detail to load.
 * formOf finds a ProfileFormDialog that has a view. coinAsksTheServer installs a LocalStore whose
 * randomBoolean always returns true.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.TestBase;
import app.api.LocalStore;
import app.client.core.AppConfig;
import app.shared.core.ProfileFormDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ContentDetailTest extends TestBase {

    /** ContentDetail as the lists open it (extra "id"), once its detail has loaded. */
    private ContentDetail open(String id) throws Exception {
        ContentDetail activity = Robolectric.buildActivity(ContentDetail.class,
                new Intent(app, ContentDetail.class).putExtra("id", id)).setup().get();
        // A detached loading view alone also follows a failed load, so the filled title confirms
        // the detail arrived.
        waitFor(() -> activity.loadingView.getParent() == null && activity.bookTitleView.length() > 0);
        return activity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDetailFieldsAndRelatedBooks() throws Exception {
        signIn("andi");
        ContentDetail activity = open("1");

        assertEquals("Laskar Pelangi Kecil", activity.bookTitleView.getText().toString());
        assertEquals("Andrea Wirawan", activity.bookAuthorView.getText().toString());
        assertEquals("Pustaka Nusa", activity.publisherView.getText().toString());
        assertEquals("2015", activity.yearView.getText().toString());
        assertEquals("Tersedia 3 / 3", activity.stockView.getText().toString());
        assertEquals("Laskar Pelangi Kecil", activity.collapsingToolbar.getTitle().toString());
        // Books 3 and 5 share its category.
        assertEquals(2, activity.relatedList.getAdapter().getItemCount());
        // This test seeds no orders, unlike the read test, whose single order gives one donor row.
        assertFalse(activity.hasDonors);
    }

    @Test
    public void borrowLowersStockOrShowsTheNoStockMessage() throws Exception {
        LocalStore store = signIn("andi");
        // An array so the anonymous receiver can set the flag. The receiver is registered before
        // the screen opens, so the broadcast cannot be missed.
        boolean[] shelf = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shelf[0] = true;
            }
        }, new android.content.IntentFilter("BROADCAST_SHELF"));
        ContentDetail activity = open("1");
        activity.borrowButton.performClick();
        waitFor(() -> shelf[0] && ShadowDialog.getLatestDialog() != null);

        // Book 1 starts with 3 in stock, so one loan leaves 2.
        assertEquals(2, server.db.books.get("1").getInt("stok"));
        String loanId = server.db.loan("1", "1").getString("id_pinjam");
        // The local books row for content 1 must hold the server's loan id; try-with-resources
        // closes the cursor.
        try (Cursor row = store.database.rawQuery("SELECT id_borrow FROM books WHERE id_content = ?", new String[]{"1"})) {
            assertTrue(row.moveToFirst());
            assertEquals(loanId, row.getString(0));
        }
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals("Buku berhasil dipinjam", text(success, R.id.dialogText));
        success.dismiss();
        // Dismissing the success dialog finishes the screen.
        waitFor(activity::isFinishing);

        ContentDetail empty = open("5");
        empty.borrowButton.performClick();
        // Book 5 has no stock in the seed, so any dialog other than the earlier success one is the
        // refusal, and neither the stock nor the loans change.
        waitFor(() -> ShadowDialog.getLatestDialog() != success);
        assertEquals("Stok buku \"Rahasia Hutan Hujan\" sedang habis", text(ShadowDialog.getLatestDialog(), R.id.message));
        assertEquals(0, server.db.books.get("5").getInt("stok"));
        assertNull(server.db.loan("1", "5"));
    }

    /** The coin the app flips between the profile check and reading straight away, on the check. */
    private void coinAsksTheServer() {
        // Installed as the singleton before signIn, which reaches LocalStore through getInstance.
        // TestBase clears the instance before each test, so the override lasts one test.
        LocalStore.instance = new LocalStore(app) {
            @Override
            public boolean randomBoolean() {
                return true;
            }
        };
    }

    @Test
    public void readShowsTheDonorThenACompleteProfileOpensReaderWithResultAndData() throws Exception {
        coinAsksTheServer();
        signIn("andi");   // the server finds the profile complete
        // An order from user 2 for two copies of book 1 gives the one donor row the dialog lists.
        server.db.orders.add(new JSONObject().put("id_user", "2").put("sts", "2")
                .put("items", new JSONArray().put(new JSONObject().put("id_konten", "1").put("qty", 2))));
        ContentDetail activity = open("1");
        activity.readButton.performClick();

        Dialog donors = ShadowDialog.getLatestDialog();
        assertEquals(1, ((RecyclerView) donors.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        donors.findViewById(R.id.btnOK).performClick();
        // OK on the donor dialog leads to this screen finishing and Reader being started.
        waitFor(activity::isFinishing);

        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
        JSONObject result = new JSONObject(reader.getStringExtra("result"));
        JSONObject data = new JSONObject(reader.getStringExtra("data"));
        // The result's id_baca must be the read record the server just created, the first in its
        // reads list.
        assertEquals(server.db.reads.get(0).getString("id_baca"), result.getString("id_baca"));
        assertEquals("0", result.getString("nama_anotasi"));
        assertEquals("1", data.getString("id"));
        assertEquals("buku1.kbk", data.getString("nama_android_file"));
    }

    @Test
    public void incompleteProfileAsksForTheMissingFieldAndSavesIt() throws Exception {
        coinAsksTheServer();
        // User 3's seed profile lacks a phone number, so the form asks for no_telepon.
        LocalStore store = signIn("citra");
        ContentDetail activity = open("2");
        activity.readButton.performClick();
        waitFor(() -> formOf(activity) != null);
        ProfileFormDialog form = formOf(activity);
        assertEquals("no_telepon", form.getArguments().getString("field"));
        assertEquals("Lengkapi profil Anda: Nomor telepon", form.titleView.getText().toString());

        form.saveButton.performClick();
        // An empty value is submitted too: once the button is enabled again, the profile is still
        // incomplete and the dialog stays open.
        waitFor(form.saveButton::isEnabled);
        assertFalse(store.isProfileComplete());
        assertNotNull(form.getDialog());

        EditText input = form.valueInput;
        input.setText("081299990003");
        form.saveButton.performClick();
        waitFor(store::isProfileComplete);
        assertEquals("081299990003", server.db.users.get("3").getString("no_telepon"));
        // Once the server stores the number, the profile counts as complete and the dialog is
        // dismissed.
        waitFor(() -> form.getDialog() == null);
    }

    private static ProfileFormDialog formOf(ContentDetail activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Only a form with a view counts, so this returns null until the dialog has been
            // created.
            if (f instanceof ProfileFormDialog && f.getView() != null) return (ProfileFormDialog) f;
        }
        return null;
    }

    @Test
    public void favouriteRoundTripsAndShareOpensTheChooser() throws Exception {
        signIn("andi");
        ContentDetail activity = open("3");
        assertFalse(activity.isFavorite);

        shadowOf(activity).clickMenuItem(R.id.nav_favorite);
        waitFor(() -> server.db.favorites.get("1").contains("3"));
        // A freshly opened screen for book 3 reads the favourite state back from the server.
        assertTrue(open("3").isFavorite);
        shadowOf(activity).clickMenuItem(R.id.nav_favorite);
        waitFor(() -> !server.db.favorites.get("1").contains("3"));
        assertFalse(activity.isFavorite);

        shadowOf(activity).clickMenuItem(R.id.nav_share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text is the extra text of the intent the chooser wraps.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("https://books.example/landing-page.php?t="));

        // The landing page (the server's) redirects to the app's link, which the manifest hands to ContentDetail.
        HttpURLConnection landing = (HttpURLConnection) new URL(link.replace("https://books.example", server.address()))
                .openConnection();
        // The link's host is swapped for the stub server and redirects are not followed, so the
        // 302 and its Location header can be read.
        landing.setInstanceFollowRedirects(false);
        assertEquals(302, landing.getResponseCode());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(landing.getHeaderField("Location")));
        // The manifest's intent filter must map the redirect target to ContentDetail, which then
        // loads book 3 from it.
        assertEquals(ContentDetail.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ContentDetail shared = Robolectric.buildActivity(ContentDetail.class, view).setup().get();
        waitFor(() -> shared.bookTitleView.length() > 0);
        assertEquals("Belajar Memasak Sehat", shared.bookTitleView.getText().toString());
    }

    @Test
    public void failedLoadShowsRetryOverlayAndRetryLoads() throws Exception {
        signIn("andi");
        String address = AppConfig.server;
        // Points the first load at an unreachable address so that it fails.
        AppConfig.server = "http://127.0.0.1:1";
        ContentDetail activity = Robolectric.buildActivity(ContentDetail.class,
                new Intent(app, ContentDetail.class).putExtra("id", "4")).setup().get();
        waitFor(() -> activity.errorView.getParent() != null);
        assertNull(activity.loadingView.getParent());
        // On failure the loading view is gone and the error overlay sits in the activity's
        // container.
        assertSame(activity.container, activity.errorView.getParent());

        AppConfig.server = address;
        activity.errorView.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> activity.bookTitleView.length() > 0);
        // Retrying after the address is restored removes the overlay and loads book 4.
        assertNull(activity.errorView.getParent());
        assertEquals("Kisah Pelaut Tua", activity.bookTitleView.getText().toString());
    }
}

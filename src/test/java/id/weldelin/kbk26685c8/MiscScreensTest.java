/*
 * Tests smaller screens against data seeded on the fake server or in LocalStore: the order lists
 * and order detail, the inbox, the content request form, read history, the about screen and
 * quotes. order() adds one order row with fixed amounts and a chosen status, and text() reads a
 * TextView from a RecyclerView row. Tests often switch pages or send actions, then call pass(0) or
 * waitFor before asserting. The expected values are traced from the seeded rows, such as paging
 * through twelve unpaid orders at ten per page.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.TestBase;
import app.api.LocalStore;
import app.fragment2.OrderListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Transactions, inbox, content request, read history and quotes. */
public class MiscScreensTest extends TestBase {

    private void order(String userId, String po, int sts) throws Exception {
        // Every seeded order has a total of 90,000 and a kode_unik of 123, so its grand_total is
        // 90,123. Per the assertions below, sts 0 lists as unpaid, 1 as Kedaluwarsa and 2 as
        // Lunas.
        server.db.orders.add(new JSONObject().put("id", server.db.newId()).put("id_user", userId).put("nomor_po", po)
                .put("total_harga", 90000).put("diskon_rupiah", 0).put("grand_total", 90123).put("kode_unik", 123)
                .put("sts", sts).put("tgl_input", "2024-05-01").put("jenis", "donasi_buku"));
    }

    private static String text(RecyclerView list, int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void transactionTabsShowOrdersByStatusAndPage() throws Exception {
        signIn("andi");
        // Twelve unpaid orders, more than one page of ten; the order for user 2 must not show up
        // for andi.
        for (int i = 1; i <= 12; i++) order("1", "PO-U" + i, 0);
        order("1", "PO-PAID", 2);
        order("1", "PO-OLD", 1);
        order("2", "PO-BUDI", 2);

        TransactionList screen = Robolectric.buildActivity(TransactionList.class).setup().get();
        waitFor(() -> screen.pagerAdapter != null);
        screen.viewPager.setCurrentItem(1);
        pass(0);

        assertEquals("Lunas", screen.pagerAdapter.getPageTitle(1));
        OrderListFragment paid = (OrderListFragment) screen.pagerAdapter.getItem(1);
        // Only andi's paid order is listed; Budi's order with the same status is left out.
        assertEquals(1, paid.orders.size());
        assertEquals("PO-PAID", text(paid.recyclerView, 0, R.id.po));
        assertEquals("Lunas", text(paid.recyclerView, 0, R.id.status));
        // The jenis value donasi_buku is shown with a space in place of the underscore.
        assertEquals("donasi buku", text(paid.recyclerView, 0, R.id.transactionType));
        screen.viewPager.setCurrentItem(2);
        pass(0);
        OrderListFragment expired = (OrderListFragment) screen.pagerAdapter.getItem(2);
        assertEquals("PO-OLD", text(expired.recyclerView, 0, R.id.po));
        assertEquals("Kedaluwarsa", text(expired.recyclerView, 0, R.id.status));

        // Unpaid: newest first, 10 a page; the end of the list brings the rest, a refresh starts again at page 1.
        OrderListFragment unpaid = (OrderListFragment) screen.pagerAdapter.getItem(0);
        assertEquals(10, unpaid.orders.size());
        // The newest order comes first, so the last one seeded, PO-U12, heads the list.
        assertEquals("PO-U12", unpaid.orders.get(0).get("nomor_po"));
        screen.viewPager.setCurrentItem(0);
        pass(0);
        // A large scroll reaches the end of the list, which asks for page 2 with the remaining two
        // orders.
        unpaid.recyclerView.scrollBy(0, 100000);
        waitFor(() -> unpaid.orders.size() == 12);
        assertEquals(2, unpaid.page);
        unpaid.recyclerView.scrollBy(0, 100000);   // every order is held: no further page is asked for
        pass(0);
        // The page number stays at 2 because no further page was requested.
        assertEquals(2, unpaid.page);

        pull(unpaid.swipeRefreshLayout);
        waitFor(() -> !unpaid.loading);
        // A refresh resets the list to page 1 and its first ten orders.
        assertEquals(1, unpaid.page);
        assertEquals(10, unpaid.orders.size());
        assertFalse(unpaid.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void emptyTabPulledShowsANewOrderWhoseLinkOpensItsDetail() throws Exception {
        signIn("andi");
        TransactionList screen = Robolectric.buildActivity(TransactionList.class).setup().get();
        waitFor(() -> screen.pagerAdapter != null);
        screen.viewPager.setCurrentItem(1);
        pass(0);
        OrderListFragment paid = (OrderListFragment) screen.pagerAdapter.getItem(1);

        // The order is added after the paid tab has already loaded empty, so only the pull shows
        // it.
        order("1", "PO-PAID", 2);
        server.db.orders.get(0).put("items", new JSONArray().put(new JSONObject().put("id_konten", "1").put("qty", 2)));
        pull(paid.swipeRefreshLayout);
        row(paid.recyclerView, 0).performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        // The intent is checked by resolving it through the package manager, because it may carry
        // no component name.
        assertEquals(TransactionDetail.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        TransactionDetail detail = Robolectric.buildActivity(TransactionDetail.class, link).setup().get();
        waitFor(() -> detail.order != null);
        assertEquals("PO-PAID", detail.order.poNumber.getText().toString());
        assertEquals("Lunas", detail.order.status.getText().toString());
        // The item line reads book 1 with quantity 2 at 45,000 each; 2 × 45,000 matches the 90,000
        // total.
        assertEquals("Laskar Pelangi Kecil (2 x Rp. 45,000)", detail.booksText.getText().toString());
        assertEquals("Rp. 90,000", detail.order.total.getText().toString());
        assertEquals("Rp. 90,123", detail.order.grandTotal.getText().toString());

        // A link with id 0 matches no order, so the detail screen shows its error layout with the
        // not-found message.
        TransactionDetail unknown = Robolectric.buildActivity(TransactionDetail.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("bookapp://po_detail?id=0"))).setup().get();
        waitFor(() -> unknown.connectionErrorLayout.getVisibility() == View.VISIBLE);
        assertEquals("Pesanan tidak ditemukan", unknown.errorText.getText().toString());
    }

    @Test
    public void storedNotificationOpensInInboxAndIsRead() throws Exception {
        LocalStore store = signIn("andi");
        // Both notifications are stored unread; the one inserted second is listed first.
        for (String title : new String[]{"Undangan lama", "Pesan baru"}) {
            store.insertNotification(new JSONObject().put("title", title).put("message", "Isi " + title)
                    .put("user", "andi").put("read", "0").put("date", "01-Mei-2024 10:00"));
        }

        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        assertEquals(2, inbox.items.size());
        assertEquals("Pesan baru", text(inbox.recyclerView, 0, R.id.title));

        row(inbox.recyclerView, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Pesan baru", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Isi Pesan baru", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Opening one notification marks it read, leaving one unread.
        assertEquals(1, store.getUnreadNotificationCount());
        assertEquals("1", store.getNotifications().getJSONObject(0).getString("read"));
    }

    @Test
    public void contentRequestIsValidatedThenReachesServer() throws Exception {
        signIn("budi");
        ContentRequest form = Robolectric.buildActivity(ContentRequest.class).setup().get();
        form.authorInput.setText("Pramoedya");
        // The title is still empty, so sending sets an error and nothing reaches the server.
        form.sendButton.performClick();
        assertNotNull(form.titleInput.getError());
        pass(0);
        assertTrue(server.db.contentRequests.isEmpty());

        form.titleInput.setText("Bumi Manusia");
        ((EditText) form.findViewById(R.id.inputNote)).setText("Edisi terbaru");
        form.sendButton.performClick();
        waitFor(form::isFinishing);
        assertNull(form.titleInput.getError());
        JSONObject request = server.db.contentRequests.get(0);
        assertEquals("Bumi Manusia", request.getString("judul"));
        assertEquals("Edisi terbaru", request.getString("catatan"));
        // The request carries the signed-in user's id, which is Budi's "2".
        assertEquals("2", request.getString("id_user"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Bumi Manusia"));
    }

    @Test
    public void readHistoryListsBooksRead() throws Exception {
        signIn("andi");
        // User 1 reads book 1 twice and book 2 once; the history lists two distinct books with
        // book 1 first. The read by user 2 is left out.
        for (String book : new String[]{"1", "2", "1"}) {
            server.db.reads.add(new JSONObject().put("id_baca", server.db.newId()).put("id_user", "1").put("id_konten", book));
        }
        server.db.reads.add(new JSONObject().put("id_baca", server.db.newId()).put("id_user", "2").put("id_konten", "3"));

        UserReadHistory history = Robolectric.buildActivity(UserReadHistory.class).setup().get();
        waitFor(() -> !history.isLoading);
        assertEquals(2, history.items.size());
        assertEquals(server.db.books.get("1").getString("judul"), text(history.recyclerView, 0, R.id.bookTitle));
        assertEquals("2", history.items.get(1).get("id_konten"));
    }

    @Test
    public void aboutShowsThePackagesVersion() {
        PackageInfo build = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The version name and long version code are set before About is built, which shows them
        // as "Versi 2.1 (45)".
        build.versionName = "2.1";
        build.setLongVersionCode(45);
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Versi 2.1 (45)", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void quotedBookOpensQuotesWithItsCount() throws Exception {
        signIn("andi");
        // Two quotes for book 1 are stored with page values kept as text, including the roman
        // "iv".
        for (String page : new String[]{"3", "iv"}) {
            server.db.quotes.add(new JSONObject().put("id_user", "1").put("id_konten", "1")
                    .put("text", "Kutipan halaman " + page).put("page", page));
        }

        UserQuotes quotes = Robolectric.buildActivity(UserQuotes.class).setup().get();
        waitFor(() -> !quotes.isLoading);
        assertEquals("2 kutipan", text(quotes.recyclerView, 0, R.id.bookStock));
        row(quotes.recyclerView, 0).performClick();
        Intent intent = shadowOf(quotes).getNextStartedActivity();
        assertEquals(Quotes.class.getName(), intent.getComponent().getClassName());
        // Opening the quoted book passes its year as a string extra.
        assertEquals("2015", intent.getStringExtra("year"));

        Quotes detail = Robolectric.buildActivity(Quotes.class, intent).setup().get();
        assertEquals("2 kutipan", detail.bookStock.getText().toString());
        assertEquals(server.db.books.get("1").getString("judul"), detail.bookTitle.getText().toString());
        // The second row shows page iv after the book_page label.
        assertEquals(app.getString(R.string.book_page) + "iv", text(detail.recyclerView, 1, R.id.quotePage));
        row(detail.recyclerView, 1).performClick();
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // Clicking a quote copies its text, a blank line and the book title label, and the copied
        // text ends with the book's ISBN.
        assertTrue(clip.startsWith("Kutipan halaman iv\n\n" + app.getString(R.string.book_title)));
        assertTrue(clip.endsWith(app.getString(R.string.book_isbn) + server.db.books.get("1").getString("isbn")));
    }
}

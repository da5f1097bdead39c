/*
 * Tests Main's sign-in form, home tab, shelf returns, sign-out and the handling of a token the
 * server rejects. start() builds and sets up a fresh Main, and signInWith fills the form as user
 * andi with a given password. Each test reads the activity's own fields and the fake server's db
 * to check both sides of an action. Some tests sign in beforehand through the inherited helper, so
 * that Main starts with a stored token.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.TestBase;
import app.api.LocalStore;
import app.fragment2.HomeFragment;
import app.fragment2.ProfileFragment;
import app.fragment2.ShelfFragment;

import id.weldelin.kbk26685c8.utils.ChatService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends TestBase {

    private Main start() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    private void signInWith(Main main, String password) {
        main.usernameInput.setText("andi");
        main.passwordInput.setText(password);
        // Only the password varies between calls; the username is always andi.
        main.loginButton.performClick();
    }

    @Test
    public void signInRefusesAWrongPasswordThenOpensTheHome() throws Exception {
        Main main = start();
        assertEquals(View.VISIBLE, main.loginLayout.getVisibility());

        signInWith(main, "salah");
        waitFor(() -> "Nama pengguna atau kata sandi salah".equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in leaves the stored token at "-", the signed-out value.
        assertEquals("-", main.api.getToken());
        assertEquals(View.VISIBLE, main.loginLayout.getVisibility());

        signInWith(main, "rahasia");
        // pagerAdapter is created only after a successful sign-in.
        waitFor(() -> main.pagerAdapter != null);
        assertEquals("andi", server.db.userByToken(main.api.getToken()).getString("username"));
        assertEquals("Andi Pratama", main.api.getFullName());
        assertEquals("3", main.api.getMaxContentValue());
        assertEquals(View.GONE, main.loginLayout.getVisibility());
        assertEquals(4, main.pagerAdapter.getCount());
        // A successful sign-in also starts ChatService.
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void homeShowsTheSectionsAndMoreOpensSectionDetail() throws Exception {
        signIn("andi");
        // Clearing the cached LocalStore makes Main load the stored token, as a new app start
        // would.
        LocalStore.instance = null; // a new start, with the token stored
        Main main = start();
        waitFor(() -> main.pagerAdapter != null);
        HomeFragment home = (HomeFragment) main.pagerAdapter.getItem(0);
        // The home tab is ready once both sections have been added.
        waitFor(() -> home.sectionContainer != null && home.sectionContainer.getChildCount() == 2);

        LinearLayout section = (LinearLayout) home.sectionContainer.getChildAt(0);
        assertEquals("Buku Terbaru", ((TextView) section.findViewById(R.id.sectionName)).getText().toString());
        assertEquals(5, ((RecyclerView) section.findViewById(R.id.sectionList)).getAdapter().getItemCount());
        assertEquals(2, home.categories.size());
        assertEquals(3, home.banners.size());
        waitFor(() -> home.bannerPager.getChildCount() > 1);

        // an image-only banner opens nothing; one with a link opens it
        home.bannerPager.getChildAt(0).findViewById(R.id.bannerImage).performClick();
        // The first banner is image-only, so clicking it starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        home.bannerPager.getChildAt(1).findViewById(R.id.bannerImage).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The linked banner opens WebActivity and passes its url_link as the url extra.
        assertEquals(home.banners.get(1).get("url_link"), web.getStringExtra("url"));

        section.findViewById(R.id.btnMore).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SectionDetail.class.getName(), next.getComponent().getClassName());
        // The more button passes the section's id and title to SectionDetail.
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("Buku Terbaru", next.getStringExtra("title"));
    }

    @Test
    public void returningABookRemovesItFromTheShelfAndGivesTheStockBack() throws Exception {
        LocalStore store = signIn("andi");
        JSONObject book = server.db.books.get("2");
        // Lowering the stock and adding an unreturned loan makes book 2 appear on the shelf as
        // borrowed.
        book.put("stok", book.getInt("stok") - 1);
        server.db.loans.add(new JSONObject().put("id_pinjam", "77").put("id_user", store.getUserId()).put("id_konten", "2")
                .put("page_index", 0).put("nama_anotasi", "0").put("file_anotasi", "").put("returned", false));

        Main main = start();
        waitFor(() -> main.pagerAdapter != null);
        main.viewPager.setCurrentItem(1);
        ShelfFragment shelf = (ShelfFragment) main.pagerAdapter.getItem(1);
        waitFor(() -> shelf.adapter != null && shelf.shelfList.getChildCount() == 1);
        assertEquals("Sejarah Nusantara", shelf.items.get(0).get("judul_buku"));

        shelf.shelfList.getChildAt(0).findViewById(R.id.btnReturn).performClick();
        // Returning a book needs the OK button of the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> shelf.items.isEmpty());

        // The stock is back to 2, one more than the lowered value set above.
        assertEquals(2, server.db.books.get("2").getInt("stok"));
        assertTrue(server.db.loans.get(0).getBoolean("returned"));
        assertEquals(View.VISIBLE, shelf.emptyText.getVisibility());
    }

    @Test
    public void signOutBringsTheFormBackAndClearsTheToken() throws Exception {
        LocalStore store = signIn("andi");
        String token = store.getToken();
        Main main = start();
        waitFor(() -> main.pagerAdapter != null);
        main.viewPager.setCurrentItem(3);
        ProfileFragment profile = (ProfileFragment) main.pagerAdapter.getItem(3);
        waitFor(() -> profile.logoutButton != null);

        profile.logoutButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // After sign-out the form shows again and the tabs are removed, so pagerAdapter becomes
        // null.
        waitFor(() -> main.loginLayout.getVisibility() == View.VISIBLE);

        assertEquals("-", store.getToken());
        // The token is also removed on the server.
        assertFalse(server.db.tokens.containsKey(token));
        assertEquals(null, main.pagerAdapter);
    }

    @Test
    public void aTokenTheServerNoLongerKnowsSignsOut() throws Exception {
        LocalStore store = signIn("budi");
        // With the server's tokens cleared, the stored token is unknown; on start Main returns to
        // the login form and resets the token to "-".
        server.db.tokens.clear();
        Main main = start();

        waitFor(() -> main.loginLayout.getVisibility() == View.VISIBLE);
        assertEquals("-", store.getToken());
        assertEquals(View.GONE, main.homeLayout.getVisibility());
    }
}

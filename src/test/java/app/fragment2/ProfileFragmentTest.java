/*
 * Tests the profile tab that Main hosts, signing a seed user in and reaching the fragment through
 * the pager adapter at index 3. The tests cover the counts and name from the server, and a quote
 * broadcast raising a count that survives a rebuilt view. They also cover the QR dialog, the
 * upload after a picked image, and an AccountEdit save reaching both the server and the profile.
 * revisit rebuilds the fragment's view by paging away and back.
 */
package app.fragment2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.TestBase;
import app.api.LocalStore;

import id.weldelin.kbk26685c8.AccountEdit;
import id.weldelin.kbk26685c8.R;

import java.awt.Color;
import java.io.ByteArrayInputStream;

import libraryserver.Db;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileFragmentTest extends TestBase {

    /** The profile tab of Main, which gives it the userProfile reply as argument "data". */
    private ProfileFragment openProfile(String username) throws Exception {
        signIn(username);
        ProfileFragment fragment = (ProfileFragment) mainOnTab(3).pagerAdapter.getItem(3);
        waitFor(() -> fragment.getView() != null);
        return fragment;
    }

    @Test
    public void showsServerCountsAndQuoteBroadcastRaisesThem() throws Exception {
        // One read and three quotes for user 1 give the expected counts of 1 and 3.
        server.db.reads.add(new JSONObject().put("id_user", "1").put("id_konten", "1"));
        for (int i = 0; i < 3; i++) server.db.quotes.add(new JSONObject().put("id_user", "1").put("id_konten", "1"));
        ProfileFragment fragment = openProfile("andi");

        assertEquals("Andi Pratama", fragment.fullName.getText().toString());
        assertEquals("1", fragment.totalBooks.getText().toString());
        assertEquals("3", fragment.totalQuotes.getText().toString());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("BROADCAST_QUOTE"));
        // The broadcast adds one to the shown count, so 3 becomes 4.
        waitFor(() -> fragment.totalQuotes.getText().toString().equals("4"));
        // the count outlives the view, which the tabs destroy and build again
        revisit(fragment);
        assertEquals("4", fragment.totalQuotes.getText().toString());
    }

    private static void revisit(ProfileFragment fragment) throws Exception {
        View old = fragment.getView();
        ViewPager tabs = fragment.getActivity().findViewById(R.id.viewPager);
        tabs.setCurrentItem(0);
        tabs.setCurrentItem(3);
        // Waiting for a view other than the old one makes later assertions read the rebuilt view.
        waitFor(() -> fragment.getView() != null && fragment.getView() != old);
    }

    @Test
    public void qrButtonShowsOwnQrBitmap() throws Exception {
        ProfileFragment fragment = openProfile("andi");
        fragment.qrCodeButton.performClick();

        // The button being enabled again, together with a dialog that holds qrImage, marks the end
        // of the QR load.
        waitFor(() -> fragment.qrCodeButton.isEnabled() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.qrImage) != null);
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.qrImage);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(250, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickedPhotoIsUploaded() throws Exception {
        ProfileFragment fragment = openProfile("andi");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The resolver shadow serves a red PNG for this URI. onActivityResult is then called
        // directly with request code 1002 and the URI, in the form a picker returns it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Db.png(Color.RED)));
        fragment.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(picked));

        // The seed photo name is 1.png, so a new name means the upload was stored.
        waitFor(() -> !server.db.users.get("1").optString("photo").equals("1.png"));
        String photo = server.db.users.get("1").getString("photo");
        assertTrue(server.db.files.get(photo).length > 0);
        // The fragment's saved profile URL must end up equal to the server's URL for the new file.
        waitFor(() -> server.db.fileUrl(photo).equals(
                fragment.apiClient.prefs.getString(LocalStore.profileUrlKey, "")));
    }

    @Test
    public void biodataEditReachesServerAndProfileName() throws Exception {
        ProfileFragment fragment = openProfile("budi");
        fragment.accountEditButton.performClick();
        Intent started = shadowOf(fragment.getActivity()).getNextStartedActivity();
        AccountEdit edit = Robolectric.buildActivity(AccountEdit.class, started).setup().get();
        // The phone field is filled from the profile's data and matches the seed value for user 2.
        assertEquals("081200000002", edit.phoneInput.getText().toString());

        // the server refuses an empty name, and the profile keeps the old one
        edit.nameInput.setText("");
        edit.saveButton.performClick();
        // The server's refusal arrives as a toast, and the profile keeps the seed name.
        waitFor(() -> "Nama wajib diisi".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Budi Hartono", fragment.fullName.getText().toString());

        edit.nameInput.setText("Budi Santoso");
        edit.jobInput.setText("Dosen");
        edit.saveButton.performClick();
        // The profile name changes without reopening the tab, and the server has stored both
        // edits.
        waitFor(() -> fragment.fullName.getText().toString().equals("Budi Santoso"));
        assertEquals("Dosen", server.db.users.get("2").getString("pekerjaan"));
        assertEquals("Budi Santoso", server.db.users.get("2").getString("nama"));
        revisit(fragment);
        assertEquals("Budi Santoso", fragment.fullName.getText().toString());

        // the next AccountEdit gets the edited data
        fragment.accountEditButton.performClick();
        JSONObject next = new JSONObject(shadowOf(fragment.getActivity()).getNextStartedActivity().getStringExtra("data"));
        assertEquals("Dosen", next.getJSONObject("data").getString("pekerjaan"));
    }
}

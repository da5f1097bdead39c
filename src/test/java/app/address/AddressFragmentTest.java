/*
 * Robolectric tests of the address form inside AccountEdit, run against the stub server. Each
 * province, city, district and village pick loads the next level; an empty form is refused without
 * a request. A failed district load shows one retry view, which reloads once the server is
 * reachable again. pick chooses picker rows by label, and the seed data has two entries at each
 * level, so a list size of 2 marks a finished load.
 */
package app.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.TestBase;
import app.client.core.AppConfig;

import id.weldelin.kbk26685c8.AccountEdit;
import id.weldelin.kbk26685c8.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AddressFragmentTest extends TestBase {

    /** Picks the row with this label in the open ChoiceDialog. */
    private static void pick(String label) {
        // Clicks the itemView inside a row view built by the adapter, so the pick goes through the
        // row's own click handling rather than the ListView's.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(label)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.itemView).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Budi's AccountEdit, as the profile opens it, once its address form has the provinces. */
    private AddressFragment openForBudi() throws Exception {
        signIn("budi");
        // The data extra wraps the server's record for user 2 under a data key.
        Intent intent = new Intent(app, AccountEdit.class)
                .putExtra("data", new JSONObject().put("data", server.db.users.get("2")).toString());
        AccountEdit edit = Robolectric.buildActivity(AccountEdit.class, intent).setup().get();
        AddressFragment f = (AddressFragment) edit.getSupportFragmentManager().findFragmentById(R.id.addressContainer);
        waitFor(() -> f.provinces.size() == 2);
        return f;
    }

    @Test
    public void pickersCascadeAndSaveAndEmptyAddressIsRefused() throws Exception {
        AddressFragment f = openForBudi();

        // nothing chosen yet: the form is refused before any request
        f.saveButton.performClick();
        assertNotNull(f.addressInput.getError());
        // The stored province id is still the seed's 0, so no save request reached the server.
        assertEquals("0", server.db.users.get("2").getString("id_provinsi"));

        f.provinceInput.performClick();
        pick("Jawa Barat");
        waitFor(() -> f.cities.size() == 2);
        f.cityInput.performClick();
        pick("Bandung");
        waitFor(() -> f.districts.size() == 2);
        f.districtInput.requestFocus();   // focus opens the picker too
        pick("Coblong");
        waitFor(() -> f.villages.size() == 2);
        f.villageInput.performClick();
        pick("Dago");
        assertEquals("Dago", f.villageInput.getText().toString());

        // Kept so the wait below can tell the success dialog apart from the last picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        f.addressInput.setText("Jl. Kenanga 9");
        f.saveButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != picker);   // the success dialog
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        JSONObject user = server.db.users.get("2");
        // The server now holds the picked village's id, the picked district name and the typed
        // street.
        assertEquals("3273011", user.getString("id_kelurahan"));
        assertEquals("Jl. Kenanga 9", user.getString("alamat"));
        assertEquals("Coblong", user.getString("kecamatan"));
    }

    @Test
    public void twoFailedLoadsShowOneRetry() throws Exception {
        AddressFragment f = openForBudi();
        f.provinceInput.performClick();
        pick("Jawa Barat");
        waitFor(() -> f.cities.size() == 2);

        // both district loads fail (the reply is read as a 401) while the server can't be reached
        String address = AppConfig.server;
        // Both of the picks below request districts from this address.
        AppConfig.server = "http://127.0.0.1:1";
        f.cityInput.performClick();
        pick("Bandung");
        f.cityInput.performClick();
        pick("Bandung");
        waitFor(() -> f.errorView.getParent() == f.container && f.authFailed);
        // Gives the second failed request time to return on OkHttp's thread; pass(0) then runs its
        // main-looper callback, and the error view must still sit in the container.
        Thread.sleep(500);   // the second failure
        pass(0);
        assertEquals(f.container, f.errorView.getParent());

        AppConfig.server = address;
        f.errorView.findViewById(R.id.btnRetry).performClick();
        waitFor(() -> f.districts.size() == 2);
    }
}

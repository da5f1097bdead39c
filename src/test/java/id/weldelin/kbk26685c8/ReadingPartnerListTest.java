/*
 * Robolectric tests of the reading partner list: adding a partner by scanning a QR code, and
 * paging with pull-to-refresh. `scan` opens the scanner dialog from the add action. Because no
 * camera decodes anything, it reads the private callback field of the zxing BarcodeView by
 * reflection and hands it a decoded QR result directly. The tests then check the list, the row
 * views, the toasts and the server's partner sets.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;

import app.TestBase;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.Arrays;

import libraryserver.Db;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ReadingPartnerListTest extends TestBase {

    /** Opens the scanner from the add action and hands it a decoded text, as the camera would. */
    private static void scan(ReadingPartnerList list, String text) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.nav_add_partner));
        // Without idling the main looper, the dialog's show listener has not run and the callback
        // field would not yet be set.
        shadowOf(Looper.getMainLooper()).idle();   // the dialog's show listener starts decoding
        assertTrue(list.qrScanDialog.isShowing());
        DecoratedBarcodeView scanner = list.qrScanDialog.findViewById(R.id.barcodeScanner);
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner.getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // A delivered result closes the dialog, whether the code is known or not.
        assertFalse(list.qrScanDialog.isShowing());
    }

    @Test
    public void addingPartnerByQrListsThemAndUnknownQrShowsServerMessage() throws Exception {
        signIn("andi");
        // Camera permission is granted first, so the add action can open the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ReadingPartnerList list = Robolectric.buildActivity(ReadingPartnerList.class).setup().get();
        waitFor(() -> !list.isLoading);
        assertEquals(0, list.partners.size());

        scan(list, "QR-CITRA-9902");
        waitFor(() -> list.partners.size() == 1 && !list.isLoading);
        assertEquals("Citra Dewi", list.partners.get(0).get("nama"));
        assertEquals("Citra Dewi", ((TextView) row(list.recyclerView, 0).findViewById(R.id.partnerName)).getText().toString());
        // The server also stores the link on the new partner's side: user "3"'s set contains user
        // "1".
        assertTrue(server.db.partners.get("3").contains("1"));

        scan(list, "QR-TIDAK-ADA");
        waitFor(() -> "Kode QR tidak dikenal".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code shows the server's message as a toast and leaves the list at one
        // partner.
        assertEquals(1, list.partners.size());
    }

    @Test
    public void aPullAfterPagingStartsAgainAndStillPagesToTheEnd() throws Exception {
        signIn("andi");
        // Db.set returns user "1"'s partner set, which gets two partners so the list can be paged.
        Db.set(server.db.partners, "1").addAll(Arrays.asList("2", "3"));
        ReadingPartnerList list = Robolectric.buildActivity(ReadingPartnerList.class).setup().get();
        waitFor(() -> !list.isLoading);
        // The page size is lowered after the first load, so each later request returns one
        // partner.
        list.pageSize = 1;
        // Two rounds check that a pull after paging resets to one row and that paging still
        // reaches the second.
        for (int pull = 0; pull < 2; pull++) {
            pull(list.swipeRefreshLayout);
            waitFor(() -> !list.isLoading && list.partners.size() == 1);
            list.createScrollListener().onScrolledToEnd(0);
            waitFor(() -> !list.isLoading && list.partners.size() == 2);
        }
    }
}

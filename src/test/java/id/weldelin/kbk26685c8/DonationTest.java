/*
 * Tests the donation flow across the catalogue tab, DonationCart and PaymentMethods. Books are
 * added from the catalogue, deleted from the cart as the totals update, and checkout is refused
 * until a payment method is picked. A checkout from the cart records an unpaid order on the fake
 * server and empties the cart. openCart and openPayment build each activity and wait until its
 * data has loaded. Every expected amount follows from the book prices and cart contents on the
 * fake server.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.TestBase;
import app.fragment2.DonationFragment;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DonationTest extends TestBase {

    private DonationCart openCart(Intent intent) throws Exception {
        DonationCart cart = Robolectric.buildActivity(DonationCart.class, intent).setup().get();
        // The cart's data has loaded once its loading layout is hidden.
        waitFor(() -> cart.loadingLayout.getVisibility() == View.GONE);
        return cart;
    }

    private PaymentMethods openPayment(Intent intent) throws Exception {
        PaymentMethods payment = Robolectric.buildActivity(PaymentMethods.class, intent).setup().get();
        // PaymentMethods is ready once all three payment methods are listed.
        waitFor(() -> payment.items.size() == 3);
        return payment;
    }

    @Test
    public void addingFromTheCatalogueFillsTheCartAndDeletingUpdatesTheTotalThenEmptiesIt() throws Exception {
        String userId = signIn("andi").getUserId();
        Main main = mainOnTab(2);
        DonationFragment donation = (DonationFragment) main.pagerAdapter.getItem(2);
        // Tab 2 is the donation fragment, and at least two catalogue rows must be drawn before
        // rows 0 and 1 are used.
        waitFor(() -> donation.adapter != null && donation.donationList.getChildCount() >= 2);

        for (int i = 0; i < 2; i++) {
            // Each row opens a dialog whose cart button adds the book; the row's stock label then
            // changes to the added_to_cart text.
            row(donation.donationList, i).findViewById(R.id.container).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnCart).performClick();
            TextView price = row(donation.donationList, i).findViewById(R.id.bookStock);
            waitFor(() -> price.getText().toString().equals(main.getString(R.string.added_to_cart)));
        }

        donation.cartButton.performClick();
        // The cart button starts DonationCart, and that intent is used to build it.
        DonationCart cart = openCart(shadowOf(main).getNextStartedActivity());
        assertEquals(2, cart.items.size());
        // Subtotal and total are equal because these two books carry no discount.
        assertEquals("Rp. 105,000", cart.subTotalText.getText().toString());
        assertEquals("Rp. 105,000", cart.totalText.getText().toString());

        row(cart.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        // Deleting the first row leaves book 2 at 60,000, so the removed book cost 105,000 −
        // 60,000 = 45,000.
        waitFor(() -> cart.items.size() == 1 && cart.totalText.getText().toString().equals("Rp. 60,000"));
        assertEquals("2", cart.items.get(0).get("id_konten"));

        row(cart.recyclerView, 0).findViewById(R.id.btnDelete).performClick();
        waitFor(() -> cart.emptyCartText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.summaryLayout.getVisibility());
        // The delete also empties the user's cart on the server, not only the list on screen.
        assertTrue(server.db.carts.get(userId).isEmpty());
    }

    @Test
    public void fixedAndPercentageFeesGiveTheirTotalsAndCheckoutWithoutAMethodIsRefused() throws Exception {
        signIn("budi");
        // The type and data extras are supplied directly, with a 100,000 total and no discount, so
        // no cart is involved.
        Intent intent = new Intent(app, PaymentMethods.class).putExtra("type", 0)
                .putExtra("data", new JSONObject().put("total", 100000).put("sub_total", 100000).put("diskon", 0).toString());
        PaymentMethods payment = openPayment(intent);

        // No method is selected yet, so checkout shows the warning dialog and creates no order.
        payment.checkoutButton.performClick();
        assertEquals(payment.getString(R.string.warning_payment_methods),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
        assertTrue(server.db.orders.isEmpty());

        row(payment.recyclerView, 0).performClick();
        // Method 0 adds 4,000 to the 100,000 subtotal, giving 104,000.
        assertEquals("Rp. 4,000", payment.paymentFeeText.getText().toString());
        assertEquals("Rp. 104,000", payment.totalText.getText().toString());

        row(payment.recyclerView, 1).performClick();
        // Switching to method 1 replaces the fee rather than adding to it: 100,000 + 2,000 =
        // 102,000.
        assertEquals("Rp. 2,000", payment.paymentFeeText.getText().toString());
        assertEquals("Rp. 102,000", payment.totalText.getText().toString());
        assertEquals("GO_PAY", payment.paymentMethodName);
        // Only the chosen row's radio button stays checked.
        assertTrue(((RadioButton) row(payment.recyclerView, 1).findViewById(R.id.paymentTypeCheck)).isChecked());
        assertFalse(((RadioButton) row(payment.recyclerView, 0).findViewById(R.id.paymentTypeCheck)).isChecked());
    }

    @Test
    public void theCartsDiscountReachesCheckoutAndAnUnpaidOrderAndTheUnpaidResultRefreshesTheCartAndCloses() throws Exception {
        String userId = signIn("andi").getUserId();
        Map<String, Integer> items = new LinkedHashMap<>();
        items.put("1", 1);
        items.put("3", 2);
        // The cart is seeded directly on the server; LinkedHashMap keeps book 1 ahead of book 3 in
        // the stored order.
        server.db.carts.put(userId, items);
        DonationCart cart = openCart(new Intent(app, DonationCart.class));
        assertEquals("Rp. 10,000", cart.discountText.getText().toString());   // two copies of book 3, 5,000 off each
        // The total of 105,000 is after the 10,000 discount.
        assertEquals("Rp. 105,000", cart.totalText.getText().toString());

        cart.checkoutButton.performClick();
        Intent intent = shadowOf(cart).getNextStartedActivity();
        // The default of 3 ensures the assertion passes only if the cart really set type 0.
        assertEquals(0, intent.getIntExtra("type", 3));
        PaymentMethods payment = openPayment(intent);
        assertEquals("Rp. 10,000", payment.discountText.getText().toString());
        assertEquals("Rp. 105,000", payment.totalText.getText().toString());

        row(payment.recyclerView, 1).performClick();
        payment.checkoutButton.performClick();
        // Checking out with method 1 finishes PaymentMethods.
        waitFor(() -> payment.isFinishing());

        JSONObject order = server.db.orders.get(0);
        // sts 0 marks the new order as unpaid.
        assertEquals(0, order.getInt("sts"));
        assertEquals(10000, order.getInt("diskon_rupiah"));
        // The grand total is the 105,000 total plus the order's kode_unik of 2,100, giving
        // 107,100.
        assertEquals(107100, order.getInt("grand_total"));
        assertEquals(2100, order.getInt("kode_unik"));
        assertEquals(order.getString("id"), payment.orderId);
        // Once the unpaid result comes back, the cart reloads and shows its empty state.
        waitFor(() -> cart.emptyCartText.getVisibility() == View.VISIBLE);
        assertTrue(cart.items.isEmpty());
    }
}

/*
 * Shows the user's donation cart. loadCart posts to listTroli, copies the reply's rows into the
 * shared items list that CartAdapter displays, and fills the summary texts. The three amounts are
 * kept in fields so the checkout click can pass the last loaded values, while CartAdapter changes
 * the total and the empty state through updateTotal and showEmptyCart after deletions. bindViews
 * must run before the adapter is built and before loadCart, because every callback writes to the
 * views it looks up. A local receiver reloads the cart while the activity lives, and onDestroy
 * unregisters it.
 */
package id.weldelin.kbk26685c8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CartAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The donation cart: its rows in CartAdapter with sub-total, discount and total from the server.
 * It reloads on "BROADCAST_CART"; checkout opens PaymentMethods with type 0 and the totals.
 */
public class DonationCart extends AppCompatActivity {

    public Context context = this;
    public LocalStore api;
    /**
     * Owned here and shared with CartAdapter by reference. loadCart clears and refills it in place
     * so the adapter keeps seeing the same list, then notifies it.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Toolbar toolbar;
    public View loadingLayout, connectionErrorLayout, summaryLayout, emptyCartText;
    public TextView errorText, subTotalText, discountText, totalText;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public CartAdapter adapter;
    public Button checkoutButton;
    /**
     * Last amounts from the server, which the checkout click reads. They stay 0 until the first
     * load that returns rows.
     */
    public int total, subTotal, discount;
    public BroadcastReceiver cartReceiver;

    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // getSupportActionBar gives the toolbar only after setSupportActionBar, so this order is
        // required.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.donation_cart));

        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        // Looked up inside the error layout, so this is that included view's own text.
        errorText = connectionErrorLayout.findViewById(R.id.errorText);

        recyclerView = findViewById(R.id.recyclerView);
        summaryLayout = findViewById(R.id.summaryLayout);
        emptyCartText = findViewById(R.id.emptyCart);

        subTotalText = findViewById(R.id.subTotal);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);
        checkoutButton = findViewById(R.id.btnCheckout);
    }

    public final void loadCart() {
        // Hides any earlier error before the request, so a retry starts from the loading state.
        connectionErrorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        // The last argument is null here, so loadingLayout is the only progress shown.
        api.postForm("https://library.example/api/wl/listTroli", new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                // An auth failure signs the whole app out through the logout broadcast instead of
                // showing an error on this screen.
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject response) {
                loadingLayout.setVisibility(View.GONE);
                try {
                    // Any code other than 200 shows the retry layout. A JSONException from a
                    // missing key is only logged, after loadingLayout has already been hidden.
                    if (response.getInt("code") == 200) {
                        items.clear();
                        // Fills the same list instance the adapter holds.
                        api.jsonArrayToList(items, response.getJSONArray("data"));
                        adapter.notifyDataSetChanged();

                        if (items.size() > 0) {
                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                            // sub_total, diskon and total are read only when rows exist, so an
                            // empty reply leaves these fields unchanged.
                            subTotal = response.getInt("sub_total");
                            discount = response.getInt("diskon");

                            subTotalText.setText("Rp. " + formatter.format(subTotal));
                            discountText.setText("Rp. " + formatter.format(discount));
                            // Goes through updateTotal so the field and its text are set the same
                            // way CartAdapter sets them.
                            updateTotal(response.getInt("total"));

                            emptyCartText.setVisibility(View.GONE);
                            summaryLayout.setVisibility(View.VISIBLE);
                        } else {
                            showEmptyCart();
                        }
                    } else {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        errorText.setText(getString(R.string.donation_error_cart));

                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        // Set each time an error is shown. setOnClickListener replaces the
                        // previous listener, so repeated failures do not stack retries.
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                loadCart();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Called by CartAdapter with the server's new total after a row is deleted.
     */
    public void updateTotal(int total) {
        this.total = total;
        // Uses thousands grouping with the default locale's separator, e.g. 125000 becomes "Rp.
        // 125,000" where that separator is a comma.
        totalText.setText("Rp. " + new DecimalFormat("#,###,###").format(total));
    }

    /**
     * Called by CartAdapter when the last row is deleted, and after a load with no rows.
     */
    public void showEmptyCart() {
        summaryLayout.setVisibility(View.GONE);
        emptyCartText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donation_cart);

        api = LocalStore.getInstance(context);

        bindViews();

        adapter = new CartAdapter(items, context);
        layoutManager = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));

        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The payload for PaymentMethods travels as a JSON string in "data" and uses
                    // the same key names as the cart reply.
                    JSONObject data = new JSONObject();
                    data.put("total", total);
                    data.put("sub_total", subTotal);
                    data.put("diskon", discount);

                    Intent intent = new Intent(context, PaymentMethods.class);
                    intent.putExtra("type", 0);
                    intent.putExtra("data", data.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Any local BROADCAST_CART, from any component, makes this screen reload from the server.
        cartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadCart();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(cartReceiver, new IntentFilter("BROADCAST_CART"));

        // The first load runs after the receiver is registered.
        loadCart();
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy so the receiver cannot fire into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cartReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up finishes the screen, but true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }
}

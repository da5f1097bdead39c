/*
 * Lets the user pick a payment method for a checkout passed in through the intent, then submits
 * the order and hands payment to the Midtrans UI kit. onCreate reads the totals from the "data"
 * JSON extra, wires the adapter to the shared items list and calls loadPaymentTypes. That call
 * fills the list, builds the SDK and only then arms the checkout button. updatePaymentSelection
 * stores the chosen method's fee, id and provider in fields that the checkout listener reads to
 * build a JSON or form request for submitCheckout. When the reply is 200 and the provider is
 * MIDTRANS, the SDK payment flow starts, and its finish callback broadcasts the result and closes
 * the activity.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midtrans.sdk.corekit.callback.TransactionFinishedCallback;
import com.midtrans.sdk.corekit.core.MidtransSDK;
import com.midtrans.sdk.corekit.core.PaymentMethod;
import com.midtrans.sdk.corekit.core.UIKitCustomSetting;
import com.midtrans.sdk.corekit.core.themes.CustomColorTheme;
import com.midtrans.sdk.corekit.models.snap.TransactionResult;
import com.midtrans.sdk.uikit.SdkUIFlowBuilder;

import app.adapter.LinearSpacingDecoration;
import app.kit.base.adapter.PaymentMethodAdapter;
import app.api.LocalStore;
import app.dialog.ChoiceDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethods extends AppCompatActivity {

    public Context context = this;
    public LocalStore api;
    /**
     * Payment types from the server. The adapter is built on this same list, so loadPaymentTypes
     * fills it in place and then only needs notifyDataSetChanged.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public Toolbar toolbar;
    public View loadingLayout, connectionErrorLayout;
    public TextView progressText, errorText, subTotalText, discountText, totalText, paymentFeeText;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public PaymentMethodAdapter adapter;
    /**
     * checkoutType 0 selects the JSON checkout and any other value selects the form checkout.
     * baseTotal is the total before any payment fee, and total is baseTotal plus the current fee.
     */
    public int checkoutType, total, subTotal, discount, fee, baseTotal;
    /**
     * "-" means that no payment method is chosen. The checkout listener will not submit while
     * paymentId is "-", and the last branch of updatePaymentSelection sets all three back to it.
     * orderId is set from id_po after a successful checkout.
     */
    public String paymentMethodName = "-", orderId, paymentId = "-", provider = "-";
    public JSONObject checkoutData;
    public Button checkoutButton;
    public PaymentMethod selectedPaymentMethod;

    /**
     * Must run after setContentView, because every lookup reads the inflated layout. The title is
     * emptied so the toolbar shows only the up arrow, which onOptionsItemSelected handles.
     */
    public final void bindViews() {
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        loadingLayout = findViewById(R.id.loadingLayout);
        progressText = loadingLayout.findViewById(R.id.progressText);

        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        errorText = connectionErrorLayout.findViewById(R.id.errorText);

        recyclerView = findViewById(R.id.recyclerView);

        subTotalText = findViewById(R.id.subTotal);
        discountText = findViewById(R.id.discount);
        totalText = findViewById(R.id.total);
        paymentFeeText = findViewById(R.id.paymentFee);
        checkoutButton = findViewById(R.id.btnCheckout);
    }

    /**
     * Posts the prepared body and, on code 200, reads id_po and token from the reply. The payment
     * UI starts only when the provider stored by updatePaymentSelection is MIDTRANS. Other
     * providers get no further step here. Any other code shows the error layout, whose retry
     * button resubmits the same body to the same url.
     */
    public final void submitCheckout(RequestBody requestBody, String url) {
        // A retry comes through here, so the error layout from the earlier failure is hidden
        // before the loading layout is shown.
        if (connectionErrorLayout.getVisibility() == View.VISIBLE) {
            connectionErrorLayout.setVisibility(View.GONE);
        }
        progressText.setText(getString(R.string.processing_your_request));
        loadingLayout.setVisibility(View.VISIBLE);

        api.postBody(url, requestBody, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject response) {
                // The loading layout is hidden before parsing, so a JSONException below leaves no
                // loading layout and only logs the stack trace.
                loadingLayout.setVisibility(View.GONE);
                try {
                    int responseCode = response.getInt("code");
                    if (responseCode == 200) {
                        orderId = response.getString("id_po");
                        String token = response.getString("token");

                        if (provider.equals("MIDTRANS")) {
                            // A name that resolvePaymentMethod does not map returns null and gives
                            // the toast. The SDK is already built at this point, because
                            // loadPaymentTypes calls startSdkUi before it arms the checkout
                            // button.
                            selectedPaymentMethod = resolvePaymentMethod();
                            if (selectedPaymentMethod != null) {
                                MidtransSDK midtransSDK = MidtransSDK.getInstance();
                                midtransSDK.startPaymentUiFlow(context, selectedPaymentMethod, token);
                            } else {
                                Toast.makeText(context, getString(R.string.cant_start_payment), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        if (errorText != null) {
                            errorText.setText(getString(R.string.error_checkout));
                        }

                        // Each failure sets this listener again, which replaces the old one, so
                        // one tap sends exactly one new request.
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                submitCheckout(requestBody, url);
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
     * Fetches the payment types. On code 200 with total > 0 it copies the data array into items,
     * refreshes the adapter, builds the SDK and arms the checkout button, in that order. If total
     * is 0 it shows only a toast and the button gets no listener, so checkout cannot start.
     */
    public final void loadPaymentTypes() {
        loadingLayout.setVisibility(View.VISIBLE);

        api.postForm("https://shop.example/api/wl/getPaymentType", new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject response) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int responseCode = response.getInt("code");
                    if (responseCode == 200) {
                        loadingLayout.setVisibility(View.GONE);

                        if (response.getInt("total") > 0) {
                            api.jsonArrayToList(items, response.getJSONArray("data"));
                            adapter.notifyDataSetChanged();

                            startSdkUi();
                            setCheckoutClickListener();
                        } else {
                            Toast.makeText(context, getString(R.string.empty_data), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        if (errorText != null) {
                            errorText.setText(getString(R.string.error_fetch_payment_method));
                        }

                        // The retry hides the error layout and reloads. Setting the listener on
                        // each failure replaces the previous one.
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadPaymentTypes();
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
     * Matches paymentMethodName exactly, including case, against the name() of eight PaymentMethod
     * constants. For example "BANK_TRANSFER" gives PaymentMethod.BANK_TRANSFER, while "-" or
     * "bank_transfer" gives null. The result is also stored in selectedPaymentMethod.
     */
    public final PaymentMethod resolvePaymentMethod() {
        String methodName = paymentMethodName;

        if (methodName.equals(PaymentMethod.BANK_TRANSFER.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER;
        else if (methodName.equals(PaymentMethod.BANK_TRANSFER_BNI.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BNI;
        else if (methodName.equals(PaymentMethod.BANK_TRANSFER_BCA.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_BCA;
        else if (methodName.equals(PaymentMethod.BANK_TRANSFER_MANDIRI.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_MANDIRI;
        else if (methodName.equals(PaymentMethod.BANK_TRANSFER_PERMATA.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_PERMATA;
        else if (methodName.equals(PaymentMethod.ALFAMART.name()))
            selectedPaymentMethod = PaymentMethod.ALFAMART;
        else if (methodName.equals(PaymentMethod.GO_PAY.name()))
            selectedPaymentMethod = PaymentMethod.GO_PAY;
        else if (methodName.equals(PaymentMethod.BANK_TRANSFER_OTHER.name()))
            selectedPaymentMethod = PaymentMethod.BANK_TRANSFER_OTHER;
        else
            selectedPaymentMethod = null;

        return selectedPaymentMethod;
    }

    /**
     * Adds the new method's fee to baseTotal, not to the previous total, so switching methods does
     * not stack fees. A flat fee applies when only fee_ammount is positive, and a percentage when
     * only fee_percentage is positive. Example: fee_ammount 4000, fee_percentage 0 and baseTotal
     * 50000 give fee 4000 and total 54000. When both values are zero, the last branch shows
     * baseTotal and clears the selection.
     */
    public void updatePaymentSelection(int fee_ammount, double fee_percentage, String paymentMethodName, String paymentId, String provider) {
        // Groups digits in threes with the default locale's grouping separator, so 54000 shows as
        // 54,000 in an English locale.
        DecimalFormat formatter = new DecimalFormat("#,###,###");

        if (fee_ammount > 0 && fee_percentage == 0) {
            fee = fee_ammount;
            total = baseTotal + fee_ammount;
            this.paymentMethodName = paymentMethodName;
            this.paymentId = paymentId;
            this.provider = provider;

            paymentFeeText.setText("Rp. "+formatter.format(fee_ammount));
            totalText.setText("Rp. "+formatter.format(total));
        } else if (fee_ammount > 0 && fee_percentage > 0) {

        } else if (fee_ammount == 0 && fee_percentage > 0) {
            // Fee is a percentage of the base total
            double feeAmmount = (fee_percentage/100) * baseTotal;
            // Rounded to whole units. For example, 2.5% of 50000 is 1250.0 and gives fee 1250 and
            // total 51250. The fee text shows the rounded fee that is charged.
            fee = (int) Math.round(feeAmmount);
            total = (int) (baseTotal + Math.round(feeAmmount));
            this.paymentMethodName = paymentMethodName;
            this.paymentId = paymentId;
            this.provider = provider;

            paymentFeeText.setText("Rp. "+formatter.format(fee));
            totalText.setText("Rp. "+formatter.format(total));
        } else {
            // When both inputs are zero, the fee text reads 0 and the total falls back to
            // baseTotal. The "-" values make the next checkout tap show the warning dialog.
            total = baseTotal;
            this.paymentMethodName = "-";
            this.paymentId = "-";
            this.provider = "-";

            paymentFeeText.setText("Rp. "+formatter.format(fee_ammount));
            totalText.setText("Rp. "+formatter.format(baseTotal));
        }
    }

    public final void setCheckoutClickListener() {
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // paymentId stays "-" until updatePaymentSelection takes the flat-fee or
                // percentage branch.
                if (!paymentId.equals("-")) {
                    try {
                        String url;
                        RequestBody requestBody;

                        if (checkoutType == 0) {
                            url = "https://shop.example/api/wl/checkOutToken";

                            // These puts change checkoutData itself. A second tap, for example
                            // after picking another method, overwrites the same keys rather than
                            // adding new ones. Fee and total are sent as strings.
                            checkoutData.put("id_payment", paymentId);
                            checkoutData.put("provider", provider);
                            checkoutData.put("fee", String.valueOf(fee));
                            checkoutData.put("total", String.valueOf(total));

                            MediaType contentType = MediaType.parse("application/json; charset=utf-8");
                            requestBody = RequestBody.create(checkoutData.toString(), contentType);

                        } else {
                            url = "https://shop.example/api/wl/checkOutTokenDonasiPoin";

                            FormBody.Builder formBuilder = new FormBody.Builder();
                            // nilai comes from checkoutData's own total, which this branch never
                            // changes, so it is the fee-free amount from the intent, and the fee
                            // goes in its own field. getString also returns a numeric total as
                            // text.
                            formBuilder.add("nilai", checkoutData.getString("total"));
                            formBuilder.add("id_payment", paymentId);
                            formBuilder.add("provider", provider);
                            formBuilder.add("fee", String.valueOf(fee));
                            requestBody = formBuilder.build();
                        }

                        submitCheckout(requestBody, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no method chosen, a notice is shown instead of submitting. The cancel
                    // button is hidden, so OK is the only button and it just dismisses the dialog.
                    final ChoiceDialog dialog = new ChoiceDialog(context);
                    dialog.setTitle(getString(R.string.attention));
                    dialog.setMessage(getString(R.string.warning_payment_methods));
                    dialog.cancelButton.setVisibility(View.GONE);

                    dialog.okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dialog.dismiss();
                        }
                    });

                    dialog.create().show();
                }

            }
        });
    }

    /**
     * Builds the Midtrans UI kit with the app's colors, a client key, the merchant base url and a
     * finish callback. It must run before startPaymentUiFlow in submitCheckout.
     */
    public final void startSdkUi() {
        // getColor returns an ARGB int. Masking with 0x00ffffff drops the alpha byte, so
        // toHexString gives only the RGB part: 0xFF3F51B5 becomes "#3f51b5".
        CustomColorTheme customColorTheme = new CustomColorTheme(
                "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimary) & 0x00ffffff),
                "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimaryDark) & 0x00ffffff),
                "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorAccent) & 0x00ffffff)
        );

        UIKitCustomSetting customSetting = new UIKitCustomSetting();
        // Tells the kit to skip its customer details pages.
        customSetting.setSkipCustomerDetailsPages(true);

        SdkUIFlowBuilder.init()
                .setContext(context)
                .setClientKey("YOUR_MIDTRANS_CLIENT_KEY")
                .setMerchantBaseUrl("https://shop.example/")
                .setTransactionFinishedCallback(new TransactionFinishedCallback() {
                    @Override
                    public void onTransactionFinished(TransactionResult result) {
                        // A null response skips the broadcast and leaves the activity open.
                        if (result.getResponse() != null) {

                            // The broadcast matches the checkout kind. Type 0 notifies cart
                            // listeners, and any other type sends the donation notice with a
                            // message string for the user.
                            if (checkoutType == 0) {
                                Intent cartIntent = new Intent("BROADCAST_CART");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(cartIntent);
                            } else {
                                Intent cartIntent = new Intent("BROADCAST_NEW_POINT_DONATION");
                                cartIntent.putExtra("message", getString(R.string.please_check_your_transaction));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(cartIntent);
                            }

                            switch (result.getStatus()) {
                                case "success":

                                    break;
                                case "pending":

                                    break;
                                case "failed":

                                    break;
                            }

                            // Closes the activity for every status, including statuses the switch
                            // does not list.
                            finish();
                        }
                    }
                })
                .setUIkitCustomSetting(customSetting)
                .setColorTheme(customColorTheme)
                .buildSDK();
    }



    /**
     * Reads the checkout from the intent. "type" defaults to 3, which takes the form path. "data"
     * must be a JSON object holding total, sub_total and diskon. A missing or non-numeric key
     * throws JSONException, which shows a toast and closes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_methods);

        api = LocalStore.getInstance(context);

        try {
            bindViews();

            checkoutType = getIntent().getIntExtra("type", 3);
            checkoutData = new JSONObject(getIntent().getStringExtra("data"));

            DecimalFormat formatter = new DecimalFormat("#,###,###");

            total = checkoutData.getInt("total");
            subTotal = checkoutData.getInt("sub_total");
            discount = checkoutData.getInt("diskon");

            // Keeps the fee-free total, because updatePaymentSelection adds fees to this value and
            // overwrites total.
            baseTotal = total;

            subTotalText.setText("Rp. "+formatter.format(subTotal));
            discountText.setText("Rp. "+formatter.format(discount));
            totalText.setText("Rp. "+formatter.format(total));

            // The adapter must exist before loadPaymentTypes runs, because its callback calls
            // notifyDataSetChanged on it.
            adapter = new PaymentMethodAdapter(items, context);
            layoutManager = new LinearLayoutManager(context);

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.addItemDecoration(new LinearSpacingDecoration(2, 0));

            loadPaymentTypes();
        } catch (final JSONException e) {
            Toast.makeText(context, getString(R.string.error_cant_fetch_items), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }
    }


    /**
     * Returns true for every item. Only the up arrow has an action, which is to close the
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}

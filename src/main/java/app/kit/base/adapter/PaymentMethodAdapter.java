/*
 * Binds each payment type map as a row showing its name, with underscores turned into spaces, and
 * a fee line built from its fixed and percentage parts. selectedPosition is the only state shared
 * between rows. A tap stores the row's position and rebinds every row so only that radio button
 * stays checked. It then passes the row's values to the hosting PaymentMethods activity.
 */
package app.kit.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk26685c8.PaymentMethods;
import id.weldelin.kbk26685c8.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the payment types from getPaymentType; choosing one marks it and hands its fixed "fee",
 * percentage "persen", method name "nama", "id" and "provider" to the PaymentMethods activity.
 */
public class PaymentMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<HashMap<String, String>> items;
    public Context context;
    /**
     * -1 means no row is checked, which holds until the first tap.
     */
    public int selectedPosition = -1;

    public PaymentMethodAdapter(ArrayList<HashMap<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);

        String id = item.get("id");
        String method = item.get("nama");
        String provider = item.get("provider");
        // Both fee fields must hold numbers: "fee" is parsed as a whole number and "persen" as a
        // decimal.
        int feeAmount = Integer.valueOf(item.get("fee"));
        double feePercentage = Double.valueOf(item.get("persen"));

        PaymentHolder h = (PaymentHolder) holder;

        // The method name is the SDK's payment method, e.g. "BANK_TRANSFER" shows as "BANK TRANSFER".
        h.name.setText(method.replace("_", " "));
        // Fee text by case, in an English locale: fee 4000 alone gives "Rp. 4,000"; fee 4000 with
        // persen 1.5 gives "Rp. 4,000 + 1.5%"; fee 0 with persen 2.5 drops the fixed part and
        // gives "2.5%"; both zero gives "Rp. 0".
        String fee = "Rp. " + new DecimalFormat("#,###,###").format(feeAmount);
        if (feePercentage > 0) {
            fee = (feeAmount > 0 ? fee + " + " : "") + new DecimalFormat("#.##").format(feePercentage) + "%";
        }
        h.fee.setText(context.getString(R.string.donation_fee) + " " + fee);
        h.check.setChecked(position == selectedPosition);

        // The click handler casts context to PaymentMethods, so this adapter works only when it is
        // built with that activity as its context.
        h.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // A full rebind is needed so the previously checked row clears its radio button
                // too.
                notifyDataSetChanged();

                ((PaymentMethods) context).updatePaymentSelection(feeAmount, feePercentage, method, id, provider);
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.payment_method_item, parent, false);
        return new PaymentHolder(view);
    }

    public class PaymentHolder extends RecyclerView.ViewHolder {

        public LinearLayout container;
        public TextView name, fee;
        public RadioButton check;

        public PaymentHolder(@NonNull View view) {
            super(view);

            container = view.findViewById(R.id.container);
            name = view.findViewById(R.id.paymentTypeName);
            fee = view.findViewById(R.id.paymentTypeFee);
            check = view.findViewById(R.id.paymentTypeCheck);
        }
    }
}

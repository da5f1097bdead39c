/*
 * Lists purchase transactions. Each row shows the PO number, the total, the discount, the grand
 * total and the kode_unik value as currency, along with the input date, the type and a status
 * badge. Every field is parsed and formatted anew on each bind. Unpaid and paid rows open the PO
 * detail through an ACTION_VIEW intent on a custom URI, while expired rows open nothing.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TransactionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public ArrayList<HashMap<String, String>> items;
  public Context context;

  public TransactionAdapter(ArrayList<HashMap<String, String>> items,
                            Context context) {
    this.items = items;
    this.context = context;

    LocalStore.getInstance(context);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    HashMap<String, String> item = items.get(position);

    String id = item.get("id");
    String po = item.get("nomor_po");
    // Each amount is parsed with Integer.valueOf, so a missing, non-numeric or decimal value, or
    // one above 2147483647, throws NumberFormatException and fails the bind.
    int total = Integer.valueOf(item.get("total_harga"));
    int discount = Integer.valueOf(item.get("diskon_rupiah"));
    int grandTotal = Integer.valueOf(item.get("grand_total"));
    int status = Integer.valueOf(item.get("sts"));
    int fee = Integer.valueOf(item.get("kode_unik"));
    String date = item.get("tgl_input");
    String transactionType = item.get("jenis");
    // Underscores become spaces, so a type such as a_b shows as a b.
    transactionType = transactionType.replace("_", " ");

    TransactionViewHolder viewHolder = (TransactionViewHolder) holder;

    viewHolder.poNumber.setText(po);

    // The pattern groups digits by threes using the default locale's separator. With a comma
    // separator, 1500000 shows as Rp. 1,500,000.
    DecimalFormat formatCurrency = new DecimalFormat("#,###,###");
    viewHolder.total.setText("Rp. " + formatCurrency.format(total));
    viewHolder.discount.setText("Rp. " + formatCurrency.format(discount));
    viewHolder.grandTotal.setText("Rp. " + formatCurrency.format(grandTotal));
    viewHolder.fee.setText("Rp. " + formatCurrency.format(fee));

    viewHolder.date.setText(date);
    viewHolder.typeText.setText(transactionType);

    // Built on every bind, so it captures this row's id.
    View.OnClickListener detailListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // The id is appended to the query as it is. The intent goes to whichever activity handles
        // that scheme and host, and startActivity throws ActivityNotFoundException if none does.
        String uri = "bookapp://po_detail?id=" + id;

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        context.startActivity(intent);
      }
    };

    // status 0 is unpaid, 2 is paid, anything else has expired and opens no detail
    if (status == 0) {

      viewHolder.status.setText(context.getString(R.string.unpaid));
      viewHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));

      // Holders are recycled, so each status sets or clears the listener.
      viewHolder.container.setOnClickListener(detailListener);
    } else if (status == 2) {

      viewHolder.status.setText(context.getString(R.string.paid));
      viewHolder.status.setBackground(context.getDrawable(R.drawable.text_highlighted));

      viewHolder.container.setOnClickListener(detailListener);
    } else {

      // The expired branch clears any listener set by an earlier bind of this holder, so a reused
      // row opens no detail.
      viewHolder.status.setBackground(context.getDrawable(R.drawable.text_warning));
      viewHolder.status.setText(context.getString(R.string.transaction_expired));
      viewHolder.container.setOnClickListener(null);
    }
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    // Inflated against the parent for layout params without attaching it, because RecyclerView
    // adds the view itself.
    View viewLayout = LayoutInflater.from(context).inflate(R.layout.transaction_item, parent, false);
    return new TransactionViewHolder(viewLayout);
  }

  public class TransactionViewHolder extends RecyclerView.ViewHolder {

    public TextView poNumber, total, discount, fee, date, status, typeText, grandTotal;
    public RelativeLayout container;

    public TransactionViewHolder(@NonNull View view) {
      super(view);

      this.poNumber = view.findViewById(R.id.po);
      this.date = view.findViewById(R.id.date);
      total = view.findViewById(R.id.total);
      discount = view.findViewById(R.id.discount);
      fee = view.findViewById(R.id.fee);
      grandTotal = view.findViewById(R.id.grandTotal);
      this.status = view.findViewById(R.id.status);
      typeText = view.findViewById(R.id.transactionType);
      container = view.findViewById(R.id.container);
    }

  }

}

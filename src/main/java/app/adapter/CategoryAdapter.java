/*
 * Shows categories as rows with a name and a colored accent line. Tapping a row starts
 * CategoryDetail with the category name, id and sub-category string. Every value is read at bind
 * time and captured by that row's click listener.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import id.weldelin.kbk26685c8.CategoryDetail;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public ArrayList<HashMap<String, String>> items;
  public Context context;

  public CategoryAdapter(ArrayList<HashMap<String, String>> items,
                         Context context) {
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

    final String id = item.get("id_kategori");
    final String name = item.get("nama_kategori");
    // The sub-category string is passed on unparsed, under the "data" extra.
    final String subCategories = item.get("data_sub_kategori");

    CategoryViewHolder viewHolder = (CategoryViewHolder) holder;

    viewHolder.name.setText(name);

    // each row gets a random accent color for its line
    int[] colors = context.getResources().getIntArray(R.array.category_colors);
    // A new pick is made on every bind, so a row that scrolls out and back can change color. With
    // 6 colors, nextInt(6) picks an index from 0 to 5. An empty array makes nextInt throw
    // IllegalArgumentException.
    int color = colors[new Random().nextInt(colors.length)];

    viewHolder.line.setBackgroundColor(color);

    // The listener is set on every bind, which replaces the one from this holder's previous row,
    // so a tap opens the category that is shown.
    viewHolder.container.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        Intent newIntent = new Intent(context, CategoryDetail.class);
        newIntent.putExtra("nama_kategori", name);
        newIntent.putExtra("id_kategori", id);
        newIntent.putExtra("data", subCategories);
        context.startActivity(newIntent);
      }
    });
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    // Inflated against the parent for layout params but left unattached, as RecyclerView requires.
    View viewLayout = LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
    return new CategoryViewHolder(viewLayout);
  }

  public class CategoryViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public View line;
    public RelativeLayout container;

    public CategoryViewHolder(@NonNull View view) {
      super(view);

      container = view.findViewById(R.id.container);
      name = view.findViewById(R.id.categoryName);
      line = view.findViewById(R.id.viewLine);
    }

  }

}

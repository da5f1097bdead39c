/*
 * Shows categories as grid cells holding only the name. Tapping a cell starts CategoryDetail with
 * the same three extras CategoryAdapter sends, so CategoryDetail gets the same input from either
 * list.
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

public class CategoryGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public ArrayList<HashMap<String, String>> items;
  public Context context;

  public CategoryGridAdapter(ArrayList<HashMap<String, String>> items,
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
    final CategoryGridViewHolder viewHolder = (CategoryGridViewHolder) holder;

    final String id = item.get("id_kategori");
    final String name = item.get("nama_kategori");
    // A missing key gives null, and that null is still put as the extra.
    final String subCategories = item.get("data_sub_kategori");

    viewHolder.name.setText(item.get("nama_kategori"));

    // The listener is set anew on each bind, so a recycled cell never keeps the category of its
    // earlier row.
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

    // The parent supplies layout params, but the view is not attached here, because RecyclerView
    // adds it.
    View viewLayout = LayoutInflater.from(context).inflate(R.layout.category_grid_item, parent, false);
    return new CategoryGridViewHolder(viewLayout);
  }

  public class CategoryGridViewHolder extends RecyclerView.ViewHolder {

    public TextView name;
    public RelativeLayout container;

    public CategoryGridViewHolder(@NonNull View view) {
      super(view);

      container = view.findViewById(R.id.container);
      name = view.findViewById(R.id.categoryName);
    }

  }

}

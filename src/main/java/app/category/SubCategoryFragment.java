/*
 * Shows sub-categories as a two-column grid in a bottom sheet and reports a tapped row's id and
 * name to a listener. The rows are not fetched here: they come from a JSON array string in the
 * fragment's arguments under "data", which LocalStore's jsonArrayToList turns into the items list
 * that SubCategoryAdapter binds. The caller must set the arguments before the view is created and
 * set listener before the user taps a row.
 */
package app.category;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.api.LocalStore;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SubCategoryFragment extends BottomSheetDialogFragment {

    public Context context;
    public LocalStore dataHelper;
    /**
     * Cleared in onViewCreated before refilling, so a recreated view does not show rows twice.
     */
    public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

    public RecyclerView recyclerView;
    public SubCategoryAdapter adapter;
    public GridLayoutManager layoutManager;

    /**
     * Public and set by the caller; the inner adapter reads it at tap time, so it may be assigned
     * any time before a row is tapped.
     */
    public OnSubCategoryClickListener listener;

    public static SubCategoryFragment newInstance() {
        return new SubCategoryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        dataHelper = LocalStore.getInstance(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sub_category_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Two columns per row.
        layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        try {

            items.clear();
            // The "data" argument must hold a JSON array string. Malformed text throws
            // JSONException, which is only logged, and no adapter is set, so the sheet stays
            // empty.
            JSONArray jsonArray = new JSONArray(getArguments().getString("data"));
            dataHelper.jsonArrayToList(items, jsonArray);

            adapter = new SubCategoryAdapter(items, context);
            recyclerView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner rather than static so each row's click can reach the enclosing fragment's listener.
     */
    public class SubCategoryAdapter extends CategoryAdapter {

        public SubCategoryAdapter(ArrayList<HashMap<String, String>> items, Context context) {
            super(items, context);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            // Casting the holder to CategoryViewHolder requires the base adapter to create that
            // holder type.
            HashMap<String, String> item = this.items.get(position);
            // The id and name are captured at bind time, so a tap reports the values of the row as
            // it was bound.
            final String subId = item.get("id_sub_kategori");
            final String subName = item.get("nama_sub_kategori");

            ((CategoryViewHolder) holder).name.setText(item.get("nama_sub_kategori"));
            ((CategoryViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener has no null check here, so it must be set before any tap.
                    listener.onSelected(subId, subName);
                }
            });
        }
    }

    public interface OnSubCategoryClickListener {
        void onSelected(String id, String name);
    }
}

/*
 * Loads the donation list page by page into one shared list shown by the adapter. onViewCreated
 * resets the paging state and asks for page 1. The scroll callback asks for the next page while
 * offset, the number of items received so far, is below the server's total and no request is
 * running. Each reply adds its items, raises offset by the reply's "show" count and refreshes the
 * list, while a non-200 code shows the server's message instead.
 */
package app.fragment2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContentScrollPriceAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore;

import id.weldelin.kbk26685c8.DonationCart;
import id.weldelin.kbk26685c8.R;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Donation tab of Main: the priced catalogue, paged on scroll, and the button to the cart.
 */
public class DonationFragment extends Fragment {

    public Context context;
    public LocalStore api;
    public RecyclerView donationList;
    public Button cartButton;
    public LinearLayoutManager layoutManager;
    public ArrayList<HashMap<String, String>> items = new ArrayList<>();
    public ContentScrollPriceAdapter adapter;

    /**
     * page is the next page number to request, and offset counts the items received. total is the
     * count the server last reported, and loading is true between sending a request and handling
     * its reply.
     */
    public int page = 1;
    public int offset = 0;
    public int total = 0;
    public int pageSize = 10;
    public boolean loading = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the context in a field and passes it to get the LocalStore instance used for
        // requests.
        api = LocalStore.getInstance(context = getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.donation_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        donationList = view.findViewById(R.id.donationList);
        cartButton = view.findViewById(R.id.btnCart);

        layoutManager = new LinearLayoutManager(context);
        adapter = new ContentScrollPriceAdapter(items, context);
        donationList.setLayoutManager(layoutManager);
        donationList.setAdapter(adapter);
        donationList.addItemDecoration(new LinearSpacingDecoration(8, 0));
        donationList.addOnScrollListener(new c.b.a.a.a.a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int firstVisibleItem) {
                // With pageSize 10 and total 25, offset goes 10, 20, 25 over pages 1 to 3. At 25
                // the check fails, so no fourth page is asked for.
                if(offset < total && !loading) {
                    page++;
                    loadDonations();
                }
            }
        });

        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, DonationCart.class));
            }
        });

        // The fragment's fields outlive its view, so when the view is created again the list and
        // counters are reset before page 1 is loaded, rather than adding page 1 after the old
        // rows.
        page = 1;
        offset = 0;
        items.clear();
        loadDonations();
    }

    public final void loadDonations() {
        loading = true;

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        FormBody body = builder.build();

        api.postBody("https://library.example/api/wl/listDonasi", body, new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                loading = false;
                try {
                    if(result.getInt("code") == 200) {
                        total = result.getInt("total");
                        // A reply with show 0 still updates total but leaves offset and the list
                        // unchanged.
                        if(result.getInt("show") > 0) {
                            offset += result.getInt("show");
                            api.jsonArrayToList(items, result.getJSONArray("data"));
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }
}

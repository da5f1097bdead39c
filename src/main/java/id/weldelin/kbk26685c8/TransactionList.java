/*
 * Gets the first page of orders for every status before showing any tab. loadFirstPage requests
 * one status, stores the reply string in firstPages at the same index, and calls itself for the
 * next index from its callback, so the requests run one after another. When the index reaches the
 * end, setupPager builds one OrderListFragment per status with that status and its stored reply. A
 * failure stops the chain at that status, and its retry resumes from there while keeping earlier
 * replies.
 */
package id.weldelin.kbk26685c8;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapter.SearchPagerAdapter;
import app.api.LocalStore;
import app.fragment2.OrderListFragment;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's orders in one tab per status (unpaid 0, paid 2, expired 1). The first page of each
 * status is asked here in turn and handed to its OrderListFragment as "data".
 */
public class TransactionList extends AppCompatActivity {
    public Context context = this;
    public LocalStore api;
    public View loadingLayout, connectionErrorLayout;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public SearchPagerAdapter pagerAdapter;

    /**
     * statuses, titles and firstPages are parallel arrays by index, so tab i shows statuses[i]
     * under titles[i]. Their order sets the tab order: "0", "2", "1".
     */
    public String[] statuses = {"0", "2", "1"};
    public int[] titles = {R.string.unpaid, R.string.paid, R.string.transaction_expired};
    /**
     * Sized from statuses, so each status has a slot for its reply.
     */
    public String[] firstPages = new String[statuses.length];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_list);

        api = LocalStore.getInstance(context);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.label_transactions));

        loadingLayout = findViewById(R.id.loadingLayout);
        connectionErrorLayout = findViewById(R.id.connectionErrorLayout);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout.setupWithViewPager(viewPager);

        loadFirstPage(0);
    }

    /**
     * Asks the first page of the status at index, then the next one; when all are in, the tabs
     * are built.
     */
    public final void loadFirstPage(int index) {
        // End of the chain. With three statuses, the call with index 3 comes after the replies for
        // 0, 1 and 2 have been stored.
        if (index == statuses.length) {
            loadingLayout.setVisibility(View.GONE);
            setupPager();
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        connectionErrorLayout.setVisibility(View.GONE);

        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", "1");
        builder.add("status", statuses[index]);

        api.postBody("https://library.example/api/wl/listPO", builder.build(), new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject result) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    if (result.getInt("code") == 200) {
                        firstPages[index] = result.toString();
                        // The next request starts only from inside this reply's callback, which
                        // keeps the requests in sequence.
                        loadFirstPage(index + 1);
                    } else {
                        loadingLayout.setVisibility(View.GONE);
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The retry captures the failed index, so replies already stored
                                // are not requested again.
                                loadFirstPage(index);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    public final void setupPager() {
        // As in Main, only the visible tab's fragment is resumed.
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        for (int i = 0; i < statuses.length; i++) {
            Bundle args = new Bundle();
            args.putString("status", statuses[i]);
            // Each fragment gets its status and the full first-page reply as strings.
            args.putString("data", firstPages[i]);

            OrderListFragment fragment = new OrderListFragment();
            fragment.setArguments(args);
            pagerAdapter.addFragment(fragment, getString(titles[i]));
        }
        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}

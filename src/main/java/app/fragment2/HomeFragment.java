/*
 * Fills the home screen from one homepage request. onViewCreated wires the banner pager, a
 * two-column category grid and the top-reader list to their adapters over lists held in fields,
 * then calls loadHome. On a 200 reply loadHome replaces the three lists, notifies their adapters
 * and rebuilds the section area from the "homepage" array, one inflated view per section. Other
 * codes show the reply's "msg" as a toast.
 */
package app.fragment2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.adapter.BannerAdapter;
import app.adapter.CategoryGridAdapter;
import app.adapter.ContentHomeAdapter;
import app.adapter.TopReaderAdapter;
import app.api.LocalStore;

import id.weldelin.kbk26685c8.R;
import id.weldelin.kbk26685c8.SectionDetail;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home tab of Main: banners, categories, the homepage sections with their books, and the top
 * readers, all from one homepage request.
 */
public class HomeFragment extends Fragment {

    public Context context;
    public LocalStore api;

    public ViewPager bannerPager;
    public RecyclerView categoryList, topReaderList;
    public LinearLayout sectionContainer;

    /**
     * The adapters are built over these same lists, so loadHome clears and refills them in place
     * instead of replacing them.
     */
    public ArrayList<HashMap<String, String>> banners = new ArrayList<>();
    public ArrayList<HashMap<String, String>> categories = new ArrayList<>();
    public ArrayList<HashMap<String, String>> topReaders = new ArrayList<>();
    public BannerAdapter bannerAdapter;
    public CategoryGridAdapter categoryAdapter;
    public TopReaderAdapter topReaderAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = LocalStore.getInstance(context = getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_tab, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bannerPager = view.findViewById(R.id.bannerPager);
        categoryList = view.findViewById(R.id.categoryList);
        topReaderList = view.findViewById(R.id.topReaderList);
        sectionContainer = view.findViewById(R.id.sectionContainer);

        bannerAdapter = new BannerAdapter(banners, context);
        bannerPager.setAdapter(bannerAdapter);

        categoryAdapter = new CategoryGridAdapter(categories, context);
        // Two columns, so categories fill the grid row by row, two per row.
        categoryList.setLayoutManager(new GridLayoutManager(context, 2));
        categoryList.setAdapter(categoryAdapter);

        topReaderAdapter = new TopReaderAdapter(topReaders, context);
        topReaderList.setLayoutManager(new LinearLayoutManager(context));
        topReaderList.setAdapter(topReaderAdapter);

        loadHome();
    }

    public final void loadHome() {
        api.postForm("https://library.example/api/wl/listHomepage", new LocalStore.ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    if(result.getInt("code") == 200) {
                        // Cleared first so a second loadHome call does not add the same entries
                        // again.
                        banners.clear();
                        categories.clear();
                        topReaders.clear();
                        // The keys are read in order. If one is missing, the JSONException skips
                        // the rest, so lists filled before it stay filled but none of the adapters
                        // is notified.
                        api.jsonArrayToList(banners, result.getJSONArray("banner"));
                        api.jsonArrayToList(categories, result.getJSONArray("kategori"));
                        api.jsonArrayToList(topReaders, result.getJSONArray("top_reader"));
                        bannerAdapter.notifyDataSetChanged();
                        categoryAdapter.notifyDataSetChanged();
                        topReaderAdapter.notifyDataSetChanged();

                        // Sections are views, not adapter items, so the old ones are removed
                        // before the new set is added in the reply's order.
                        sectionContainer.removeAllViews();
                        JSONArray sections = result.getJSONArray("homepage");
                        for(int i = 0; i < sections.length(); i++) {
                            addSection(sections.getJSONObject(i));
                        }
                    } else {
                        // A non-200 code leaves the lists and sections as they were and only shows
                        // the message.
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * One section: its name, its books in a horizontal list, and the button opening the whole
     * section in SectionDetail.
     */
    public final void addSection(JSONObject section) throws JSONException {
        // Inflated against the container without attaching, so it gets the container's layout
        // parameters and is added only at the end, after its content is set.
        View view = LayoutInflater.from(context).inflate(R.layout.home_section_item, sectionContainer, false);
        // Both are final so the button's click handler can capture them.
        final String id = section.getString("id");
        final String title = section.getString("nama");

        ((TextView) view.findViewById(R.id.sectionName)).setText(title);

        // Each section gets its own list and adapter, filled once from its "data" array, so one
        // section's books never mix with another's.
        ArrayList<HashMap<String, String>> books = new ArrayList<>();
        api.jsonArrayToList(books, section.getJSONArray("data"));
        RecyclerView bookList = view.findViewById(R.id.sectionList);
        bookList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        bookList.setAdapter(new ContentHomeAdapter(books, context));

        Button moreButton = view.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SectionDetail receives the section's id and name as the "id" and "title" extras.
                Intent intent = new Intent(context, SectionDetail.class);
                intent.putExtra("id", id);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });

        sectionContainer.addView(view);
    }
}

/*
 * Shows the user's reading partners in a paged list and lets the user add one by scanning a QR
 * code. loadPartners posts page and limit to the friend-list endpoint and appends the returned
 * rows to partners, the list the adapter displays. The page, offset and total fields from the base
 * activity decide whether scrolling to the end fetches another page. A scanned code is posted to
 * the add-friend endpoint, and on success paging is reset and the list reloads from page one. A
 * local broadcast named BROADCAST_ADD_QR closes the scanner dialog while it is open.
 */
package id.weldelin.kbk26685c8;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import c.b.a.a.a.a;

import app.adapter.BaseListAdapter;
import app.adapter.LinearSpacingDecoration;
import app.api.LocalStore.ApiCallback;
import app.dialog.LoadingDialog;
import app.dialog.QrScannerDialog;

import com.google.zxing.integration.android.IntentIntegrator;

import id.weldelin.kbk26685c8.base.BaseScrollingActivity;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadingPartnerList extends BaseScrollingActivity {

    /**
     * Rows backing the adapter. loadPartners clears it on page one and appends each later page, so
     * the adapter must be notified after every change.
     */
    public ArrayList<HashMap<String, String>> partners = new ArrayList<>();

    public LinearLayoutManager layoutManager;
    public BaseListAdapter adapter;
    /**
     * Set while a page request is in flight so the scroll listener does not start a second request
     * for the same page. It is cleared when the friend-list request completes.
     */
    public boolean isLoading = false;

    public LoadingDialog loadingDialogBuilder;
    public AlertDialog loadingDialog, qrScanDialog;
    public BroadcastReceiver qrReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupToolbar();
        setTitle(getString(R.string.friend_list));

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseListAdapter(partners, context);
        recyclerView.setAdapter(adapter);
        // The listener is handed layoutManager when it is built, so this line must come after the
        // layout manager is assigned above.
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new LinearSpacingDecoration(8, 0));

        loadPartners();

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only page and offset are reset here. Because page is 1, loadPartners itself
                // empties the list and shows the full-screen loader.
                page = 1;
                offset = 0;
                loadPartners();
            }
        });

        // The loading dialog is built before setupQrScanner because the QR result callback shows
        // it and passes it to the add-friend request.
        loadingDialog = (loadingDialogBuilder = new LoadingDialog(context)).create();

        setupQrScanner();

        // setupQrScanner must run before this line because it is what assigns qrReceiver.
        // onDestroy unregisters the same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(qrReceiver, new IntentFilter("BROADCAST_ADD_QR"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_partner, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(qrReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        } else if(item.getItemId() == R.id.nav_add_partner) {
            // Runtime camera permission exists only from Android M, so older versions open the
            // dialog directly. Request code 2002 ties this request to onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 2002);
                } else {
                    qrScanDialog.show();
                }
            } else {
                qrScanDialog.show();
            }
        }
        // Returns true for every item, so the selection is reported as handled even for items not
        // matched above.
        return true;
    }

    /**
     * Builds the scanner dialog and the receiver that closes it. Both fields are read later by the
     * menu, the permission callback and onCreate, so this must run during creation before any of
     * them.
     */
    public final void setupQrScanner() {
        final Intent intent = getIntent();
        IntentIntegrator scanner = new IntentIntegrator(this);
        qrScanDialog = new QrScannerDialog(context, intent, scanner, new QrScannerDialog.ResultListener() {
            @Override
            public void onResult(String text) {
                // The scanned text is sent as a single form field named qr.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("qr", text);
                FormBody body = builder.build();
                loadingDialog.show();
                api.postBody("https://library.example/api/wl/addFriendList", body, new ApiCallback() {
                    @Override
                    public void onAuthError(JSONObject error) {
                        api.broadcastLogout();
                    }

                    @Override
                    public void onCompleted(JSONObject result) {
                        try {
                            // On success the list is rebuilt from the first page, with total also
                            // zeroed so no further page is fetched until the new response sets it.
                            // Any other code shows the server's msg text.
                            if(result.getInt("code") == 200) {
                                page = 1;
                                offset = 0;
                                total = 0;
                                partners.clear();
                                adapter.notifyDataSetChanged();
                                loadPartners();
                            } else {
                                Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, loadingDialog);
            }
        }).create();

        qrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only dismisses the dialog when it is currently showing, so a
                // broadcast while it is closed does nothing.
                if(qrScanDialog.isShowing()) qrScanDialog.dismiss();
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request sent from the add-partner item is handled. An empty
        // grantResults, as when the request is cancelled, counts as refused and shows the warning.
        if(requestCode == 2002) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                qrScanDialog.show();
            } else {
                Toast.makeText(context,getString(R.string.warning_scanner_dialog), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The anonymous subclass receives pageSize and layoutManager. Its onScrolledToEnd fetches the
     * next page only while offset is below total and no request is running. Example with pageSize
     * 10 and total 25: offset goes 10, 20, 25 over pages 1 to 3, and at 25 the check fails, so no
     * fourth page is requested.
     */
    public final a createScrollListener() {
        return new a(pageSize, layoutManager) {
            @Override
            public void onScrolledToEnd(int lastPosition) {
                if(offset < total && !isLoading) {
                    page++;
                    loadPartners();
                }
            }
        };
    }

    public final void loadPartners() {
        // Marked before the request so scroll events during the fetch do not advance page again.
        isLoading = true;

        // Page one is a full reload: the list is emptied, the full-screen loader replaces the
        // content, and the swipe spinner is stopped since the loader takes its place. Later pages
        // only show the load-more footer.
        if(page == 1) {
            loadingLayout.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            partners.clear();
            adapter.notifyDataSetChanged();
        } else {
            loadMoreView.setVisibility(View.VISIBLE);
        }

        FormBody.Builder builder = new FormBody.Builder();
        // The server pages by page number and limit, while offset is counted locally from the rows
        // received.
        builder.add("page", String.valueOf(page));
        builder.add("limit", String.valueOf(pageSize));
        FormBody body = builder.build();

        api.postBody("https://library.example/api/wl/friendList", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                // All loading indicators are reset before the code is checked, so they are cleared
                // on every completed response, including errors.
                isLoading = false;
                loadingLayout.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                loadMoreView.setVisibility(View.GONE);

                try {
                    if(result.getInt("code") == 200) {
                        // total is the server's full row count and show is the number of rows in
                        // this page. A page with a show of zero leaves offset and the list
                        // unchanged.
                        total = result.getInt("total");
                        int show = result.getInt("show");
                        if (show > 0) {
                            offset += result.getInt("show");
                            api.jsonArrayToList(partners, result.getJSONArray("data"));
                            adapter.notifyDataSetChanged();

                        }
                    } else if(result.getInt("code") == 401) {
                        // A 401 code in the body swaps the content for the connection error view.
                        // Its retry button reloads the same page, and each such response replaces
                        // the button's listener rather than adding another.
                        connectionErrorLayout.setVisibility(View.VISIBLE);
                        contentContainer.setVisibility(View.GONE);
                        Button btnRetry = connectionErrorLayout.findViewById(R.id.btnRetry);
                        btnRetry.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                connectionErrorLayout.setVisibility(View.GONE);
                                loadPartners();
                            }
                        });
                    } else {
                        // The failed next page is asked for again on the next scroll.
                        if (page > 1) page--;
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing field leaves the list as it was, and the loaders are already
                    // hidden above.
                    e.printStackTrace();
                }
            }
        }, null);
    }

}

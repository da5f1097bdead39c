/*
 * Checks at start whether a session exists by comparing the stored token with "-", then shows
 * either the sign-in form or the home tabs after restoring the key. login posts the form fields,
 * saves the profile and limits from the reply, and calls showHome. showHome starts ChatService and
 * asks userProfile, and only a 200 reply builds the pager, handing the raw reply to
 * ProfileFragment. logout clears the session, stops ChatService, drops the pager and shows the
 * form.
 */
package id.weldelin.kbk26685c8;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapter.SearchPagerAdapter;
import app.api.LocalStore;
import app.api.LocalStore.ApiCallback;
import app.dialog.LoadingDialog;
import app.fragment2.DonationFragment;
import app.fragment2.HomeFragment;
import app.fragment2.ProfileFragment;
import app.fragment2.ShelfFragment;

import id.weldelin.kbk26685c8.utils.ChatService;

import java.util.HashMap;
import java.util.Iterator;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: the sign-in form while no token is stored, else the tabs (home, shelf, donation,
 * profile). Signing out, or BROADCAST_LOGOUT, clears the session and brings the form back.
 */
public class Main extends AppCompatActivity {

    public Context context = this;
    public LocalStore api;
    public Toolbar toolbar;
    public View loginLayout, homeLayout;
    public EditText usernameInput, passwordInput;
    public Button loginButton;

    public TabLayout tabLayout;
    public ViewPager viewPager;
    public SearchPagerAdapter pagerAdapter;

    public LoadingDialog loadingDialogBuilder;
    public AlertDialog loadingDialog;
    public Intent chatServiceIntent;

    /**
     * Lives from onCreate to onDestroy, so a local BROADCAST_LOGOUT sent while this activity
     * exists, such as from another screen's auth error, brings back the form.
     */
    public BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        api = LocalStore.getInstance(context);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loginLayout = findViewById(R.id.loginLayout);
        homeLayout = findViewById(R.id.homeLayout);
        usernameInput = findViewById(R.id.inputUsername);
        passwordInput = findViewById(R.id.inputPassword);
        loginButton = findViewById(R.id.btnLogin);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // One loading dialog is built once and reused. login shows it and passes it to postBody as
        // the last argument.
        loadingDialog = (loadingDialogBuilder = new LoadingDialog(context)).create();
        chatServiceIntent = new Intent(context, ChatService.class);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // Registered before the session check, so a logout broadcast during the first userProfile
        // request is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(logoutReceiver, new IntentFilter("BROADCAST_LOGOUT"));

        // A stored token of "-" counts as signed out. Any other value is installed with setKey
        // before showHome makes its request.
        if(api.getToken().equals("-")) {
            showLogin();
        } else {
            api.setKey(api.getToken());
            showHome();
        }
    }

    public final void login() {
        FormBody.Builder builder = new FormBody.Builder();
        // The inputs are sent as typed, with no trimming or empty check here, so the server's
        // reply decides.
        builder.add("username", usernameInput.getText().toString());
        builder.add("password", passwordInput.getText().toString());
        FormBody body = builder.build();

        loadingDialog.show();
        api.postBody("https://library.example/api/wl/login", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    // Every key of data is copied as a string, so numbers become text. max_content
                    // and max_day are also stored on their own, and if either is missing getString
                    // throws, which skips showHome and only logs.
                    if(result.getInt("code") == 200) {
                        JSONObject data = result.getJSONObject("data");
                        HashMap<String, String> user = new HashMap<>();
                        Iterator<String> keys = data.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            user.put(key, data.getString(key));
                        }
                        api.saveUserProfile(user);
                        api.setMaxContent(data.getString("max_content"));
                        api.setMaxDay(data.getString("max_day"));
                        showHome();
                    } else {
                        // On failure the server's msg is shown as a toast and the form stays as it
                        // is.
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, loadingDialog);
    }

    public final void showLogin() {
        homeLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        // The password is cleared each time the form is shown, while the username is kept.
        passwordInput.setText("");
    }

    public final void showHome() {
        loginLayout.setVisibility(View.GONE);
        homeLayout.setVisibility(View.VISIBLE);
        // showHome and onResume both call startService. A start with an already running service
        // goes to its onStartCommand and does not create a second instance.
        startService(chatServiceIntent);

        // The profile tab is built from the userProfile reply, so the tabs wait for it.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("dummy", "1");
        FormBody body = builder.build();

        api.postBody("https://library.example/api/wl/userProfile", body, new ApiCallback() {
            @Override
            public void onAuthError(JSONObject error) {
                api.broadcastLogout();
            }

            @Override
            public void onCompleted(JSONObject result) {
                try {
                    if(result.getInt("code") == 200) {
                        // The shared store is marked loaded before the tabs are built.
                        api.loaded = true;
                        // The whole reply, code included, becomes the profile fragment's "data"
                        // argument.
                        setupPager(result.toString());
                    } else {
                        Toast.makeText(context, result.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    public final void setupPager(String profile) {
        Bundle args = new Bundle();
        args.putString("data", profile);
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(args);

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab's fragment reaches
        // RESUMED and the others stop at STARTED.
        pagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.addFragment(new HomeFragment(), getString(R.string.main_tab_home));
        pagerAdapter.addFragment(new ShelfFragment(), getString(R.string.main_tab_shelf));
        pagerAdapter.addFragment(new DonationFragment(), getString(R.string.main_tab_donation));
        // Tab order follows the order of addFragment calls: home, shelf, donation, profile.
        pagerAdapter.addFragment(profileFragment, getString(R.string.main_tab_profile));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Signs out: called by ProfileFragment after executeLogout, and on BROADCAST_LOGOUT.
     */
    public void logout() {
        api.clearSession();
        stopService(chatServiceIntent);
        // pagerAdapter stays null until the first successful userProfile reply, hence the check.
        // refresh runs on the old adapter before the reference is dropped, and the form covers the
        // home layout afterwards.
        if(pagerAdapter != null) {
            pagerAdapter.refresh();
            pagerAdapter = null;
        }
        showLogin();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.nav_search) {
            // Only the search item starts anything, yet true is returned for every item.
            startActivity(new Intent(context, Search.class));
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A Reader that had a discussion stops ChatService when it closes; the poll goes on here.
        if (!api.getToken().equals("-")) startService(chatServiceIntent);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered and the chat service stopped together with the activity.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(logoutReceiver);
        stopService(chatServiceIntent);
        super.onDestroy();
    }
}

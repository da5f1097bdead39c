package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.LocalStore;
import app.client.core.AppConfig;

import com.squareup.picasso.PicassoProvider;

import id.weldelin.kbk26685c8.Main;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import libraryserver.LibraryServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app against the library server replacement (stubs/server), back on its seed data for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {

    /**
     * One server for the whole run, put back on its seed data before every test.
     */
    protected static LibraryServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = LibraryServer.shared();
        server.reset();
        // Every request the app builds goes to the test server from here on.
        AppConfig.server = server.address();
        // Dropped so getInstance builds a store on this test's application and server address.
        LocalStore.instance = null;
        // The broadcast manager outlives a test: a new one, so no screen of an earlier test still receives.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Registers Picasso's provider, which gives Picasso its context before screens load
        // images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Signs a seed user in the way Main stores a sign-in reply. */
    protected LocalStore signIn(String username) throws Exception {
        String token;
        synchronized (server) {   // the lock the server handles requests under
            token = server.db.login(username, "rahasia");
        }
        JSONObject user = server.db.userByToken(token);
        HashMap<String, String> profile = new HashMap<>();
        // The user fields of a sign-in reply; the token and photo URL are added below.
        for (String key : new String[]{"nama", "id_user", "username", "level"}) {
            profile.put(key, user.getString(key));
        }
        profile.put("token", token);
        profile.put("url_foto", server.db.fileUrl(user.getString("photo")));
        LocalStore store = LocalStore.getInstance(app);
        store.saveUserProfile(profile);
        return store;
    }

    /** Runs the main looper until the condition holds (server replies arrive on OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Thirty seconds of real time, so a hung wait fails instead of blocking the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Runs what OkHttp's threads posted to the main thread before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the main looper's clock run (timers, the chat poll, layout). */
    protected static void pass(long millis) {
        // Advances the looper's clock, running posts due in that span; ChatService's 3000 ms poll
        // needs 12 of until's 250 ms steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** waitFor, letting the clock run too. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each check lets 250 ms of clock pass first.
            pass(250);
            return condition.getAsBoolean();
        });
    }

    /** A list's row, once it is laid out. */
    protected static View row(RecyclerView list, int position) throws InterruptedException {
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The user's pull to refresh. */
    protected static void pull(SwipeRefreshLayout layout) throws Exception {
        // The private listener field is called directly, without the gesture or its spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Main as the launcher opens for the signed-in user, moved to one of its tabs. */
    protected static Main mainOnTab(int tab) throws InterruptedException {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // pagerAdapter is set only once Main's own load replies have arrived.
        waitFor(() -> main.pagerAdapter != null);
        main.viewPager.setCurrentItem(tab);
        return main;
    }
}

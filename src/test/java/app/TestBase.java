package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.api.LocalStore;
import app.client.core.AppConfig;

import com.squareup.picasso.PicassoProvider;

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

    protected static LibraryServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = LibraryServer.shared();
        server.reset();
        AppConfig.server = server.address();
        LocalStore.instance = null;
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Signs a seed user in the way Main stores a sign-in reply. */
    protected LocalStore signIn(String username) throws Exception {
        JSONObject user = server.db.userByToken(server.db.login(username, "rahasia"));
        HashMap<String, String> profile = new HashMap<>();
        for (String key : new String[]{"nama", "id_user", "username", "level"}) {
            profile.put(key, user.getString(key));
        }
        profile.put("token", server.db.tokens.entrySet().stream()
                .filter(e -> e.getValue().equals(profile.get("id_user"))).reduce((a, b) -> b).get().getKey());
        profile.put("url_foto", server.db.fileUrl(user.getString("photo")));
        LocalStore store = LocalStore.getInstance(app);
        store.saveUserProfile(profile);
        return store;
    }

    /** Runs the main looper until the condition holds (server replies arrive on OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

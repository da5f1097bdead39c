/*
 * A started, unbound service driven by one Runnable on a main-looper Handler. Each run uploads
 * queued messages for sessionId, fetches pending events, then posts itself again POLL_INTERVAL
 * later, so both requests repeat about every three seconds until onDestroy removes the callback.
 * Each fetched event goes through sendEvent, which picks a broadcast action and extras by the
 * event's type, stores an inbox row, then broadcasts. The session id is the only state carried
 * from one start to the next.
 */
package id.weldelin.kbk26685c8.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.LocalStore;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's link for discussion events while it runs. For the session given as "id_session" it
 * sends the messages stored unsent by saveSentDiscussion; for the signed-in user it polls the
 * server's events and sends each as the local broadcast its receiver reads, also as an inbox row.
 */
public class ChatService extends Service {

    /**
     * Milliseconds between polls, used by postDelayed.
     */
    public static final long POLL_INTERVAL = 3000;

    public LocalStore repository;
    public String sessionId;
    /**
     * Bound to the main looper, so each poll and the callbacks it schedules run on the main
     * thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public Runnable poll = new Runnable() {
        @Override
        public void run() {
            sendNewMessages();
            fetchEvents();
            handler.postDelayed(this, POLL_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        repository = LocalStore.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start without the extra, including a null intent, keeps whatever sessionId this
        // instance already has.
        if (intent != null && intent.getStringExtra("id_session") != null) {
            sessionId = intent.getStringExtra("id_session");
        }
        // Removing the pending poll before posting a new one makes a repeated start restart the
        // cycle at once instead of running several loops side by side.
        handler.removeCallbacks(poll);
        handler.post(poll);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public final void sendNewMessages() {
        // With no session yet nothing is uploaded, but fetchEvents still runs on each poll.
        if (sessionId == null) return;
        // getNewDiscussions marks the rows as being sent ("3"), so a later poll does not send
        // them twice; the server's answer marks them sent ("1") or unsent ("0") again.
        ArrayList<HashMap<String, String>> rows = repository.getNewDiscussions(
                new String[]{sessionId, repository.getUserId()});
        for (final HashMap<String, String> row : rows) {
            try {
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_session", row.get("id_session"));
                builder.add("id_konten", row.get("id_content"));
                // The stored outgoing_msg value is itself a JSON object whose outgoing_msg key
                // holds the text. A row that fails to parse is skipped by the catch below while
                // the other rows are still sent.
                builder.add("message", new JSONObject(row.get("outgoing_msg")).getString("outgoing_msg"));
                repository.postBody("https://library.example/api/wl/sendDiscussionMessage", builder.build(), new LocalStore.ApiCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        // optInt gives 0 when code is missing, so such a reply marks the row "0",
                        // the same as a refused send.
                        String sent = response.optInt("code") == 200 ? "1" : "0";
                        repository.markDiscussionSent(new String[]{sent, row.get("id")});
                    }

                    @Override
                    public void onAuthError(JSONObject errorResponse) {
                        repository.broadcastLogout();
                    }
                }, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public final void fetchEvents() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("dummy", "1");
        repository.postBody("https://library.example/api/wl/discussionEvents", builder.build(), new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    // Any other code leaves the events unread. A JSONException from one event ends
                    // the loop, so the events after it in the same reply are not broadcast.
                    if (response.getInt("code") == 200) {
                        JSONArray events = response.getJSONArray("data");
                        for (int i = 0; i < events.length(); i++) {
                            sendEvent(events.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject errorResponse) {
                repository.broadcastLogout();
            }
        }, null);
    }

    public final void sendEvent(JSONObject event) throws JSONException {
        String type = event.getString("type");
        Intent intent = new Intent();
        if (type.equals("message")) {
            // The incoming message is saved locally before the broadcast, and the id returned by
            // insertDiscussion goes out as last_id.
            long lastId = repository.insertDiscussion(new String[]{
                    event.getString("id_session"), event.getString("sender_id"),
                    event.getString("sender_name"), event.getString("message"), "0",
                    repository.getCurrentDateTime(), event.getString("id_konten")});
            intent.setAction("BROADCAST_INCOMING_MSG");
            intent.putExtra("id_session", event.getString("id_session"));
            intent.putExtra("sender_id", event.getString("sender_id"));
            intent.putExtra("sender_name", event.getString("sender_name"));
            intent.putExtra("message", event.getString("message"));
            intent.putExtra("last_id", lastId);
        } else if (type.equals("accept")) {
            intent.setAction("BROADCAST_ACCEPT_DISCUSSION");
            intent.putExtra("message", event.getString("message"));
        } else if (type.equals("exit")) {
            intent.setAction("BROADCAST_EXIT_DISCUSSION");
            intent.putExtra("id_session", event.getString("id_session"));
            intent.putExtra("message", event.getString("message"));
        } else if (type.equals("invitation")) {
            intent.setAction("BROADCAST_NEW_DISCUSSION");
            intent.putExtra("sender", event.getString("sender_name"));
            intent.putExtra("id_session", event.getString("id_session"));
            intent.putExtra("title", event.getString("title"));
            intent.putExtra("message", event.getString("message"));
            intent.putExtra("sender_image", event.getString("sender_image"));
        } else if (type.equals("annotation")) {
            intent.setAction("BROADCAST_NEW_ANNOTATION");
            intent.putExtra("url", event.getString("url"));
            intent.putExtra("filename", event.getString("filename"));
            intent.putExtra("id_content", event.getString("id_konten"));
        } else if (type.equals("partner")) {
            intent.setAction("BROADCAST_ADD_QR");
        } else {
            // Unknown types return here, with no inbox row and no broadcast.
            return;
        }

        // Every handled type, partner included, must carry title and message. The inbox row reads
        // them with getString, and a missing key throws before the broadcast is sent.
        JSONObject notification = new JSONObject();
        notification.put("title", event.getString("title"));
        notification.put("message", event.getString("message"));
        notification.put("user", repository.getUsername());
        notification.put("read", "0");
        notification.put("date", repository.getCurrentDateTime());
        repository.insertNotification(notification);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

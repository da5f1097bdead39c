/*
 * Robolectric tests of reader discussions. In the first test, one reader invites another, the
 * invitee accepts through ChatService, each side sends a message and one member leaves. The second
 * test checks that Main starts ChatService again when it is shown, and the third checks the
 * warnings when a book has no other readers and no discussions. The helpers share the chat
 * controller field: chat() builds the service once and hands it each later intent. leave() closes
 * the reader and destroys the service, so each user switch begins without a running service.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.api.LocalStore;

import id.weldelin.kbk26685c8.utils.ChatService;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DiscussionTest extends ReaderTestBase {

    /**
     * The one ChatService controller used by these helpers; null means no service is running.
     * chat() sets it and leave() clears it.
     */
    private ServiceController<ChatService> chat;

    /** Runs ChatService for an intent as the system does (a second start reaches the running service). */
    private void chat(Intent intent) {
        // The service is built only on the first call, so a second start delivers its intent to
        // the running instance instead of creating a new one.
        if (chat == null) chat = Robolectric.buildService(ChatService.class, intent).create();
        chat.withIntent(intent).startCommand(0, 1);
    }

    private Intent lastStartedService() {
        Intent last = null;
        // Drains the queue of started services and keeps the newest, or returns null if none was
        // started. Because the older entries are consumed, a later call sees only services started
        // after this one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) last = next;
        return last;
    }

    private void leave() {
        close();
        // Destroying the service and nulling the field means the next signed-in user gets a newly
        // created service.
        if (chat != null) chat.destroy();
        chat = null;
    }

    private static boolean has(ArrayList<HashMap<String, String>> chat, int type, String message) {
        for (HashMap<String, String> row : chat) {
            // message_type is stored as text, so the int type is compared through String.valueOf;
            // the message is compared with equals called on the argument.
            if (row.get("message_type").equals(String.valueOf(type)) && message.equals(row.get("message"))) return true;
        }
        return false;
    }

    /** Opens the book's first discussion from the chat menu's list and runs the session's ChatService. */
    private Reader openDiscussion(String user) throws Exception {
        signIn(user);
        Reader reader = open("1");
        shadowOf(reader).clickMenuItem(R.id.navigation_chat);
        // The book must list exactly one discussion before its first row is clicked.
        waitFor(() -> reader.discussionList.size() == 1);
        row(reader.discussionListView, 0).findViewById(R.id.container).performClick();
        // Clicking the discussion starts ChatService for that session; the newest started intent
        // is then run.
        chat(lastStartedService());
        return reader;
    }

    private void send(Reader reader, String message) throws Exception {
        reader.chatInput.setText(message);
        reader.chatSendButton.performClick();
        // Polls until the fake server's event log contains the text, reading it under the server
        // object's lock, so the message is known to have reached the server.
        until(() -> {
            synchronized (server) {
                return server.db.events.toString().contains(message);
            }
        });
    }

    /** Budi borrows book 1; Andi opens it and invites him, the one other reader, to a discussion; the session. */
    private String andiInvitesBudi() throws Exception {
        signIn("budi");
        // Budi borrows book 1 first so that he appears as another reader when Andi searches from
        // the same book.
        post("https://books.example/api/wl/requestPinjam", "id_konten", "1");

        signIn("andi");
        Reader andi = open("1");
        andi.navigationView.getMenu().performIdentifierAction(R.id.nav_find_user, 0);
        until(() -> andi.readerChooserLayout.getVisibility() == View.VISIBLE);
        assertEquals("Budi Hartono", andi.readers.get(0).get("nama"));
        row(andi.finderList, 0).findViewById(R.id.checkbox).performClick();
        andi.btnDiscussion.performClick();
        Dialog invitation = ShadowDialog.getLatestDialog();
        ((EditText) invitation.findViewById(R.id.message)).setText("Yuk bahas bab dua");
        invitation.findViewById(R.id.btnSend).performClick();
        // sessionId reads "-" until the invitation has produced a session.
        waitFor(() -> !andi.sessionId.equals("-"));
        return andi.sessionId;
    }

    @Test
    public void readersInviteAcceptChatAndExit() throws Exception {
        String session = andiInvitesBudi();
        leave();

        // Budi's ChatService (Main keeps one running) brings the invitation; he accepts it.
        signIn("budi");
        Reader budi = open("1");
        // A plain start intent with no session data, like the one Main sends.
        chat(new Intent(app, ChatService.class));
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAccept).performClick();
        waitFor(() -> session.equals(budi.sessionId) && budi.discussionLayout.getVisibility() == View.VISIBLE);
        // Accepting makes the reader start ChatService for the session, and that newest intent is
        // run here.
        chat(lastStartedService());
        send(budi, "Halo Andi");
        leave();

        // Andi's message list holds Budi's message, read; his reply goes out, then he exits.
        Reader andiAgain = openDiscussion("andi");
        // After the acceptance the discussion lists two members.
        assertEquals("2", andiAgain.discussionList.get(0).get("member"));
        until(() -> has(andiAgain.chatMessages, Reader.DISCUSSION_INCOMING, "Halo Andi"));
        LocalStore store = andiAgain.repository;
        // For this session one stored message matches the middle filter "1" and none matches "0",
        // which agrees with Budi's message being held as read.
        assertEquals(1, store.countDiscussionsBySession(new String[]{session, "1", "1"}));
        assertEquals(0, store.countDiscussionsBySession(new String[]{session, "0", "1"}));
        send(andiAgain, "Halo Budi");
        andiAgain.btnExitGroup.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> andiAgain.discussionLayout.getVisibility() == View.GONE);
        leave();

        Reader budiAgain = openDiscussion("budi");
        // Budi sees Andi's reply, plus a join-type row announcing that Andi left the discussion.
        until(() -> has(budiAgain.chatMessages, Reader.DISCUSSION_INCOMING, "Halo Budi")
                && has(budiAgain.chatMessages, Reader.DISCUSSION_JOIN, "Andi Pratama keluar dari diskusi"));
    }

    @Test
    public void mainPollsAgainWhenItShowsAfterAReaderWithADiscussionClosed() throws Exception {
        signIn("andi");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Main stays paused and stopped while the other screens run, so the test can later bring
        // it back.
        main.pause().stop();
        andiInvitesBudi();
        leave();   // the Reader stops ChatService
        // Called only to empty the started-service queue, so that the next call returns the intent
        // sent by Main's restart.
        lastStartedService();

        signIn("budi");
        // An action by Budi that the final wait expects to reach Andi as one unread notification.
        post("https://library.example/api/wl/addFriendList", "qr", "QR-ANDI-7731");
        LocalStore store = signIn("andi");
        // Bringing Main back to the foreground must start ChatService again.
        main.restart().start().resume();
        Intent restarted = lastStartedService();
        assertEquals(ChatService.class.getName(), restarted.getComponent().getClassName());
        chat(restarted);
        until(() -> store.getUnreadNotificationCount() == 1);
        chat.destroy();
    }

    @Test
    public void noOtherReadersAndNoDiscussionsShowTheWarnings() throws Exception {
        signIn("andi");
        Reader reader = open("2");
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_find_user, 0);
        // Book 2 has no other readers, so the finder layout hides and the no_readers toast is
        // shown.
        until(() -> reader.findReaderLayout.getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.no_readers), ShadowToast.getTextOfLatestToast());
        shadowOf(reader).clickMenuItem(R.id.navigation_chat);
        waitFor(() -> app.getString(R.string.warning_no_active_discussion).equals(ShadowToast.getTextOfLatestToast()));
    }
}

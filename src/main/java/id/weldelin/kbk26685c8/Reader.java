/*
 * Runs the book-reading screen and a group discussion beside it. The launch intent's JSON supplies
 * book and reading data. An annotation file is fetched first if one is named, then the book file,
 * which is read into bytes and opened off the UI thread. The UI thread then wires the viewer's
 * listeners, sounds, navigation drawer and, in read mode, the read-status and idle timers.
 * Discussion state (sessionId, chatMessages, the chat service intent) is shared by the menu,
 * drawer, chat panel and five local broadcast receivers. Closing reports the return in read mode,
 * then uploads exported annotations or deletes the server copy, and finishes.
 */
package id.weldelin.kbk26685c8;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DiscussionAdapter;
import app.adapter.DiscussionListAdapter;
import app.adapter.LinearSpacingDecoration;
import app.adapter.ReaderListAdapter;
import app.api.ImageTransform;
import app.api.LocalStore;
import app.api.PdfLoader;
import app.dialog.AnnotationDialog;
import app.dialog.ChoiceDialog;
import app.dialog.CitationDialog;
import app.dialog.ColorSettingDialog;
import app.dialog.CommentDialog;
import app.dialog.CopyTextDialog;
import app.dialog.LoadingDialog;
import app.dialog.ReaderInvitationDialog;
import app.dialog.ReaderPermissionDialog;
import app.dialog.ReadingPartnerDialog;
import app.dialog.SelectDialog;

import app.client.core.AppConfig;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.squareup.picasso.RequestCreator;

import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotNote;
import com.epapyrus.plugpdf.core.annotation.AnnotToolEventListener;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotToolSelect;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.PageViewListener;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import id.weldelin.kbk26685c8.utils.ChatService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reader extends AppCompatActivity implements ColorPickerDialogListener {

    /**
     * Starts as "-". It is replaced when a discussion-list entry is clicked, an invitation is
     * accepted, or a sent invitation returns a session. It is posted by exitDiscussion, passed to
     * ChatService, and compared with the id_session extra of incoming and exit broadcasts.
     */
    public String sessionId = "-";
    /**
     * Set to true on accepting an invitation, on sending a chat message and in startDiscussion.
     * acceptReceiver only notifies the adapter once this is true.
     */
    public boolean discussionJoined = false;
    /**
     * Chat rows as string maps with keys message, message_type (a DISCUSSION_* constant as a
     * decimal string), name, date and time. The session-click handler swaps in a new list object
     * with a new adapter. The other paths add to the list in place and notify.
     */
    public ArrayList<HashMap<String, String>> chatMessages = new ArrayList<>();
    /**
     * Kept so the running ChatService can be stopped before another session starts it again, and
     * in onDestroy.
     */
    public Intent chatServiceIntent;
    /**
     * The three players and their asset descriptors are filled by loadSounds. It runs only after
     * the book opens, so they are null before then.
     */
    public MediaPlayer invitationPlayer;
    public AssetFileDescriptor invitationAsset;
    public AssetFileDescriptor incomingAsset;
    public MediaPlayer incomingPlayer;
    /**
     * Created together in startTimers, and only in read mode. So one null check on idleTimer
     * covers both of them.
     */
    public CountDownTimer readStatusTimer, idleTimer;
    /**
     * Holds 1 once the first page shows or the user scrolls, and drops to 0 when the idle timer
     * runs out. The status timer only pings while it is 1.
     */
    public int readStatus = 0;

    public boolean gestureReset = false;

    /**
     * This activity, used as the Context for dialogs, adapters, requests and the broadcast
     * manager.
     */
    public Context context = this;
    public Button btnCancelFind;
    /**
     * readers holds the last findReaders result, with a "selected" value per entry that decides
     * who is invited. discussionList holds the discussion sessions fetched for this book.
     */
    public ArrayList<HashMap<String, String>> readers = new ArrayList<>(), discussionList = new ArrayList<>();
    public LinearLayoutManager finderLayoutManager, discussionListManager;
    public RecyclerView finderList, chatView, discussionListView;
    public DiscussionAdapter chatAdapter;
    public DiscussionListAdapter discussionAdapter;
    public EditText searchKeyword;
    public EditText chatInput;
    public View.OnClickListener chatSendListener;
    public LinearLayoutManager chatLayoutManager;
    public ReaderListAdapter readerListAdapter;
    public ImageButton btnViewBook, btnExitGroup, chatSendButton;
    public ImageButton btnSearchPrev, btnSearchNext;
    public Button btnDiscussion, btnCancelInvite;
    public CheckBox checkboxAll;
    /**
     * Panels over the viewer. Most view switches hide or show one of these and set readerView's
     * visibility to match.
     */
    public View findReaderLayout, readerChooserLayout, discussionLayout, discussionListLayout, loadingLayout;

    public ReaderView readerView;
    public ImageView coverImage;
    public RelativeLayout searchBar;
    /**
     * True when the intent names an annotation file. It is cleared if that download fails, and it
     * gates the XFDF import on the first page.
     */
    public boolean hasAnnotationFile = false;
    public boolean documentOpened;
    /**
     * Lets onGoToPage run its one-time setup (seek bar, annotation import, restoring the page) on
     * its first call only.
     */
    public boolean firstPageLoad = true;
    /**
     * Set from the intent and toggled by the search menu item. The prev/next buttons act only
     * while it is true.
     */
    public boolean searchMode = false;
    public boolean discussionLoaded = false;
    /**
     * From the "read_mode" extra, true by default. When false, readId is "-", no timers run, and
     * closing skips the return request.
     */
    public boolean readMode = true;

    public int savedPageIndex = 0;
    /**
     * Count of leading pages labelled in roman numerals. copyText uses it to turn a page index
     * into the printed page label.
     */
    public int romanPageCount;
    /**
     * The read-aloud value from the intent. Text-to-speech is used only when it equals 1.
     */
    public int readAloud;
    /**
     * Paging state for loadDiscussionList. The page starts at 1, with up to 100 rows per request,
     * and discussionTotal comes from the server's "total".
     */
    public int discussionTotal = 0;
    public int discussionShown = 0;
    public int discussionLimit = 100;
    public int discussionPage = 1;

    public String coverUrl, bookId, title, androidFileName, author, publisher, publishYear, isbn;
    public String mlaStyle, chicagoStyle, turabianStyle, apaStyle, harvardStyle, ieeeStyle;
    public String annotationFileUrl, annotationFileName, readId, language;
    public File bookFile, annotationFile;

    public TextView pageNumberView;
    public SeekBar pageSeekBar;

    public NavigationView navigationView;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;

    public PdfLoader pdfLoader;
    public TextView citationsView;
    public TextView titleView;

    /**
     * LocalStore singleton that provides posting with the loading dialog, local discussion
     * storage, file helpers and user details used across this screen.
     */
    public LocalStore repository;

    public TextView unreadBadge;
    public MenuItem chatMenuItem;
    public int unreadCount = 0;

    public LoadingDialog loadingDialogBuilder;
    /**
     * A single loading dialog shared by most requests. It is shown before each post and handed to
     * postBody with it.
     */
    public AlertDialog loadingDialog;
    public TextToSpeech tts;
    public MediaPlayer pageFlipPlayer;
    public AssetFileDescriptor pageFlipAsset;

    /**
     * Citation text keyed by short style codes (mla, chg, trb, apa, hrv, iee) and handed whole to
     * CitationDialog.
     */
    public HashMap<String, String> citationStyles = new HashMap<>();

    /**
     * Receives BROADCAST_NEW_ANNOTATION. For the open book, it downloads the shared annotation
     * JSON into the files directory under the broadcast's filename, reads it back and draws it
     * with applyAnnotation. Broadcasts for other content ids are ignored.
     */
    public BroadcastReceiver annotationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("url");
            String filename = intent.getStringExtra("filename");
            String contentId = intent.getStringExtra("id_content");
            // A missing id_content extra is null, which equals() treats as a mismatch, so such a
            // broadcast is dropped.
            if (bookId.equals(contentId)) {
                // A filename that would resolve outside the files directory, or no filename, gives
                // null and ends the handling here.
                File file = filesDirEntry(filename);
                if (file == null) return;
                // An older copy under the same name is removed first, so the read-back below sees
                // only the new download.
                if (file.exists()) file.delete();
                LoadBuilder<Builders.Any.B> br = Ion.with(context);
                br.load("GET", AppConfig.resolve(url));
                ((Builders.Any.B) br).setHeader(repository.apiParams).asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
                    @Override
                    public void onCompleted(Exception e, Response<InputStream> result) {
                        if (e == null) {
                            // Only a 200 response is written and applied. Transport errors and
                            // other status codes leave nothing on screen.
                            if (result.getHeaders().code() == 200) {
                                InputStream is = result.getResult();
                                try {
                                    FileOutputStream fos = new FileOutputStream(file);
                                    repository.copyStream(is, fos);
                                    // The JSON is read back from internal storage by name rather
                                    // than from the stream, so it must have been fully copied to
                                    // disk first.
                                    String annotJson = repository.readInternalFile(filename);
                                    applyAnnotation(annotJson);
                                } catch (FileNotFoundException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Receives BROADCAST_NEW_DISCUSSION. It shows the sender's name, photo, title and message in a
     * permission dialog, and joins the session only if the user accepts.
     */
    public BroadcastReceiver discussionInviteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fullName = intent.getStringExtra("sender");
            String sessionId = intent.getStringExtra("id_session");
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("message");
            String profileImage = intent.getStringExtra("sender_image");

            ReaderPermissionDialog permissionDialog = new ReaderPermissionDialog(Reader.this, sessionId, new ReaderPermissionDialog.OnAcceptListener() {
                @Override
                public void onAccept(String sessionId) {
                    loadingDialog.show();
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("id_session", sessionId);
                    FormBody formBody = builder.build();
                    // Accepting posts the session id. On code 200 this screen adopts that session
                    // and opens the chat panel with a "you joined" notice. Any other code shows
                    // the server's msg text.
                    repository.postBody("https://library.example/api/wl/acceptDiscussionInvitation", formBody, new LocalStore.ApiCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                if (code == 200) {
                                    discussionJoined = true;
                                    Reader.this.sessionId = sessionId;
                                    discussionJoined = true;
                                    startDiscussion(getString(R.string.you_join_discussion));
                                } else {
                                    Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onAuthError(JSONObject errorResponse) {
                            // As in every request on this screen, an authentication error is
                            // turned into an app-wide logout broadcast.
                            repository.broadcastLogout();
                        }
                    }, loadingDialog);
                }
            });
            permissionDialog.setTitle(title);
            permissionDialog.setMessage(message);
            permissionDialog.setFullName(fullName);
            permissionDialog.loadProfileImage(profileImage);
            // The dialog is built before the sound plays, so the tone and the dialog appear
            // together.
            Dialog materialDialog = permissionDialog.create();
            // The invitation sound relies on loadSounds having run, which happens only after the
            // book opens. An invite that arrives earlier is shown without it.
            if (invitationPlayer != null) invitationPlayer.start();
            materialDialog.show();
        }
    };

    /**
     * Receives BROADCAST_ACCEPT_DISCUSSION and appends a join notice to the chat. The row is
     * always stored. The adapter is notified only after joining, because before that it may not be
     * attached to chatView.
     */
    public BroadcastReceiver acceptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            HashMap<String, String> item = new HashMap<>();
            item.put("message_type", String.valueOf(DISCUSSION_JOIN));
            item.put("message", intent.getStringExtra("message"));
            chatMessages.add(item);
            if (discussionJoined) {
                chatAdapter.notifyItemInserted(chatMessages.size() - 1);
            }
        }
    };

    /**
     * Receives BROADCAST_INCOMING_MSG. It plays the incoming tone, adds the message to the open
     * chat when it belongs to the current session, and refreshes the unread badge.
     */
    public BroadcastReceiver incomingMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (incomingPlayer != null) incomingPlayer.start();
            // Incoming messages are shown only when the chat panel is visible and belong to the
            // current session. The sound (once the book has opened) and the badge refresh happen
            // in every case.
            if (discussionLayout.getVisibility() == View.VISIBLE) {
                String sessionId = intent.getStringExtra("id_session");
                if (sessionId.equals(Reader.this.sessionId)) {
                    String senderId = intent.getStringExtra("sender_id");
                    String senderName = intent.getStringExtra("sender_name");
                    String message = intent.getStringExtra("message");
                    String date = repository.getCurrentDateTime();
                    // getCurrentDateTime's text is split at spaces. The first part becomes the
                    // row's date and the second its time, matching the rows built when sending.
                    String[] dateParts = date.split(" ");
                    HashMap<String, String> item = new HashMap<>();
                    item.put("message", message);
                    item.put("message_type", String.valueOf(DISCUSSION_INCOMING));
                    item.put("name", senderName);
                    item.put("date", dateParts[0]);
                    item.put("time", dateParts[1]);
                    chatMessages.add(item);
                    chatAdapter.notifyDataSetChanged();
                    chatView.scrollToPosition(chatMessages.size() - 1);
                    // A last_id of -1 means the extra was absent. Otherwise the stored messages up
                    // to that id are marked through markDiscussionRead, since the user is looking
                    // at them now.
                    long lastId = intent.getLongExtra("last_id", -1);
                    if (lastId != -1) {
                        String[] values = new String[]{"1", String.valueOf(lastId)};
                        repository.markDiscussionRead(values);
                    }
                }
            }
            // Runs even when the message was not shown, so the badge counts messages that arrived
            // while the panel was hidden.
            updateUnreadBadge();
        }
    };

    /**
     * Receives BROADCAST_EXIT_DISCUSSION and shows the leave notice as a join-type row. It does
     * this only while the chat panel is visible and the broadcast's id_session matches the current
     * session.
     */
    public BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (discussionLayout.getVisibility() == View.VISIBLE) {
                String sessionId = intent.getStringExtra("id_session");
                if (Reader.this.sessionId.equals(sessionId)) {
                    HashMap<String, String> item = new HashMap<>();
                    item.put("message_type", String.valueOf(DISCUSSION_JOIN));
                    item.put("message", intent.getStringExtra("message"));
                    chatMessages.add(item);
                    chatAdapter.notifyItemInserted(chatMessages.size() - 1);
                    chatView.scrollToPosition(chatAdapter.getItemCount() - 1);
                }
            }
        }
    };

    /**
     * Asks for confirmation and then closes. In read mode it first posts the return (book id, read
     * id and current page). On code 200 it goes on to closeBook, which saves annotations. Any
     * other code or an unreadable reply finishes at once without saving annotations.
     */
    public final void confirmCloseBook() {
        ChoiceDialog choiceDialog = new ChoiceDialog(context);
        choiceDialog.setTitle(getString(R.string.attention));
        choiceDialog.setMessage(getString(R.string.close_the_book));
        choiceDialog.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choiceDialog.dialog.dismiss();
                if(readMode) {
                    // Both timers are cancelled first, so neither an idle timeout nor a status
                    // ping can fire while the return request is in flight. They don't exist yet
                    // while the book is still loading.
                    if (idleTimer != null) {
                        readStatusTimer.cancel();
                        idleTimer.cancel();
                    }
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("id_konten", bookId);
                    builder.add("id_baca", readId);
                    // The page index reached is sent with the return. loadIntentData later reads
                    // page_index from the launch data as savedPageIndex.
                    builder.add("page_index", String.valueOf(readerView.getPageIdx()));
                    FormBody formBody = builder.build();
                    loadingDialog.show();
                    repository.postBody("https://library.example/api/wl/bookReturn", formBody, new LocalStore.ApiCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                if (code == 200) {
                                    closeBook();
                                } else {
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                finish();
                            }
                        }

                        @Override
                        public void onAuthError(JSONObject errorResponse) {
                            repository.broadcastLogout();
                        }
                    }, loadingDialog);
                } else {
                    closeBook();
                }
            }
        });
        choiceDialog.create().show();
    }

    /**
     * Copies selected text in two server steps. A "check" post with the page count returns the
     * remaining allowance ("sisa"), shown in CopyTextDialog. When the user confirms, an "input"
     * post records the page label and text. Only a 200 reply to that second post puts the text on
     * the clipboard. In both steps a 401 code shows the network error toast instead of logging
     * out.
     */
    public final void copyText(final String text) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("type", "check");
        builder.add("id_konten", bookId);
        builder.add("total", String.valueOf(readerView.getPageCount()));
        FormBody formBody = builder.build();
        loadingDialog.show();
        repository.postBody("https://library.example/api/wl/copyTextInfo", formBody, new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    final int code = response.getInt("code");
                    if (code == 200) {
                        CopyTextDialog copyDialog = new CopyTextDialog(context, new CopyTextDialog.CopyTextListener() {
                            @Override
                            public void onTextCopy(String copiedText) {
                                int currentPage = readerView.getPageIdx();
                                String page = "";
                                // The first romanPageCount page indices are front matter labelled
                                // in roman numerals. Later pages are renumbered from one after
                                // them. With romanPageCount 4, index 2 gives the roman form of 3
                                // and index 6 gives "3".
                                if (currentPage < romanPageCount) {
                                    page = LocalStore.toRoman(currentPage + 1);
                                } else {
                                    page = String.valueOf(currentPage - romanPageCount + 1);
                                }
                                // Captured as a final copy so the inner callback can use the label
                                // in the clipboard text.
                                final String pageString = page;
                                FormBody.Builder builder = new FormBody.Builder();
                                builder.add("id_konten", bookId);
                                builder.add("type", "input");
                                builder.add("total", String.valueOf(readerView.getPageCount()));
                                builder.add("page", pageString);
                                builder.add("text", text);
                                FormBody formBody = builder.build();
                                loadingDialog.show();
                                repository.postBody("https://library.example/api/wl/copyTextInfo", formBody, new LocalStore.ApiCallback() {
                                    @Override
                                    public void onCompleted(JSONObject response) {
                                        try {
                                            int code = response.getInt("code");
                                            if (code == 200) {
                                                ClipboardManager clipboard = (ClipboardManager)
                                                        context.getSystemService(CLIPBOARD_SERVICE);
                                                // The clip is the quoted text, a blank line, then
                                                // labelled lines for title, page, text, author,
                                                // publisher, year and ISBN, so a paste carries its
                                                // own citation.
                                                ClipData clip = ClipData.newPlainText("Bookshelf", text +
                                                        "\n\n" + getString(R.string.book_title) + title + "\n"
                                                        + getString(R.string.book_page) + pageString + "\n" + getString(R.string.book_text_copy) + text + "\n" +
                                                        getString(R.string.book_author) + author + "\n" +
                                                        getString(R.string.book_publisher) + publisher + "\n" +
                                                        getString(R.string.book_year) + publishYear + "\n" +
                                                        getString(R.string.book_isbn) + isbn);
                                                clipboard.setPrimaryClip(clip);
                                                Toast.makeText(context, getString(R.string.text_copied),
                                                        Toast.LENGTH_SHORT).show();
                                                // Tells other parts of the app that a quote was
                                                // taken. The intent carries no extras.
                                                Intent intent = new Intent("BROADCAST_QUOTE");
                                                LocalBroadcastManager.getInstance(context)
                                                        .sendBroadcast(intent);
                                            } else if (code == 401) {
                                                Toast.makeText(context,
                                                        getString(R.string.error_network),
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(context,
                                                        response.getString("msg"),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onAuthError(JSONObject errorResponse) {
                                        repository.broadcastLogout();
                                    }
                                }, loadingDialog);
                            }
                        });
                        // The dialog shows the server's remaining-allowance value beside the text
                        // before anything is recorded.
                        copyDialog.setCopyInfo(response.getString("sisa"), text);
                        copyDialog.create().show();
                    } else if (code == 401) {
                        Toast.makeText(context,
                                getString(R.string.error_network),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,
                                response.getString("msg"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject errorResponse) {
                repository.broadcastLogout();
            }
        }, loadingDialog);
    }

    /**
     * Leaves the current session on the server. On code 200 the chat panel is replaced by the
     * book. The discussion list is also marked for reload, so the next chat-menu tap fetches page
     * 1 again and the left session no longer shows.
     */
    public final void exitDiscussion() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_session", sessionId);
        builder.add("name", repository.getFullName());
        FormBody formBody = builder.build();
        loadingDialog.show();
        repository.postBody("https://library.example/api/wl/exitDiscussion", formBody, new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        discussionLayout.setVisibility(View.GONE);
                        readerView.setVisibility(View.VISIBLE);
                        if (discussionLoaded) {
                            discussionPage = 1;
                            discussionLoaded = false;
                        }
                    } else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject errorResponse) {
                repository.broadcastLogout();
            }
        }, loadingDialog);
    }

    /**
     * Sets up the screen and starts loading the book. initViews must run before loadIntentData,
     * which writes into the drawer header views and then starts the downloads.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);
        repository = LocalStore.getInstance(context);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        Intent intent = getIntent();
        // Read before loadIntentData, because that method picks readId from it.
        readMode = intent.getBooleanExtra("read_mode", true);

        initViews();

        loadIntentData();

        // The receivers stay registered until onDestroy. Broadcasts that arrive before the book
        // opens still reach them, so the handlers check for players that may not exist yet.
        LocalBroadcastManager.getInstance(context).registerReceiver(annotationReceiver,
                new IntentFilter("BROADCAST_NEW_ANNOTATION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(discussionInviteReceiver,
                new IntentFilter("BROADCAST_NEW_DISCUSSION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(acceptReceiver,
                new IntentFilter("BROADCAST_ACCEPT_DISCUSSION"));
        LocalBroadcastManager.getInstance(context).registerReceiver(incomingMsgReceiver,
                new IntentFilter("BROADCAST_INCOMING_MSG"));
        LocalBroadcastManager.getInstance(context).registerReceiver(exitReceiver,
                new IntentFilter("BROADCAST_EXIT_DISCUSSION"));

    }

    /**
     * Inflates the search and chat items. The chat item's custom action view holds the unread
     * badge, which starts hidden until updateUnreadBadge counts messages.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_searching, menu);
        chatMenuItem = menu.findItem(R.id.navigation_chat);
        if(chatMenuItem != null) {
            View actionView = chatMenuItem.getActionView();
            unreadBadge = actionView.findViewById(R.id.unreadMessage);
            unreadBadge.setVisibility(View.GONE);
            // A menu item with a custom action view does not route its own clicks to
            // onOptionsItemSelected, so the click is forwarded by hand.
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(chatMenuItem);
                }
            });
        }
        return true;
    }

    /**
     * Stops speech, timers and the chat service, unregisters all five receivers, and releases
     * players and asset descriptors. Everything runs in one try block, so an exception skips the
     * steps after it, but super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if(tts != null) {
                tts.stop();
                tts.shutdown();
            }
            if(readMode) {
                if(idleTimer != null) {
                    idleTimer.cancel();
                    readStatusTimer.cancel();
                }
            }
            if(chatServiceIntent != null) stopService(chatServiceIntent);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(annotationReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(discussionInviteReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(acceptReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(incomingMsgReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(exitReceiver);
            // The players and their asset descriptors exist once the book has opened.
            if (pageFlipPlayer != null) pageFlipPlayer.release();
            if (invitationPlayer != null) invitationPlayer.release();
            if (incomingPlayer != null) incomingPlayer.release();
            if (pageFlipAsset != null) pageFlipAsset.close();
            if (invitationAsset != null) invitationAsset.close();
            if (incomingAsset != null) incomingAsset.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The search item toggles the search bar, hiding an open chat panel first. The chat item opens
     * the discussion list over the viewer and fetches it only once, until exitDiscussion clears
     * discussionLoaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.navigation_search) {
            if (!searchMode) {
                searchMode = true;
                if (discussionLayout.getVisibility() == View.VISIBLE) {
                    discussionLayout.setVisibility(View.GONE);
                    readerView.setVisibility(View.VISIBLE);
                }
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchMode = false;
                searchBar.setVisibility(View.GONE);
            }
        }
        if (item.getItemId() == R.id.navigation_chat) {
            discussionListLayout.setVisibility(View.VISIBLE);
            readerView.setVisibility(View.GONE);
            if (!discussionLoaded) {
                discussionLoaded = true;
                loadDiscussionList();
            }
        }
        return true;
    }

    /**
     * Looks up every view, builds the loading dialog and the chat and list adapters, and attaches
     * click handlers that don't need the opened document. It ends by showing the loading layout,
     * which openBook hides once the document is ready.
     */
    public final void initViews() {
        drawerLayout = findViewById(R.id.drawerLayout);

        // Opening the drawer switches the viewer back to VIEW gestures, so an annotation tool
        // picked earlier stops catching touches while the user chooses a new action.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                gestureReset = false;
                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
            }
        };
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.colorCloud));
        toggle.syncState();

        navigationView = findViewById(R.id.navigationView);
        FrameLayout contentFrame = findViewById(R.id.frameLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        findReaderLayout = findViewById(R.id.findReaderLayout);
        btnCancelFind = findReaderLayout.findViewById(R.id.btnCancel);

        readerView = findViewById(R.id.readerView);

        View navHeader = navigationView.getHeaderView(0);
        coverImage = navHeader.findViewById(R.id.imageCover);
        citationsView = navHeader.findViewById(R.id.citations);
        titleView = navHeader.findViewById(R.id.bookTitle);

        RelativeLayout bottomHeader = findViewById(R.id.bottomHeader);
        pageSeekBar = findViewById(R.id.pageProgressBar);
        pageNumberView = findViewById(R.id.pageNumber);

        searchBar = findViewById(R.id.searchBar);
        searchKeyword = findViewById(R.id.searchKeyword);
        btnSearchNext = findViewById(R.id.btnSearchNext);
        btnSearchPrev = findViewById(R.id.btnSearchPrev);

        loadingDialogBuilder = new LoadingDialog(context);
        loadingDialog = loadingDialogBuilder.create();

        readerChooserLayout = findViewById(R.id.readerChooser);
        checkboxAll = readerChooserLayout.findViewById(R.id.checkboxAll);
        finderList = readerChooserLayout.findViewById(R.id.finderList);
        btnDiscussion = readerChooserLayout.findViewById(R.id.btnDiscussion);
        btnCancelInvite = readerChooserLayout.findViewById(R.id.btnCancelInvite);

        finderLayoutManager = new LinearLayoutManager(context);
        finderList.setLayoutManager(finderLayoutManager);

        discussionLayout = findViewById(R.id.discussionLayout);
        chatView = discussionLayout.findViewById(R.id.chatView);
        btnExitGroup = discussionLayout.findViewById(R.id.btnExitGroup);

        chatLayoutManager = new LinearLayoutManager(context);
        chatView.setLayoutManager(chatLayoutManager);

        // Created here but attached to chatView only by startDiscussion or a session click.
        chatAdapter = new DiscussionAdapter(chatMessages, context);
        chatView.addItemDecoration(new LinearSpacingDecoration(4, 0));

        btnViewBook = discussionLayout.findViewById(R.id.btnViewBook);
        btnViewBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                discussionLayout.setVisibility(View.GONE);
                readerView.setVisibility(View.VISIBLE);
            }
        });

        chatSendButton = discussionLayout.findViewById(R.id.btnChatSend);
        chatInput = discussionLayout.findViewById(R.id.chatMessage);
        // Shared by every session. It is attached to the send button only once a session is
        // chosen, accepted or created.
        chatSendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = chatInput.getText().toString();
                // Empty input is ignored. Otherwise the row is added locally, the input is cleared
                // and the keyboard hidden before storing.
                if (message.length() > 0) {
                    String date = repository.getCurrentDateTime();
                    String[] dateParts = date.split(" ");
                    HashMap<String, String> item = new HashMap<>();
                    item.put("message", message);
                    item.put("name", repository.getFullName());
                    item.put("message_type", String.valueOf(DISCUSSION_OUTGOING));
                    item.put("date", dateParts[0]);
                    item.put("time", dateParts[1]);
                    chatMessages.add(item);
                    chatAdapter.notifyDataSetChanged();
                    chatInput.setText("");
                    repository.hideKeyboard(chatInput);
                    discussionJoined = true;
                    chatView.scrollToPosition(chatMessages.size() - 1);
                    try {
                        // The message is stored through saveSentDiscussion with the session,
                        // sender, JSON body, current time and book id. This handler makes no post
                        // to the server itself.
                        String json = repository.buildOutgoingMessageJson(message);
                        String[] values = new String[]{
                                sessionId, repository.getUserId(),
                                repository.getFullName(), json, "0",
                                repository.getCurrentDateTime(), bookId, repository.getUserId()};
                        repository.saveSentDiscussion(values);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        btnExitGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(context);
                choiceDialog.setTitle(getString(R.string.confirm));
                choiceDialog.setMessage(getString(R.string.exit_discussion));
                choiceDialog.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choiceDialog.dialog.dismiss();
                        exitDiscussion();
                    }
                });
                choiceDialog.create().show();
            }
        });

        discussionListLayout = findViewById(R.id.discussionListLayout);
        discussionListView = discussionListLayout.findViewById(R.id.discussionListView);
        discussionListManager = new LinearLayoutManager(context);
        discussionListView.setLayoutManager(discussionListManager);
        // Opening a session from the list shows its stored history and restarts ChatService for
        // that session.
        discussionAdapter = new DiscussionListAdapter(discussionList, context, new DiscussionListAdapter.SessionClickListener() {
            @Override
            public void onSessionClick(String sessionId) {

                Reader.this.sessionId = sessionId;
                discussionLayout.setVisibility(View.VISIBLE);
                // The old list is cleared before the reference moves to the stored history. A new
                // adapter is then needed because the old one still points at the old list object.
                chatMessages.clear();
                chatMessages = repository.getDiscussions(Reader.this.sessionId);
                chatAdapter = new DiscussionAdapter(chatMessages, context);
                chatView.setAdapter(chatAdapter);
                chatView.scrollToPosition(chatMessages.size()-1);
                discussionListLayout.setVisibility(View.GONE);

                // The service is stopped first so that it restarts with the new id_session extra
                // instead of carrying on with the previous one.
                if(chatServiceIntent != null) stopService(chatServiceIntent);
                discussionAdapter.notifyDataSetChanged();

                chatSendButton.setOnClickListener(chatSendListener);
                chatServiceIntent = new Intent(context, ChatService.class);
                chatServiceIntent.putExtra("id_session", Reader.this.sessionId);
                startService(chatServiceIntent);
                updateUnreadBadge();
            }
        });
        discussionListView.setAdapter(discussionAdapter);
        discussionListView.addItemDecoration(new LinearSpacingDecoration(4, 0));

        finderList.addItemDecoration(new LinearSpacingDecoration(4, 0));

        btnCancelInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readerChooserLayout.setVisibility(View.GONE);
            }
        });

        // Search backward is ignored on the first page and search forward on the last. With 10
        // pages, index 0 ignores prev and index 9 ignores next. An empty keyword does nothing
        // either way.
        btnSearchPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    String keyword = searchKeyword.getText().toString();
                    if (keyword.length() > 0) {
                        int pageIdx = readerView.getPageIdx();
                        if (pageIdx > 0) {
                            readerView.search(keyword, -1);
                        }
                    }
                }
            }
        });

        btnSearchNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchMode) {
                    String keyword = searchKeyword.getText().toString();
                    if (keyword.length() > 0) {
                        int pageIdx = readerView.getPageIdx();
                        if (pageIdx != readerView.getPageCount() - 1) {
                            readerView.search(keyword, 1);
                        }
                    }
                }
            }
        });

        // A message-only dialog with both buttons hidden. It is given to the viewer to show when a
        // search reaches its end.
        android.app.AlertDialog.Builder searchFinish = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.custom_alert_dialog, null);
        Button cancelButton = dialogView.findViewById(R.id.btnCancel);
        Button okButton = dialogView.findViewById(R.id.btnOK);

        cancelButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);

        TextView msg = dialogView.findViewById(R.id.message);
        msg.setText(getString(R.string.done_searching));
        searchFinish.setView(dialogView);
        readerView.setSearchFinishAlertBuilder(searchFinish);

        // Colour for selected text: a dark blue at alpha 100 of 255, so the page shows through.
        PropertyManager.setWrapTextColor(Color.argb(100, 48, 51, 107));

        btnCancelFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findReaderLayout.setVisibility(View.GONE);
            }
        });

        // Turns off the viewer's own text-select pop-up. Selections go to the listener set in
        // setTextSelectListener instead.
        PropertyManager.setUseTextSelectPopUp(false);

        loadingLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Fetches one page of discussion sessions for this book and appends it to discussionList. Page
     * 1 clears the list first, so a reload does not duplicate rows.
     */
    public final void loadDiscussionList() {
        if(discussionPage == 1) {
            discussionList.clear();
            discussionAdapter.notifyDataSetChanged();
        }
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("page", String.valueOf(discussionPage));
        builder.add("limit", String.valueOf(discussionLimit));
        builder.add("id_konten", bookId);
        FormBody formBody = builder.build();
        loadingDialog.show();
        repository.postBody("https://library.example/api/wl/discussionList", formBody, new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 200) {
                        discussionTotal = response.getInt("total");
                        // Rows are appended only when the server reports more than zero shown. A
                        // total of zero shows the "no active discussion" toast.
                        if (response.getInt("show") > 0) {
                            discussionShown += response.getInt("show");
                            repository.jsonArrayToList(discussionList, response.getJSONArray("data"));
                            discussionAdapter.notifyDataSetChanged();
                        }
                        if (discussionTotal == 0) {
                            Toast.makeText(context, getString(R.string.warning_no_active_discussion),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAuthError(JSONObject errorResponse) {
                repository.broadcastLogout();
            }
        }, loadingDialog);
    }

    /**
     * Asks the server for other readers of this book. No loading dialog is passed, since the
     * finder panel the caller shows plays that role.
     */
    public final void findReaders() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_konten", bookId);
        FormBody formBody = builder.build();
        repository.postBody("https://library.example/api/wl/findReaders", formBody, new LocalStore.ApiCallback() {
            @Override
            public void onCompleted(JSONObject response) {
                // The result is handled when a 2000 ms countdown ends, so the finder panel stays
                // up for two seconds even when the reply is fast.
                CountDownTimer findTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        findReaderLayout.setVisibility(View.GONE);
                        try {
                            // Each search starts a new list, dropping earlier selections.
                            readers = new ArrayList<>();
                            int code = response.getInt("code");
                            if (code == 200) {
                                int count = response.getInt("count");
                                if (count > 0) {
                                    // The adapter is created before the list is filled but holds
                                    // the same list object, so the rows appear once it is attached
                                    // just after.
                                    readerListAdapter = new ReaderListAdapter(readers, context);
                                    repository.jsonArrayToList(readers, response.getJSONArray("data"));
                                    finderList.setAdapter(readerListAdapter);
                                    readerChooserLayout.setVisibility(View.VISIBLE);
                                    // Select all writes "1" or "0" into every reader's "selected"
                                    // value and rebuilds the adapter on a new list holding the
                                    // same maps. The invite button reads those values.
                                    checkboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                            if (readers.size() > 0) {
                                                String value = checked ? "1" : "0";
                                                Reader.this.finderList.setAdapter(null);
                                                ArrayList<HashMap<String, String>> updateReaders =
                                                        new ArrayList<>();
                                                for (int i = 0; i < readers.size(); i++) {
                                                    HashMap<String, String> item = readers.get(i);
                                                    item.put("selected", value);
                                                    updateReaders.add(item);
                                                }
                                                readerListAdapter = new ReaderListAdapter(updateReaders, context);
                                                Reader.this.finderList.setAdapter(readerListAdapter);
                                                readers = updateReaders;
                                            }
                                        }
                                    });
                                    // Binds the invite button to the readers just loaded.
                                    setupInvitation();
                                } else {
                                    Toast.makeText(context,
                                            getString(R.string.no_readers),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context,
                                        response.getString("msg"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                findTimer.start();
            }

            @Override
            public void onAuthError(JSONObject errorResponse) {
                repository.broadcastLogout();
            }
        }, null);
    }

    /**
     * Fetches the intent's annotation file into the files directory before the book. Each branch
     * shown ends in downloadBook, so the book opens whether or not the annotation arrives.
     * hasAnnotationFile is cleared on every failure, so the first page does not try to import a
     * missing file.
     */
    public final void downloadAnnotationFile() {

        annotationFile = filesDirEntry(annotationFileName);
        // No usable path inside the files directory means no annotations. The book is still
        // loaded.
        if (annotationFile == null) {
            hasAnnotationFile = false;
            downloadBook();
            return;
        }
        if (annotationFile.exists()) {
            annotationFile.delete();
        }
        LoadBuilder<Builders.Any.B> br = Ion.with(context);
        br.load("GET", AppConfig.resolve(annotationFileUrl));
        ((Builders.Any.B) br).setHeader(repository.apiParams).asInputStream().withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
            @Override
            public void onCompleted(Exception e, Response<InputStream> result) {
                // A non-200 status or a transport error opens the book without annotations.
                if (e == null && result.getHeaders().code() == 200) {
                    try {
                        FileOutputStream fos = new FileOutputStream(annotationFile);
                        InputStream is = result.getResult();
                        repository.copyStream(is, fos);
                        downloadBook();
                    } catch (FileNotFoundException fnfe) {
                        hasAnnotationFile = false;
                        downloadBook();
                        fnfe.printStackTrace();
                    } catch (IOException ex) {
                        hasAnnotationFile = false;
                        downloadBook();
                        ex.printStackTrace();
                    }
                } else {
                    hasAnnotationFile = false;
                    downloadBook();
                }
            }
        });

    }

    /**
     * Prepares the page-flip, invitation and incoming-message sounds from assets, then starts
     * text-to-speech. An IOException stops at that sound, so the players after it stay null.
     */
    public final void loadSounds() {

        try {

            pageFlipAsset = getAssets().openFd("page_flip.mp3");
            pageFlipPlayer = new MediaPlayer();
            pageFlipPlayer.setDataSource(pageFlipAsset.getFileDescriptor(),
                    pageFlipAsset.getStartOffset(), pageFlipAsset.getLength());
            pageFlipPlayer.prepare();

            invitationAsset = getAssets().openFd("invitation.mp3");
            invitationPlayer = new MediaPlayer();
            invitationPlayer.setDataSource(invitationAsset.getFileDescriptor(),
                    invitationAsset.getStartOffset(), invitationAsset.getLength());
            invitationPlayer.prepare();

            incomingAsset = getAssets().openFd("incoming.mp3");
            incomingPlayer = new MediaPlayer();
            incomingPlayer.setDataSource(incomingAsset.getFileDescriptor(),
                    incomingAsset.getStartOffset(), incomingAsset.getLength());
            incomingPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Text-to-speech uses the in-ID locale by default and switches to English when the
        // language value is "en-us". The language is only applied if the engine reports SUCCESS.
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(new Locale("in", "ID"));
                    if (language.equals("en-us")) {
                        tts.setLanguage(Locale.ENGLISH);
                    }
                }
            }
        });
    }

    /**
     * Opens the book from the files directory, downloading it first when no copy exists. A file
     * already present is reused without a request. Each failure shows a toast and calls
     * returnBookError, which ends the screen once the server replies.
     */
    public final void downloadBook() {

        Log.d(LocalStore.LOG_TAG, "[DOWNLOADING BOOK] : " + bookId);

        bookFile = filesDirEntry(androidFileName);
        if (bookFile == null) {
            Toast.makeText(context, getString(R.string.error_open_book),
                    Toast.LENGTH_SHORT).show();
            returnBookError();
            return;
        }
        // The cached file is keyed by the android file name from the intent, so a later open of
        // the same book skips the download.
        if (!bookFile.exists()) {
            String url = "https://library.example/api/wl/requestKonten/" + bookId;
            LoadBuilder<Builders.Any.B> br = Ion.with(context);
            br.load("GET", AppConfig.resolve(url));
            ((Builders.Any.B) br).setHeader(repository.apiParams).asInputStream().withResponse()
                    .setCallback(new FutureCallback<Response<InputStream>>() {
                        @Override
                        public void onCompleted(Exception e, Response<InputStream> result) {
                            if (e == null) {
                                if (result.getHeaders().code() == 200) {
                                    InputStream is = result.getResult();
                                    try {
                                        FileOutputStream fos = new FileOutputStream(bookFile);
                                        repository.copyStream(is, fos);
                                        // Checked after the copy, so a write that left no file is
                                        // reported instead of handed to the loader.
                                        if (bookFile.exists()) {
                                            openBook(bookFile);
                                        } else {
                                            Toast.makeText(context, getString(R.string.error_open_book),
                                                    Toast.LENGTH_SHORT).show();
                                            returnBookError();
                                        }
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(context, getString(R.string.error_open_book),
                                                Toast.LENGTH_SHORT).show();
                                        returnBookError();
                                    } catch (NullPointerException np) {
                                        Toast.makeText(context, getString(R.string.error_open_book),
                                                Toast.LENGTH_SHORT).show();
                                        returnBookError();
                                    }

                                } else {
                                    repository.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(context, getString(R.string.error_book_stream),
                                                    Toast.LENGTH_SHORT).show();
                                            returnBookError();
                                        }
                                    });
                                }
                            } else {
                                Log.d(LocalStore.LOG_TAG, "[BOOK STREAM ERROR]");
                                Toast.makeText(context, getString(R.string.error_book_stream),
                                        Toast.LENGTH_SHORT).show();
                                returnBookError();
                            }
                        }
                    });

        } else {
            openBook(bookFile);
        }

    }

    /**
     * Loads the file through PdfLoader, which returns its bytes to the callback. The bytes are
     * opened by the viewer on a new thread, and the rest of setup runs back on the UI thread.
     * Listeners, annotation styles and navigation are wired only after the document exists,
     * because they act on it. The loading layout is hidden last.
     */
    public final void openBook(File bookFile) {
        pdfLoader = new PdfLoader(context, new PdfLoader.PdfLoadCallback() {
            @Override
            public void onCompleted(final byte[] data) {
                // A null result, or a load cancelled meanwhile, is treated as a failure to open
                // and ends the screen through returnBookError.
                if (data != null && !pdfLoader.cancelled) {
                    Thread bookThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            readerView.openData(data, data.length, "");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    documentOpened = true;
                                    loadSounds();
                                    readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                                    setupAnnotStyles();
                                    setAnnotEvents();
                                    setupAnnotTool();
                                    setPageViewListener();
                                    setTextSelectListener();
                                    setReaderListener();
                                    setupNavigation();
                                    updateUnreadBadge();
                                    // Read-tracking timers run only in read mode.
                                    if(readMode) startTimers();
                                    loadingLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    bookThread.start();
                } else {
                    Log.d(LocalStore.LOG_TAG, "[OPEN BOOk ERROR]");
                    Toast.makeText(context, getString(R.string.error_open_book),
                            Toast.LENGTH_SHORT).show();
                    returnBookError();
                }
            }
        });
        pdfLoader.execute(bookFile);
    }

    /**
     * Resolves a name inside the app's files directory. It returns null for a null name, an I/O
     * error, or a name whose canonical path is not strictly below the directory. "book.pdf" is
     * accepted, while "../x" and "." are refused because they resolve to the parent and to the
     * directory itself.
     */
    private File filesDirEntry(String name) {
        if (name == null) return null;
        try {
            File base = context.getFilesDir();
            File file = new File(base, name);
            String basePath = base.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports a failed read by readId and finishes once any parsed reply arrives. With no loading
     * dialog, the user sees only the toast shown by the caller.
     */
    public final void returnBookError() {
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("id_baca", readId);
        FormBody formBody = builder.build();
        repository.postBody("https://library.example/api/wl/bookReturnError", formBody,
                new LocalStore.ApiCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        finish();
                    }

                    @Override
                    public void onAuthError(JSONObject errorResponse) {
                        repository.broadcastLogout();
                    }
                }, null);
    }

    /**
     * Saves annotations before finishing. If any page has one, all of them are exported to XFDF
     * and uploaded. Otherwise the server copy is deleted. A load that is cancelled or has not yet
     * opened the document skips both steps.
     */
    public final void closeBook() {

        if (pdfLoader != null && !pdfLoader.cancelled && readerView.getDocument() != null) {
            boolean hasAnnotation = false;
            // Stops at the first page with an annotation, since one is enough to need an upload.
            for (int i = 0; i < readerView.getPageCount(); i++) {
                if (readerView.getDocument().getAnnotCount(i) > 0) {
                    hasAnnotation = true;
                    break;
                }
            }
            if (hasAnnotation) {
                // One XFDF file per user and book, named from the user id and book id. It is
                // deleted first so the export starts from an empty file.
                String filename = repository.getUserId() + bookId + ".xfdf";
                File file = new File(context.getFilesDir() + "/" + filename);
                if (file.exists()) {
                    file.delete();
                }
                readerView.exportAnnotToXFDF(file.getPath());
                // The exported file is sent as the file_anotasi part, beside the book id.
                RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/vnd.adobe.xfdf"));
                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);
                builder.addFormDataPart("id_konten", bookId);
                builder.addFormDataPart("file_anotasi", file.getName(), fileBody);
                MultipartBody requestBody = builder.build();
                loadingDialog.show();
                repository.postBody("https://library.example/api/wl/saveAnotasiUpload", requestBody, new LocalStore.ApiCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        try {
                            // The screen finishes on any reply to the upload. Only an
                            // authentication error leads to logout instead.
                            int code = response.getInt("code");
                            if (code == 200) {
                                finish();
                            } else {
                                finish();
                            }
                        } catch (JSONException e) {
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthError(JSONObject errorResponse) {
                        repository.broadcastLogout();
                    }
                }, loadingDialog);
            } else {
                // With no annotations left, the server's stored copy is deleted, so reopening does
                // not bring back removed annotations.
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_konten", bookId);
                FormBody formBody = builder.build();
                loadingDialog.show();
                repository.postBody("https://library.example/api/wl/userAnotasiDelete", formBody,
                        new LocalStore.ApiCallback() {
                            @Override
                            public void onCompleted(JSONObject response) {
                                finish();
                            }

                            @Override
                            public void onAuthError(JSONObject errorResponse) {
                                repository.broadcastLogout();
                            }
                        }, loadingDialog);
            }
        } else {
            finish();
        }

    }

    /**
     * Required by ColorPickerDialogListener. Dismissing the picker changes nothing.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Sends one annotation JSON file to another reader as a multipart post with the book id, file,
     * friend id and filename. The server's msg text is shown whatever the outcome.
     */
    public final void sendAnnotationFile(String filename, File file, String friendId) {
        RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/json"));
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("id_content", bookId);
        builder.addFormDataPart("annot", file.getName(), fileBody);
        builder.addFormDataPart("id_friend", friendId);
        builder.addFormDataPart("filename", filename);
        MultipartBody requestBody = builder.build();
        loadingDialog.show();
        repository.postBody("https://library.example/api/wl/userSendAnnot", requestBody,
                new LocalStore.ApiCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        try {
                            Toast.makeText(context, response.getString("msg"),
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAuthError(JSONObject errorResponse) {
                        repository.broadcastLogout();
                    }
                }, loadingDialog);
    }

    /**
     * Gets the colour picker's result. The dialog id is the settings button id given in
     * setupNavigation, which picks the tool type to recolour. Other ids are ignored.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        switch (dialogId) {
            case R.id.settingsHighlight: {
                applyAnnotColor(color, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                break;
            }
            case R.id.settingsUnderline: {
                applyAnnotColor(color, BaseAnnotTool.AnnotToolType.UNDERLINE);
                break;
            }
            case R.id.settingsStrike: {
                applyAnnotColor(color, BaseAnnotTool.AnnotToolType.STRIKEOUT);
                break;
            }
            case R.id.settingsInk: {
                applyAnnotColor(color, BaseAnnotTool.AnnotToolType.INK);
                break;
            }
        }
    }

    /**
     * Sets the line colour for annotations of that type made from now on. Existing annotations
     * keep their colour.
     */
    public final void applyAnnotColor(int color, BaseAnnotTool.AnnotToolType annotType) {
        AnnotSetting.instance().setLineColor(color, annotType);
    }

    /**
     * Fills the book, reading and citation fields from the "data" and "result" JSON extras, fills
     * the drawer header, and starts the annotation or book download. A missing or mistyped key
     * throws JSONException. It is logged, and the fields and download after it are not reached.
     */
    public final void loadIntentData() {
        try {
            Intent intent = getIntent();
            JSONObject data = new JSONObject(intent.getStringExtra("data"));
            JSONObject result = new JSONObject(intent.getStringExtra("result"));
            // Outside read mode there is no read record, so "-" is sent wherever a read id is
            // posted.
            if (readMode) {
                readId = result.getString("id_baca");
            } else {
                readId = "-";
            }
            annotationFileUrl = result.getString("file_anotasi");
            annotationFileName = result.getString("nama_anotasi");
            savedPageIndex = result.getInt("page_index");
            int copyBibliography = result.getInt("copyDaftarPustaka");
            int copyText = result.getInt("copyTextInfo");
            readAloud = result.getInt("bacakan");
            language = result.getString("bahasa");
            romanPageCount = data.getInt("halaman_romawi");
            author = data.getString("penulis");
            publisher = data.getString("penerbit");
            isbn = data.getString("isbn");
            coverUrl = data.getString("cover_file");
            bookId = data.getString("id");
            title = data.getString("judul");
            androidFileName = data.getString("nama_android_file");
            publishYear = data.getString("tahun_terbit");
            mlaStyle = data.getString("mla_style");
            chicagoStyle = data.getString("chicago_style");
            turabianStyle = data.getString("turabian_style");
            apaStyle = data.getString("apa_style");
            harvardStyle = data.getString("harvard_style");
            ieeeStyle = data.getString("ieee_style");
            citationStyles.put("mla", mlaStyle);
            citationStyles.put("chg", chicagoStyle);
            citationStyles.put("trb", turabianStyle);
            citationStyles.put("apa", apaStyle);
            citationStyles.put("hrv", harvardStyle);
            citationStyles.put("iee", ieeeStyle);
            // Citations open from the drawer header, and the drawer closes behind the dialog.
            citationsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CitationDialog citationDialog = new CitationDialog(context, citationStyles);
                    citationDialog.create().show();
                    drawerLayout.closeDrawers();
                }
            });

            // The cover is loaded only for URLs containing "http". Fit and centerCrop size it to
            // the header view before the rounded transform.
            if (coverImage != null) {
                titleView.setText(title);
                if (coverUrl.contains("http") || coverUrl.contains("https")) {
                    RequestCreator rc = Picasso.get().load(coverUrl);
                    rc.fit();
                    rc.centerCrop();
                    rc.transform(new ImageTransform(22, 0));
                    rc.into(coverImage);
                }
            }
            searchMode = getIntent().getBooleanExtra("search_mode", false);
            // A file name of "0" marks no stored annotations. The book is then loaded directly.
            if (!annotationFileName.equals("0")) {
                hasAnnotationFile = true;
                downloadAnnotationFile();
            } else {
                downloadBook();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the chat panel for sessionId with a notice row, attaches the adapter and send handler,
     * and starts ChatService for the session. Callers set sessionId before calling it.
     */
    public final void startDiscussion(String message) {
        discussionJoined = true;
        HashMap<String, String> item = new HashMap<>();
        item.put("message", message);
        item.put("name", "");
        item.put("message_type", String.valueOf(DISCUSSION_JOIN));
        chatMessages.add(item);
        chatView.setAdapter(chatAdapter);
        discussionLayout.setVisibility(View.VISIBLE);
        readerView.setVisibility(View.GONE);
        chatServiceIntent = new Intent(context, ChatService.class);
        chatServiceIntent.putExtra("id_session", sessionId);
        startService(chatServiceIntent);
        chatSendButton.setOnClickListener(chatSendListener);
    }

    /**
     * Chat row kinds, stored as decimal strings under message_type and read by DiscussionAdapter.
     */
    static public final int DISCUSSION_INCOMING = 1;
    static public final int DISCUSSION_OUTGOING = 0;
    static public final int DISCUSSION_JOIN = 2;

    /**
     * Wires the drawer once the document is open. It sets up the night-mode switch and the item
     * handler for annotation tools, page layouts, finding readers, chat and annotation colours.
     * Every item first hides the chat panels, and the drawer closes afterwards.
     */
    public final void setupNavigation() {

        // Night Mode Switch
        Menu navMenu = navigationView.getMenu();
        MenuItem nightModeOption = navMenu.findItem(R.id.nav_night_mode);
        Switch nightModeSwitch = (Switch) nightModeOption.getActionView();
        nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The night-mode flag is global to the viewer library, and refreshLayout redraws
                // the pages with it.
                if (isChecked) {
                    PropertyManager.setEnableNightMode(true);
                    readerView.refreshLayout();
                } else {
                    PropertyManager.setEnableNightMode(false);
                    readerView.refreshLayout();
                }
            }
        });

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (discussionLayout.getVisibility() == View.VISIBLE) {
                    discussionLayout.setVisibility(View.GONE);
                }
                if (discussionListLayout.getVisibility() == View.VISIBLE) {
                    discussionListLayout.setVisibility(View.GONE);
                }
                switch (item.getItemId()) {

                    // Each tool item switches gestures to EDIT before choosing the tool. The
                    // gesture returns to VIEW through onAnnotationEdited with status 0, the note
                    // dialog, text selection or opening the drawer.
                    case R.id.nav_text_highlight: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.HIGHLIGHT);
                        break;
                    }

                    case R.id.nav_text_underline: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.UNDERLINE);
                        break;
                    }

                    case R.id.nav_text_strike: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.STRIKEOUT);
                        break;
                    }

                    case R.id.nav_text_comment: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.NOTE);
                        break;
                    }

                    case R.id.nav_text_ink: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.INK);
                        break;
                    }

                    case R.id.nav_text_select: {
                        readerView.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
                        readerView.setAnnotationTool(BaseAnnotTool.AnnotToolType.TEXT_SELECT);
                        break;
                    }

                    // The chosen layout is also recorded as the one to return to after thumbnail
                    // view. Thumbnail mode itself is never recorded. onChangeDisplayMode in
                    // setReaderListener applies the mode and page the viewer reports.
                    case R.id.nav_layout_flip: {
                        readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                        PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.REALISTIC);
                        break;
                    }

                    case R.id.nav_layout_horizontal: {
                        readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                        PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
                        break;
                    }

                    case R.id.nav_layout_vertical: {
                        readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                        PropertyManager.setPageDisplayModeAfterThumbnail(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
                        break;
                    }

                    case R.id.nav_layout_thumbnail: {
                        readerView.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
                        break;
                    }

                    // Shows the finder panel before the request so the user sees it while
                    // findReaders waits.
                    case R.id.nav_find_user: {
                        findReaderLayout.setVisibility(View.VISIBLE);
                        findReaders();
                        break;
                    }

                    // Reuses the toolbar chat handler, so the list loads under the same once-only
                    // rule.
                    case R.id.nav_chat_group: {
                        onOptionsItemSelected(chatMenuItem);
                        break;
                    }

                    // The settings dialog reports which tool button was pressed. That id becomes
                    // the picker's dialog id and comes back to onColorSelected.
                    case R.id.nav_annotation_settings: {
                        ColorSettingDialog colorDialog = new ColorSettingDialog(context,
                                new ColorSettingDialog.ColorSettingListener() {
                                    @Override
                                    public void onSettingClick(int buttonId) {
                                        // The colour dialog is seeded with the highlight colour.
                                        // Its result returns through onColorSelected(int, int) on this activity.
                                        ColorPickerDialog.Builder configBuilder = ColorPickerDialog.newBuilder();
                                        configBuilder.setColor(getResources().getColor(R.color.colorHighlight));
                                        configBuilder.setDialogId(buttonId);
                                        configBuilder.show((Reader) context);
                                    }
                                });
                        colorDialog.create().show();
                        break;
                    }

                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

    }

    /**
     * Counts stored discussion rows for this book and user matching the first value "0", and shows
     * the count on the toolbar badge, hidden at zero.
     */
    public void updateUnreadBadge() {
        String[] values = new String[]{"0", bookId, repository.getUserId()};
        unreadCount = repository.countDiscussionsByContent(values);
        if(unreadCount > 0) {
            unreadBadge.setText(String.valueOf(unreadCount));
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Starts two read-tracking timers. The status timer posts readStatus every 60 seconds while it
     * is 1. The idle timer ends the reading after 30 minutes without scrolling.
     */
    public final void startTimers() {
        readStatusTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // When readStatus is 0 at the end of a countdown, nothing is posted and the timer
                // is not restarted. Pinging stops until the screen closes.
                if(readStatus == 1) {
                    FormBody.Builder builder = new FormBody.Builder();
                    builder.add("id_baca", readId);
                    builder.add("status", String.valueOf(readStatus));
                    FormBody fb = builder.build();
                    repository.postBody("https://library.example/api/wl/updateReadStatus", fb, new LocalStore.ApiCallback() {
                        @Override
                        public void onCompleted(JSONObject response) {
                            try {
                                int code = response.getInt("code");
                                // The timer restarts after any parsed reply, so a ping follows
                                // about 60 s after the previous reply.
                                if(code == 200) {
                                    readStatusTimer.start();
                                } else {
                                    readStatusTimer.start();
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
            }
        };
        // 1,800,000 ms is 30 minutes. onScroll restarts this countdown, so it runs out only after
        // 30 minutes without a scroll.
        idleTimer = new CountDownTimer(1800000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                readStatus = 0;
                // The status timer is stopped first, so no status-1 ping follows the status-0
                // report.
                readStatusTimer.cancel();
                FormBody.Builder builder = new FormBody.Builder();
                builder.add("id_baca", readId);
                builder.add("status", String.valueOf(readStatus));
                FormBody fb = builder.build();
                repository.postBody("https://library.example/api/wl/updateReadStatus", fb, new LocalStore.ApiCallback() {
                    @Override
                    public void onCompleted(JSONObject response) {
                        // Whatever the server answers, the idle reading is closed through
                        // returnBookError, which finishes the screen.
                        returnBookError();
                    }

                    @Override
                    public void onAuthError(JSONObject errorResponse) {
                        repository.broadcastLogout();
                    }
                }, null);
            }
        };
        readStatusTimer.start();
        idleTimer.start();
    }

    /**
     * Binds the invite button when at least one reader was found. A click collects readers whose
     * "selected" value is "1", asks for a message, and posts the invitation as JSON. A returned
     * session opens the chat at once.
     */
    public final void setupInvitation() {
        if (readers.size() > 0) {
            btnDiscussion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ArrayList<HashMap<String, String>> selected = new ArrayList<>();
                    for (int i = 0; i < readers.size(); i++) {
                        HashMap<String, String> item = readers.get(i);
                        String selection = item.get("selected");
                        if (selection.equals("1")) {
                            selected.add(item);
                        }
                    }
                    // With no one selected, a warning is shown and no dialog opens.
                    if (selected.size() > 0) {
                        ReaderInvitationDialog invitationDialog = new ReaderInvitationDialog(context, new ReaderInvitationDialog.OnInviteListener() {
                            @Override
                            public void onSend(final String message) {
                                try {
                                    JSONArray array = repository.listToJsonArray(selected);
                                    // The invitation uses its own loading dialog with a "sending
                                    // invitation" message rather than the shared one.
                                    LoadingDialog loading = new LoadingDialog(context);
                                    loading.setMessage(getString(R.string.send_invitation));
                                    AlertDialog sendInvitationDialog = loading.create();
                                    JSONObject json = new JSONObject();
                                    json.put("id_konten", bookId);
                                    json.put("message", message);
                                    json.put("data", array);
                                    RequestBody body = repository.buildJsonRequestBody(json);
                                    sendInvitationDialog.show();
                                    repository.postBody("https://library.example/api/wl/sendDiscussionInvitation", body, new LocalStore.ApiCallback() {
                                        @Override
                                        public void onCompleted(JSONObject response) {
                                            // The chooser closes on any reply, success or not.
                                            readerChooserLayout.setVisibility(View.GONE);
                                            try {
                                                int code = response.getInt("code");
                                                if (code == 200) {
                                                    // The new session id from the server replaces the
                                                    // current one, and the chat is cleared before
                                                    // startDiscussion adds its notice.
                                                    sessionId = response.getString("session");
                                                    chatMessages.clear();
                                                    chatAdapter.notifyDataSetChanged();
                                                    startDiscussion(getString(R.string.discussion_start));
                                                } else {
                                                    Toast.makeText(context, response.getString("msg"), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onAuthError(JSONObject errorResponse) {
                                            repository.broadcastLogout();
                                        }
                                    }, sendInvitationDialog);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(context,
                                            getString(R.string.send_invitation_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        invitationDialog.create().show();
                    } else {
                        Toast.makeText(context,
                                getString(R.string.warning_invitation_discussion),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Back closes the chat panel first, then the discussion list. Only with neither showing does
     * it offer to close the book.
     */
    @Override
    public void onBackPressed() {
        if (discussionLayout.getVisibility() == View.VISIBLE) {
            discussionLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else if(discussionListLayout.getVisibility() == View.VISIBLE) {
            discussionListLayout.setVisibility(View.GONE);
            readerView.setVisibility(View.VISIBLE);
        } else {
            confirmCloseBook();
        }
    }

    /**
     * Sets the seek bar so its progress equals the zero-based page index. With 120 pages the
     * maximum is 119, and progress 0 reads "1 / 120". The label updates while dragging, but the
     * viewer moves only when the finger lifts.
     */
    public final void setupSeekBar() {

        pageSeekBar.setMax(readerView.getPageCount() - 1);
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String total = String.valueOf(readerView.getPageCount());
                String current = String.valueOf(progress + 1);
                pageNumberView.setText(current + " / " + total);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                readerView.goToPage(seekBar.getProgress());
            }
        });

    }

    /**
     * Handles long presses on annotations with a dialog that deletes the annotation from the PDF
     * or shares it as JSON with a reading partner. Returning false from each callback leaves the
     * viewer's default handling in place.
     */
    public final void setAnnotEvents() {

        readerView.setAnnotEventListener(new AnnotEventListener() {
            @Override
            public boolean onTapUp(BaseAnnot baseAnnot) {
                return false;
            }

            @Override
            public boolean onLongPressDown(final BaseAnnot baseAnnot) {
                AnnotationDialog annotationDialog = new AnnotationDialog(context, new AnnotationDialog.AnnotationDialogListener() {
                    @Override
                    public void onDelete(BaseAnnot annot) {
                        // Removal uses the annotation's object id on the page view the viewer
                        // currently shows.
                        int id = annot.getObjID();
                        readerView.getPlugPDFDisplay().getPageView().removeAnnotFromPDF(id);
                    }

                    @Override
                    public void onShare(BaseAnnot annot) {

                        try {
                            JSONObject annotJson = repository.annotToJson(annot);
                            // The page index and book id go into the shared JSON so the receiver's
                            // applyAnnotation can place it on the right page of the right book.
                            annotJson.put("pageIdx", readerView.getPageIdx());
                            annotJson.put("id_content", bookId);

                            // One file per user and annotation object id, overwritten on each
                            // share.
                            final String filename = repository.getUserId() + annot.getObjID() + ".json";
                            final File file = new File(context.getFilesDir() + "/" + filename);
                            if (file.exists()) {
                                file.delete();
                            }
                            repository.writeInternalFile(annotJson.toString(), filename);

                            final ReadingPartnerDialog readingPartnerDialog =
                                    new ReadingPartnerDialog(context, new ReadingPartnerDialog.OnSendClickListener() {
                                        @Override
                                        public void onSendClick(String friendId) {
                                            sendAnnotationFile(filename, file, friendId);
                                        }
                                    });
                            readingPartnerDialog.create().show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                    }
                }, baseAnnot);
                annotationDialog.create().show();
                return false;
            }

            @Override
            public boolean onDoEditMenu(BaseAnnot baseAnnot, int x, int y) {
                return false;
            }
        });

    }

    /**
     * Replaces the note contents box with CommentDialog. Returning true from onShowContentsBox
     * tells the viewer the box was handled here. The touch callbacks are left empty.
     */
    public final void setupAnnotTool() {

        readerView.setAnnotToolListener(new AnnotToolEventListener() {
            @Override
            public void onTouchBegin(int pageIdx, int annotType, BaseAnnotTool annotation) {

            }

            @Override
            public void onTouchMove(int pageIdx, int annotType, BaseAnnotTool annotation) {

            }

            @Override
            public void onTouchEnd(int pageIdx, int annotType, BaseAnnotTool annotation) {

            }

            @Override
            public boolean onShowContentsBox(final AnnotNote annotNote) {
                CommentDialog commentDialog = new CommentDialog(context, annotNote.getObjID(),
                        new CommentDialog.CommentDialogListener() {
                            @Override
                            public void onSave(String title, String contents) {
                                // An object id of -1 marks a note not yet in the PDF. It is added
                                // at its position on the current page. An existing note has its
                                // title and contents updated in place.
                                if (annotNote.getObjID() == -1) {
                                    readerView.getPlugPDFDisplay().getPageView(readerView.getPageIdx()).addNoteAnnot(
                                            annotNote.getPos(), title, contents);
                                } else {
                                    annotNote.setTitle(title);
                                    annotNote.setContents(contents);
                                }
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                            }

                            @Override
                            public void onDelete(int id) {
                                readerView.getPlugPDFDisplay().getPageView().removeAnnotFromPDF(id);
                                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                            }
                        });
                commentDialog.setNote(annotNote.getTitle(), annotNote.getContents());
                commentDialog.create().show();
                return true;
            }
        });

    }

    /**
     * Sets width 1 and the app's default colour for each markup and ink tool. It runs each time a
     * book opens, so colours picked in the colour dialog earlier are replaced by the defaults
     * again.
     */
    public final void setupAnnotStyles() {

        AnnotSetting annotSetting = AnnotSetting.instance();
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.HIGHLIGHT);
        annotSetting.setLineColor(getResources().getColor(R.color.colorHighlight), BaseAnnotTool.AnnotToolType.HIGHLIGHT);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.UNDERLINE);
        annotSetting.setLineColor(getResources().getColor(R.color.colorUnderline), BaseAnnotTool.AnnotToolType.UNDERLINE);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.STRIKEOUT);
        annotSetting.setLineColor(getResources().getColor(R.color.colorStrike), BaseAnnotTool.AnnotToolType.STRIKEOUT);
        annotSetting.setLineWidth(1, BaseAnnotTool.AnnotToolType.INK);
        annotSetting.setLineColor(getResources().getColor(R.color.colorInk), BaseAnnotTool.AnnotToolType.INK);

    }

    /**
     * Only annotation edits are handled. A status of 0 returns the viewer to VIEW gestures so the
     * next touch scrolls instead of drawing.
     */
    public final void setPageViewListener() {

        readerView.setPageViewListener(new PageViewListener() {
            @Override
            public void cachePageBitmap(int pageIdx, Bitmap bitmap) {

            }

            @Override
            public void onAnnotationList(int pageIdx, List<BaseAnnot> annots) {

            }

            @Override
            public void onPageLoadFinish(int pageIdx) {

            }

            @Override
            public void onFieldList(int pageIdx, List<BaseField> fields) {

            }

            @Override
            public void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int status) {
                if (status == 0) {
                    gestureReset = false;
                    readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                }
            }
        });

    }

    /**
     * Shows SelectDialog for each text selection with copy and read-aloud actions, then switches
     * back to VIEW gestures. Copy goes through the server checks in copyText.
     */
    public final void setTextSelectListener() {

        readerView.setTextSelectListener(new AnnotToolSelect.TextSelectListener() {
            @Override
            public boolean onSelectedText(List<RectF> list, String text) {
                SelectDialog selectDialog = new SelectDialog(context, text, new SelectDialog.SelectDialogListener() {
                    @Override
                    public void onTextCopy(String text) {
                        copyText(text);
                    }

                    @Override
                    public void onTextToSpeech(String text) {
                        // Speech only runs when the read-aloud value is 1. QUEUE_FLUSH replaces
                        // anything still being spoken.
                        if (readAloud == 1) {
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
                        }
                    }
                });
                selectDialog.create().show();
                readerView.changeGestureType(BaseGestureProcessor.GestureType.VIEW);
                return false;
            }
        });

    }

    /**
     * Handles page changes and scrolling. A display-mode change reported by the viewer is applied
     * and the same page kept. The other viewer events are not used.
     */
    public final void setReaderListener() {

        readerView.setReaderListener(new ReaderListener() {
            @Override
            public void onLoadFinish(DocumentState.OPEN state) {

            }

            @Override
            public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode pageDisplayMode, int pageIdx) {
                readerView.setPageDisplayMode(pageDisplayMode);
                readerView.goToPage(pageIdx);
            }

            @Override
            public void onChangeZoom(double zoom) {

            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public void onSingleTapUp(MotionEvent motionEvent) {

            }

            @Override
            public void onDoubleTapUp(MotionEvent motionEvent) {

            }

            // The first page change after opening does the one-time setup. It builds the seek bar,
            // sets readStatus to 1, imports the downloaded XFDF, then jumps to the saved page, or
            // in search mode to the intent's page_idx and searches the keyword.
            @Override
            public void onGoToPage(int pageIndex, int total) {
                if (firstPageLoad) {
                    firstPageLoad = false;
                    setupSeekBar();
                    readStatus = 1;
                    // The annotation file is imported only if it was downloaded and still exists
                    // on disk.
                    if (hasAnnotationFile && annotationFile.exists()) {
                        readerView.getDocument().importAnnotFromXFDF(annotationFile.getPath());
                    }
                    if (!searchMode) {
                        // Index 0 is the page the viewer opens on, so no jump is needed.
                        if (savedPageIndex != 0) {
                            readerView.goToPage(savedPageIndex);
                        }
                    } else {
                        savedPageIndex = getIntent().getIntExtra("page_idx", 0);
                        searchBar.setVisibility(View.VISIBLE);
                        searchKeyword.setText(getIntent().getStringExtra("keyword"));
                        readerView.goToPage(savedPageIndex);
                        // Clicking next starts the search from the jumped-to page. It depends on
                        // searchMode already being true, as set from the intent.
                        btnSearchNext.performClick();
                    }
                }
                // Like the seek bar label, this counts from 1, so the first page reads "1 / total".
                pageNumberView.setText(String.valueOf((pageIndex + 1)) + " / " + String.valueOf(total));
                pageSeekBar.setProgress(pageIndex);
                // Turning a page stops any speech still reading the previous page.
                if (tts != null) {
                    if (tts.isSpeaking()) {
                        tts.stop();
                    }
                }
                // The page-flip sound plays only in the realistic flip layout.
                if (readerView.getPageDisplayMode() == BasePlugPDFDisplay.PageDisplayMode.REALISTIC) {
                    pageFlipPlayer.start();
                }
            }

            // Any scroll counts as reading. It sets readStatus to 1, restarts the 30-minute idle
            // countdown in read mode, and stops speech.
            @Override
            public void onScroll(int pageIndex, int total) {
                readStatus = 1;
                if(readMode) {
                    idleTimer.cancel();
                    idleTimer.start();
                }
                if(tts != null) {
                    tts.stop();
                }
            }

            @Override
            public void onSearchFinish(boolean found) {

            }
        });

    }

    // Adds an annotation shared by another reader, on the open page or straight into the document
    public final void applyAnnotation(String annotJson) {
        // The JSON's type holds a tool type name and pageIdx the target page. On the page now
        // shown, the annotation is added through the page view so it draws at once. Other pages
        // get it inserted into the document. Markup colours pass only red, green and blue, while
        // ink also passes alpha. A malformed field is logged and skipped.
        try {
            JSONObject annot = new JSONObject(annotJson);
            String type = annot.getString("type");
            int pageIdx = annot.getInt("pageIdx");
            if (type.equals(BaseAnnotTool.AnnotToolType.HIGHLIGHT.name())) {
                // Highlight, underline and strikeout carry a "rectf" array of left, top, right and
                // bottom values, one rectangle per marked text run.
                JSONArray rectArray = annot.getJSONArray("rectf");
                RectF[] rects = new RectF[rectArray.length()];
                for (int i = 0; i < rectArray.length(); i++) {
                    JSONObject rect = rectArray.getJSONObject(i);
                    rects[i] = new RectF((float) rect.getDouble("left"), (float) rect.getDouble("top"),
                            (float) rect.getDouble("right"), (float) rect.getDouble("bottom"));
                }
                int color = ContextCompat.getColor(context, R.color.colorHighlight);
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView()
                            .addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.HIGHLIGHT, color);
                } else {
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects,
                            Color.red(color), Color.green(color), Color.blue(color), "Highlight");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.UNDERLINE.name())) {
                JSONArray rectArray = annot.getJSONArray("rectf");
                RectF[] rects = new RectF[rectArray.length()];
                for (int i = 0; i < rectArray.length(); i++) {
                    JSONObject rect = rectArray.getJSONObject(i);
                    rects[i] = new RectF((float) rect.getDouble("left"), (float) rect.getDouble("top"),
                            (float) rect.getDouble("right"), (float) rect.getDouble("bottom"));
                }
                int color = ContextCompat.getColor(context, R.color.colorUnderline);
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView()
                            .addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.UNDERLINE, color);
                } else {
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects,
                            Color.red(color), Color.green(color), Color.blue(color), "Underline");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.STRIKEOUT.name())) {
                JSONArray rectArray = annot.getJSONArray("rectf");
                RectF[] rects = new RectF[rectArray.length()];
                for (int i = 0; i < rectArray.length(); i++) {
                    JSONObject rect = rectArray.getJSONObject(i);
                    rects[i] = new RectF((float) rect.getDouble("left"), (float) rect.getDouble("top"),
                            (float) rect.getDouble("right"), (float) rect.getDouble("bottom"));
                }
                int color = ContextCompat.getColor(context, R.color.colorStrike);
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView()
                            .addTextMarkupAnnot(rects, BaseAnnotTool.AnnotToolType.STRIKEOUT, color);
                } else {
                    readerView.getDocument().insertTextMarkupAnnot(pageIdx, rects,
                            Color.red(color), Color.green(color), Color.blue(color), "StrikeOut");
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.NOTE.name())) {
                // A note carries a title, content and an x/y point for its icon.
                String noteTitle = annot.getString("title");
                String noteContent = annot.getString("content");
                JSONObject point = annot.getJSONObject("point");
                PointF position = new PointF((float) point.getDouble("x"), (float) point.getDouble("y"));
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addNoteAnnot(position, noteTitle, noteContent);
                } else {
                    readerView.getDocument().insertNoteAnnot(pageIdx, position, noteTitle, noteContent);
                }
            } else if (type.equals(BaseAnnotTool.AnnotToolType.INK.name())) {
                // Ink carries "gestures", an array of strokes that are arrays of x/y points. Empty
                // strokes are dropped, so [[{x,y}],[]] yields one stroke.
                JSONArray gestureArray = annot.getJSONArray("gestures");
                ArrayList<ArrayList<PointF>> gestures = new ArrayList<>();
                for (int i = 0; i < gestureArray.length(); i++) {
                    JSONArray pointArray = gestureArray.getJSONArray(i);
                    if (pointArray.length() > 0) {
                        ArrayList<PointF> points = new ArrayList<>();
                        for (int j = 0; j < pointArray.length(); j++) {
                            JSONObject point = pointArray.getJSONObject(j);
                            points.add(new PointF((float) point.getDouble("x"), (float) point.getDouble("y")));
                        }
                        gestures.add(points);
                    }
                }
                int color = ContextCompat.getColor(context, R.color.colorInk);
                if (readerView.getPageIdx() == pageIdx) {
                    readerView.getPlugPDFDisplay().getPageView().addInkAnnot(color, 1, gestures);
                } else {
                    // The document insert takes arrays of points rather than lists, so each stroke
                    // is converted.
                    PointF[][] strokes = new PointF[gestures.size()][];
                    for (int i = 0; i < gestures.size(); i++) {
                        strokes[i] = gestures.get(i).toArray(new PointF[0]);
                    }
                    readerView.getDocument().insertInkAnnot(pageIdx, strokes,
                            Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color), 1.0F);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}

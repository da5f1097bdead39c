/*
 * Robolectric tests that drive the Reader activity against the test library server in `server`,
 * from opening a book to closing it. Each test signs a user in and opens a book through the
 * inherited `open` helper, which runs the queued decryption and waits for the first page. It then
 * works the reader's menus, dialogs and views as a user would. Results are checked on screen (page
 * label, toasts, clipboard, annotations in the document) and in the server's database (loan
 * annotation names, quotes, reads). `closeWithBack` and `selectAndCopy` hold the gestures that
 * several tests repeat.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.fragment2.ShelfFragment;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import id.weldelin.kbk26685c8.utils.ChatService;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends ReaderTestBase {

    @Test
    public void opensTheBookMovesThroughPagesAndSearches() throws Exception {
        signIn("andi");
        Reader reader = open("1");
        // Book "1" has five pages and the seek bar is zero-based, so its maximum is 4. The label
        // shows index plus one over the count: index 0 gives "1 / 5".
        assertEquals(5, reader.readerView.getPageCount());
        assertEquals(4, reader.pageSeekBar.getMax());
        assertEquals("1 / 5", reader.pageNumberView.getText().toString());
        // The init listener is fired by hand with SUCCESS before the language is checked; the
        // language is asserted only after this call.
        shadowOf(reader.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("in", "ID"), shadowOf(reader.tts).getCurrentLanguage());   // an Indonesian book

        reader.readerView.scrollToPage(2);
        // Scrolling settles asynchronously and the seek bar follows the reader's page change, so
        // the test polls for progress 2, shown as "3 / 5".
        waitFor(() -> reader.pageSeekBar.getProgress() == 2);
        assertEquals("3 / 5", reader.pageNumberView.getText().toString());

        shadowOf(reader).clickMenuItem(R.id.navigation_search);
        assertEquals(View.VISIBLE, reader.searchBar.getVisibility());
        reader.searchKeyword.setText("murid");
        // Search-next starts from page index 2 and lands on index 4, the last page, which is the
        // next page holding the keyword.
        reader.btnSearchNext.performClick();
        waitFor(() -> reader.pageSeekBar.getProgress() == 4);
        assertEquals(4, reader.readerView.getPageIdx());
    }

    /** Closes the book with the back key and its confirmation. */
    private static void closeWithBack(Reader reader) throws Exception {
        // Back does not finish at once; it shows a confirmation dialog whose OK button closes the
        // book.
        reader.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        // Waiting for isFinishing ensures the closing work is done, so callers can check the
        // server's loan right after this returns.
        waitFor(reader::isFinishing);
    }

    @Test
    public void aHighlightIsUploadedOnCloseAndImportedWhenTheShelfOpensTheBook() throws Exception {
        signIn("budi");
        // Borrows book "1" for the signed-in user, so the shelf has a loan that can carry an
        // annotation file.
        post("https://books.example/api/wl/requestPinjam", "id_konten", "1");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // The pager adapter is set only after Main's own loading, so the shelf tab cannot be
        // reached earlier.
        waitFor(() -> main.get().pagerAdapter != null);
        main.get().viewPager.setCurrentItem(1);
        ShelfFragment shelf = (ShelfFragment) main.get().pagerAdapter.getItem(1);
        waitFor(() -> shelf.items.size() == 1);
        // Main stays alive but stopped, so restarting it later reloads the shelf with the uploaded
        // annotation.
        main.pause().stop();   // the book is read from its detail screen

        Reader reader = open("1");
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_text_highlight, 0);
        // markText returns the created annotation; non-null means the highlight tool chosen from
        // the drawer made one.
        assertNotNull(reader.readerView.markText(new RectF(10, 10, 200, 30)));
        closeWithBack(reader);
        // Closing uploads the annotation, and the loan of user "2" for book "1" now names the file
        // "21.xfdf".
        assertEquals("21.xfdf", server.db.loan("2", "1").getString("nama_anotasi"));

        main.restart().start().resume();
        // The shelf row's "anotasi" field must carry the uploaded file name before the tap, or the
        // reopened book would have nothing to import.
        until(() -> "21.xfdf".equals(shelf.items.get(0).get("anotasi")));
        row(shelf.shelfList, 0).findViewById(R.id.container).performClick();
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        // Opens the exact intent the shelf started, so the annotation data the shelf passed
        // reaches the reader.
        Reader reopened = open(shadowOf(main.get()).getNextStartedActivity());
        // Page 0 now holds one annotation of type HIGHLIGHT, imported from the uploaded file.
        assertEquals(1, reopened.readerView.getDocument().getAnnotCount(0));
        assertEquals("HIGHLIGHT", reopened.readerView.getDocument().getAnnotList(0).get(0).getType());
        closeWithBack(reopened);
        // A second close with the imported highlight keeps the same file name on the loan.
        assertEquals("21.xfdf", server.db.loan("2", "1").getString("nama_anotasi"));
    }

    /** Selects the first page's text with the select tool and asks to copy it (SelectDialog). */
    private static void selectAndCopy(Reader reader) {
        // The select tool must be active for selectText to succeed; the selection then opens a
        // dialog offering copy.
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_text_select, 0);
        assertTrue(reader.readerView.selectText("Kata pengantar", new RectF(50, 80, 200, 95)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCopy).performClick();
    }

    @Test
    public void copyingInsideTheQuotaFillsTheClipboardAndPastItIsRefused() throws Exception {
        signIn("andi");
        Reader reader = open("1");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        selectAndCopy(reader);
        // The copy tap leads to a second dialog showing the remaining quota; it only appears after
        // the quota reply, so the test polls for its view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.copyRemaining) != null);
        Dialog copyDialog = ShadowDialog.getLatestDialog();
        assertEquals("Sisa kuota salin: 1", ((TextView) copyDialog.findViewById(R.id.copyRemaining)).getText().toString());
        copyDialog.findViewById(R.id.btnCopy).performClick();
        // The clipboard is filled asynchronously after the confirm tap.
        waitFor(clipboard::hasPrimaryClip);
        String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The clip is the selected text, a blank line, the title label and title, then book
        // details, ending with a number from the book data.
        assertTrue(clip, clip.startsWith("Kata pengantar\n\n" + app.getString(R.string.book_title) + "Laskar Pelangi Kecil\n")
                && clip.contains("Andrea Wirawan") && clip.endsWith("9786020000011"));
        // The first of the book's two roman front pages.
        assertTrue(clip, clip.contains(app.getString(R.string.book_page) + "I\n"));
        // The server records the quote with the same roman page label that the clip shows.
        assertEquals("I", server.db.quotes.get(0).getString("page"));

        selectAndCopy(reader);   // a five-page book allows one copy
        // The second copy is refused with a toast once the quota of one is used, and no further
        // quote is stored.
        waitFor(() -> "Kuota salin teks untuk buku ini sudah habis".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.db.quotes.size());
    }

    @Test
    public void aBookThatMayNotBeReadAloudSpeaksNothing() throws Exception {
        signIn("andi");
        // Book "4" is opened so the speech button can be tried on a book where it must stay
        // silent.
        Reader reader = open("4");
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_text_select, 0);
        assertTrue(reader.readerView.selectText("Pelaut tua", new RectF(50, 80, 200, 95)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSpeech).performClick();
        // A null last-spoken text means the speech tap passed nothing to TextToSpeech.
        assertNull(shadowOf(reader.tts).getLastSpokenText());
    }

    @Test
    public void aFailedBookDownloadReturnsTheBookAndCloses() throws Exception {
        signIn("andi");
        Intent intent = readerIntent("1");
        // Replacing the book id in the data with "99" makes the book download fail while keeping
        // the rest of the intent valid.
        JSONObject data = new JSONObject(intent.getStringExtra("data")).put("id", "99");
        Reader reader = Robolectric.buildActivity(Reader.class, intent.putExtra("data", data.toString())).setup().get();
        waitFor(reader::isFinishing);
        assertEquals(app.getString(R.string.error_book_stream), ShadowToast.getTextOfLatestToast());
        // The read request that readerIntent recorded is set back to status 0 when the reader
        // gives up.
        assertEquals(0, server.db.reads.get(0).getInt("status"));
    }

    @Test
    public void aMissingAnnotationFileStillOpensTheBookAndClosingBeforeItShowsKeepsTheAnnotations() throws Exception {
        signIn("budi");
        post("https://books.example/api/wl/requestPinjam", "id_konten", "1");
        // The loan keeps the name "21.xfdf" but its annotation URL points at gone.xfdf, so the
        // annotation download cannot succeed.
        server.db.loan("2", "1").put("nama_anotasi", "21.xfdf").put("file_anotasi", server.db.fileUrl("gone.xfdf"));
        // Built directly rather than with open, so the queued decryption never runs and the first
        // page never shows.
        Reader reader = Robolectric.buildActivity(Reader.class, readerIntent("1")).setup().get();
        waitFor(() -> reader.pdfLoader != null);   // downloaded; the decryption waits

        // an invitation and a message while the book loads, then back
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_NEW_DISCUSSION").putExtra("sender", "Andi")
                .putExtra("id_session", "7").putExtra("title", "Bab 1").putExtra("message", "Ayo"));
        // A discussion invitation arriving before the book shows still opens its dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        broadcasts.sendBroadcastSync(new Intent("BROADCAST_INCOMING_MSG").putExtra("id_session", "7"));
        // Closing before the first page shows must not overwrite the loan's annotation name.
        closeWithBack(reader);
        assertEquals("21.xfdf", server.db.loan("2", "1").getString("nama_anotasi"));
    }

    @Test
    public void aColourPickedInThePickerReachesItsTool() throws Exception {
        signIn("andi");
        Reader reader = open("1");
        reader.navigationView.getMenu().performIdentifierAction(R.id.nav_annotation_settings, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsUnderline).performClick();
        // The colour picker is a fragment added by a transaction, so the test waits until the
        // fragment manager lists it.
        waitFor(() -> !reader.getSupportFragmentManager().getFragments().isEmpty());
        ColorPickerDialog picker = (ColorPickerDialog) reader.getSupportFragmentManager().getFragments().get(0);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting with the positive button keeps the picker's starting colour, which must equal
        // colorHighlight on the underline tool's setting.
        waitFor(() -> AnnotSetting.instance().getLineColor(BaseAnnotTool.AnnotToolType.UNDERLINE) == app.getColor(R.color.colorHighlight));
    }

    @Test
    public void anAnnotationSharedWithAPartnerIsAppliedInTheirBook() throws Exception {
        signIn("andi");
        // Adds a reading partner by QR code, so the share dialog has a partner row to pick.
        post("https://library.example/api/wl/addFriendList", "qr", "QR-BUDI-4410");
        Reader andi = open("1");
        andi.navigationView.getMenu().performIdentifierAction(R.id.nav_text_highlight, 0);
        BaseAnnot highlight = andi.readerView.markText(new RectF(10, 10, 200, 30));
        // A long press on the highlight opens its menu, where annotationShare opens the partner
        // list.
        andi.readerView.longPressAnnot(highlight);
        ShadowDialog.getLatestDialog().findViewById(R.id.annotationShare).performClick();
        row(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), 0).findViewById(R.id.partnerItem).performClick();
        waitFor(() -> "Anotasi terkirim ke Budi Hartono".equals(ShadowToast.getTextOfLatestToast()));
        close();
        // Closing through the base controller destroys the reader, which ends its incoming-sound
        // player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(andi.incomingPlayer).getState());

        signIn("budi");
        Reader budi = open("1");
        // The chat service is started so the shared annotation is delivered into the second user's
        // open book.
        ServiceController<ChatService> chat = Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        until(() -> budi.readerView.getDocument().getAnnotCount(0) == 1);
        assertEquals("HIGHLIGHT", budi.readerView.getDocument().getAnnotList(0).get(0).getType());
        assertEquals(2, budi.repository.getUnreadNotificationCount()); // the new partner and the annotation
        // Destroying the service stops it from carrying deliveries into later tests.
        chat.destroy();
    }
}

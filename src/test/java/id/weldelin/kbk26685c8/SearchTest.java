/*
 * Robolectric tests of the Search activity, which splits results into a word tab and a sentence
 * tab, each a SearchResultFragment. A search is started by typing the keyword and sending the
 * keyboard's search action. Each new search builds new fragments, so the tests wait on changed
 * fragment references, not on list contents. The tests cover paging by scroll and by pull, opening
 * the reader from a sentence hit, and refusing a short keyword.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.TestBase;
import app.fragment2.SearchResultFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends TestBase {

    private void search(Search search, String keyword) {
        search.keywordInput.setText(keyword);
        // The search runs from the IME search action, as the keyboard's search key sends it.
        search.keywordInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchShowsBothTabsThePagesOfWordsAndOpensTheReaderAtASentence() throws Exception {
        signIn("andi");
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // A limit of 1 before the search makes the first page hold one word hit out of a total of
        // 2.
        search.limit = 1;
        search(search, "pela");
        waitFor(() -> search.pagerAdapter != null);
        SearchResultFragment words = search.wordResultFragment;
        SearchResultFragment sentences = search.sentenceResultFragment;
        waitFor(() -> words.wordAdapter != null && sentences.sentenceAdapter != null);
        assertEquals(2, search.pagerAdapter.getCount());
        assertEquals(1, words.results.size());
        assertEquals(2, words.total);
        assertEquals(3, sentences.total);

        // the word tab pages on scroll, with the same page size as the first page
        words.pageSize = 1;
        waitFor(() -> words.recyclerView.getChildCount() == 1);
        // An onScrolled call with a positive dy on the visible last row asks for the next page, so
        // results grow from 1 to 2.
        words.createScrollListener().onScrolled(words.recyclerView, 0, 1);
        waitFor(() -> words.results.size() == 2);
        assertEquals("Kisah Pelaut Tua", words.results.get(1).get("judul"));
        // a pull starts again at the first page, and the end of the list still brings the next
        pull(words.swipeRefreshLayout);
        // A pull drops back to the first page (one row) and clears loading before paging works
        // again.
        waitFor(() -> !words.loading && words.results.size() == 1);
        words.createScrollListener().onScrolled(words.recyclerView, 0, 1);
        waitFor(() -> words.results.size() == 2);

        // a sentence hit opens the reader in search mode at its page
        assertEquals("2", sentences.results.get(0).get("halaman"));
        waitFor(() -> sentences.recyclerView.getChildCount() == 1);
        // Tapping read on a sentence hit starts Reader with search mode, a page index and the
        // keyword.
        sentences.recyclerView.getChildAt(0).findViewById(R.id.btnRead).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        Intent reader = shadowOf(search).getNextStartedActivity();
        assertEquals(Reader.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra("search_mode", false));
        // The hit's "halaman" field is "2" while the intent carries page_idx 3.
        assertEquals(3, reader.getIntExtra("page_idx", -1));
        assertEquals("pela", reader.getStringExtra("keyword"));

        // a new search replaces the tabs' results
        SearchResultFragment oldWords = words;
        search(search, "hutan");
        // Results are replaced by a new fragment, not refilled, so the wait compares references.
        waitFor(() -> search.wordResultFragment != oldWords && search.wordResultFragment.wordAdapter != null);
        assertEquals("Rahasia Hutan Hujan", search.wordResultFragment.results.get(0).get("judul"));

        // a tab with no hits can be pulled too
        search(search, "wirawan");
        waitFor(() -> search.sentenceResultFragment != sentences && search.sentenceResultFragment.getView() != null);
        SearchResultFragment none = search.sentenceResultFragment;
        // The "wirawan" search has no sentence hits, so this tab's total is 0.
        assertEquals(0, none.total);
        pull(none.swipeRefreshLayout);
        // Pulling an empty tab must still finish loading and leave the list empty.
        waitFor(() -> !none.loading);
        assertEquals(0, none.results.size());
    }

    @Test
    public void aKeywordOfThreeLettersIsRefused() throws Exception {
        signIn("andi");
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        // A three-letter keyword is refused: a warning toast, no pager adapter and the loading
        // layout stays hidden.
        search(search, "abc");
        assertEquals(search.getString(R.string.warning_keyword_length), ShadowToast.getTextOfLatestToast());
        assertNull(search.pagerAdapter);
        assertEquals(View.GONE, search.loadingLayout.getVisibility());
    }
}

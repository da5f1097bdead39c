/*
 * Robolectric tests of book lists that page from the server: SectionDetail paged by scrolling and
 * restarted by pulling, and CategoryDetail narrowed to a sub-category picked from its menu
 * fragment. `scrollToEnd` scrolls to the last row and waits for the layout to show it before
 * calling the end-of-list listener. The listener is called with a positive dy, as a user's scroll
 * reports it.
 */
package id.weldelin.kbk26685c8;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.TestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SectionListTest extends TestBase {

    @Test
    public void aSectionPagesToItsEndAndRestartsOnPull() throws Exception {
        signIn("andi");
        Intent intent = new Intent(app, SectionDetail.class).putExtra("id", "1").putExtra("title", "Buku Terbaru");
        ActivityController<SectionDetail> controller = Robolectric.buildActivity(SectionDetail.class, intent);
        SectionDetail section = controller.get();
        // The page size is set before setup, so the first load already asks for two books.
        section.pageSize = 2;
        controller.setup();
        assertEquals("Buku Terbaru", section.getTitle().toString());

        // With 5 books in pages of 2, the loads give 2, 4 and then 5 rows; the scroll at 5 finds
        // no fourth page, so page stays 3.
        for (int rows : new int[]{2, 4, 5}) {
            waitFor(() -> section.items.size() == rows && !section.isLoading);
            scrollToEnd(section);
        }
        assertEquals(3, section.page);
        assertEquals(5, section.items.size());

        // A pull restarts at page 1 with two rows, and the next scroll brings the list back to
        // four.
        pull(section.swipeRefreshLayout);
        waitFor(() -> section.items.size() == 2 && !section.isLoading);
        scrollToEnd(section);
        waitFor(() -> section.items.size() == 4);
    }

    /** The user's scroll to the last row, as the end-of-list listener sees it. */
    private void scrollToEnd(SectionDetail section) throws Exception {
        int last = section.items.size() - 1;
        section.recyclerView.scrollToPosition(last);
        // The listener checks the last visible position, so calling it before the layout shows the
        // last row would load nothing.
        waitFor(() -> section.layoutManager.findLastVisibleItemPosition() == last);
        section.createScrollListener().onScrolled(section.recyclerView, 0, 1);
    }

    @Test
    public void aCategoryFilteredByASubCategoryShowsOnlyItsBooks() throws Exception {
        signIn("andi");
        // The sub-categories arrive as a JSON array in the intent, and their menu fragment lists
        // them without a request.
        Intent intent = new Intent(app, CategoryDetail.class).putExtra("id_kategori", "1")
                .putExtra("nama_kategori", "Ilmu Pengetahuan")
                .putExtra("data", "[{\"id_sub_kategori\":\"11\",\"nama_sub_kategori\":\"Alam\"},"
                        + "{\"id_sub_kategori\":\"12\",\"nama_sub_kategori\":\"Kesehatan\"}]");
        CategoryDetail category = Robolectric.buildActivity(CategoryDetail.class, intent).setup().get();
        waitFor(() -> category.items.size() == 3);

        shadowOf(category).clickMenuItem(R.id.nav_sub_category);
        // The fragment's list is built after the menu tap, so the test waits for both rows.
        waitFor(() -> category.subCategoryFragment.recyclerView != null
                && category.subCategoryFragment.recyclerView.getChildCount() == 2);
        category.subCategoryFragment.recyclerView.getChildAt(0).findViewById(R.id.container).performClick();

        // Picking the first sub-category reloads the list with its two books and sets it as the
        // title.
        waitFor(() -> category.items.size() == 2 && !category.isLoading);
        assertEquals("Laskar Pelangi Kecil", category.items.get(0).get("judul"));
        assertEquals("Rahasia Hutan Hujan", category.items.get(1).get("judul"));
        assertEquals("Alam", category.getTitle().toString());
    }
}

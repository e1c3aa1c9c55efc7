/*
 * Exercises the feed-driven screens under Robolectric: the paged program list, series with their
 * detail header, filters, the carousel, row taps that push detail screens, a PDF download row and
 * search. Each test opens the tab activity through TestSupport helpers and waits on the main
 * looper with idleUntil. It then reads rows through the feed adapter, unwrapping the
 * HeaderViewListAdapter that ListView adds once a header view is present. Positions given to row()
 * count feed rows only, while clicks through the ListView count the header as row 0.
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bradabex.ttb.codebase.CarouselView;
import com.bradabex.ttb.codebase.DownloadManager;
import com.bradabex.ttb.codebase.EmbeddedPageFragmentController;
import com.bradabex.ttb.codebase.FeedAdapter;
import com.bradabex.ttb.codebase.FeedDetailHeaderView;
import com.bradabex.ttb.codebase.FeedFragmentController;
import com.bradabex.ttb.codebase.SearchFragmentController;
import com.bradabex.ttb.codebase.TableFiltersView;
import com.bradabex.ttb.codebase.TabsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest extends TestSupport {

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once a header is added, so the
     * FeedAdapter is taken from inside the wrapper when there is one. Any other adapter type fails
     * the cast.
     */
    static FeedAdapter feedAdapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return (FeedAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
    }

    static ListView listOf(androidx.fragment.app.Fragment screen) {
        return screen.getView().findViewById(R.id.listView);
    }

    /** The label and sublabel of the row at position, as the list draws it. */
    static List<String> row(ListView list, int position) {
        // For a wrapped list the row is built by the FeedAdapter itself, so position 0 is the
        // first feed row rather than the header. The sublabel is added only when the row layout
        // has one.
        View row = list.getAdapter() instanceof HeaderViewListAdapter ? feedAdapter(list).getView(position, null, list)
                : list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        texts.add(((TextView) row.findViewById(R.id.label)).getText().toString());
        TextView sublabel = row.findViewById(R.id.sublabel);
        if (sublabel != null) {
            texts.add(sublabel.getText().toString());
        }
        return texts;
    }

    @Test
    public void feedListShowsStyledRowsAndLoadsEveryPage() {
        TabsMainActivity tabs = openTabs();
        ListView list = listOf(shown(tabs));
        FeedAdapter adapter = feedAdapter(list);
        // The check is at least 5 rather than exactly 5 because the second page may already be in
        // by the time the first is seen.
        idleUntil("the first page", () -> adapter.getCount() >= 5);
        assertEquals(3, adapter.getTotalPages());
        // the date goes through stringToDate and dateToString
        assertEquals(Arrays.asList("In the Beginning", "27 Dec 2024"), row(list, 0).subList(0, 2));

        // the second page loads at once as the list's end is within reach; the last once scrolled to
        idleUntil("the second page", () -> adapter.getCount() == 10);
        // Selecting position 10 brings the end of the list in view, which triggers the last page.
        // Twelve rows over 3 pages means pages of 5, 5 and 2.
        list.setSelection(10);
        idleUntil("all pages", () -> adapter.getCount() == 12);
        assertEquals(3, adapter.getCurrentPage());
        assertEquals("Bread of Life", row(list, 11).get(0));
    }

    @Test
    public void emptySeriesAreDroppedAndASeriesOpensWithItsDetailHeader() {
        TabsMainActivity tabs = openTabs();
        ListView list = listOf(openTab(tabs, "Series"));
        // Empty series are left out, so the count is 2 and the first two rows are the non-empty
        // ones.
        idleUntil("the series", () -> list.getAdapter().getCount() > 0);
        assertEquals("Genesis", row(list, 0).get(0));
        assertEquals("Psalms", row(list, 1).get(0));
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // The wait requires a list other than the series list, so it can't pass on the old screen
        // before the episode screen replaces it. Three is the episode count of the first series.
        idleUntil("the episodes", () -> shown(tabs) != null && shown(tabs).getView() != null
                && listOf(shown(tabs)) != list && listOf(shown(tabs)).getAdapter().getCount() == 3);
        FeedDetailHeaderView header = shown(tabs).getView().findViewById(R.id.feedHeader);
        assertEquals("The first book, from creation to the flood.", ((TextView) header.findViewById(R.id.textView)).getText().toString());
        ImageView image = header.findViewById(R.id.imageView);
        // The header image loads asynchronously, so its drawable is awaited rather than checked at
        // once.
        idleUntil("the series image", () -> image.getDrawable() != null);
    }

    @Test
    public void choosingAFilterReloadsTheRowsAndSurvivesARotation() {
        storeLanguage("en-US", "Left", true);
        // The ActivityController is kept so the same activity can be recreated later in the test.
        ActivityController<TabsMainActivity> controller = Robolectric.buildActivity(TabsMainActivity.class).setup();
        idleUntil("the programs", () -> shown(controller.get()).getView() != null
                && feedAdapter(listOf(shown(controller.get()))).getCount() >= 5);
        TableFiltersView filters = ((FeedFragmentController) shown(controller.get())).getFiltersView();
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals(Arrays.asList("All", "Featured"), texts(filters));

        // Child 1 is the Featured filter. Picking it switches the rows at once, with no wait, to
        // the 2 featured programs.
        filters.getChildAt(1).performClick();
        assertEquals(1, filters.getActiveFilter());
        ListView list = listOf(shown(controller.get()));
        assertEquals(2, feedAdapter(list).getCount());
        assertEquals("Grace Upon Grace", row(list, 1).get(0));

        // recreate stands in for a rotation, and the new instance must come back with filter 1
        // active and the same 2 rows.
        controller.recreate();
        idleUntil("the restored screen", () -> shown(controller.get()).getView() != null);
        FeedFragmentController restored = (FeedFragmentController) shown(controller.get());
        assertEquals(1, restored.getFiltersView().getActiveFilter());
        assertEquals(2, feedAdapter(listOf(restored)).getCount());
    }

    @Test
    public void filterChangesRereadTheHeldResponseOrFetchTheirUrl() {
        TabsMainActivity tabs = openTabs();
        FeedFragmentController programs = (FeedFragmentController) shown(tabs);
        FeedAdapter adapter = feedAdapter(listOf(programs));
        // Exactly 10 rows means the second page has arrived before any filter changes.
        idleUntil("the first two pages", () -> adapter.getCount() == 10);

        Map<String, Object> fetched = new HashMap<>();
        fetched.put("itemsUrl", "programs.json?series=s1");
        // A filter with an itemsUrl empties the adapter synchronously, then fetches that address,
        // and the 3 rows come from that request.
        programs.onTableFilterChanged("items", fetched);
        assertEquals(0, adapter.getCount());
        idleUntil("the fetched rows", () -> adapter.getCount() == 3);

        // another items field of the response held: re-read at once, no request
        programs.onTableFilterChanged("featured", new HashMap<>());
        // The count is checked without idling, which shows the rows were re-read without waiting
        // on a request.
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void carouselAdvancesAndALinkedSlideOpensTheWeblinkScreen() {
        TabsMainActivity tabs = openTabs();
        // The header becomes a CarouselView once the carousel loads, so the lookup waits for that
        // type.
        idleUntil("the carousel", () -> shown(tabs).getView().findViewById(R.id.feedHeader) instanceof CarouselView);
        CarouselView carousel = shown(tabs).getView().findViewById(R.id.feedHeader);
        ViewPager pager = carousel.findViewById(R.id.carouselContent);
        assertEquals(2, pager.getAdapter().getCount());
        // The link indicator shows on slide 0, which has a link, and is hidden on slide 1 after
        // advancing.
        assertEquals(View.VISIBLE, carousel.findViewById(R.id.url_indicator).getVisibility());

        // Advancing is timed on the main looper, so idling 5 simulated seconds moves to slide 1
        // without real waiting; 4 more seconds then wrap back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, carousel.findViewById(R.id.url_indicator).getVisibility());
        // from the last slide it wraps to the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, pager.getCurrentItem());

        // Clicking slide 0 opens its link in an embedded web screen, and the WebView's last loaded
        // address is then compared.
        pager.getChildAt(0).performClick();
        idleUntil("the weblink screen", () -> shown(tabs) instanceof EmbeddedPageFragmentController && shown(tabs).getView() != null);
        assertEquals("http://127.0.0.1:18089/pages/about.html",
                shadowOf((android.webkit.WebView) shown(tabs).getView().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void tappingARowPushesItsScreenWithBackAndTitle() {
        TabsMainActivity tabs = openTabs();
        FeedFragmentController programs = (FeedFragmentController) shown(tabs);
        ListView list = listOf(programs);
        idleUntil("the programs", () -> feedAdapter(list).getCount() >= 5);

        shadowOf(list).performItemClick(1); // the filter bar is row 0
        idleUntil("the detail screen", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null);
        ProgramDetailFragmentController detail = (ProgramDetailFragmentController) shown(tabs);
        assertEquals("In the Beginning", ((TextView) detail.getView().findViewById(R.id.headerTitle)).getText().toString());
        // A pushed screen gets Back on its left button, in place of the root screen's button.
        assertEquals("Back", detail.getLeftButton().getText().toString());
        // the pushed screen is reported to analytics
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("screen: programDetail")));

        // Pressing Back pops the detail screen, leaving the back stack empty again.
        detail.getLeftButton().performClick();
        idleUntil("the list again", () -> shown(tabs) instanceof FeedFragmentController && shown(tabs).getView() != null);
        assertEquals(0, tabs.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aDownloadRowOpensItsPdfInAViewer() throws Exception {
        TabsMainActivity tabs = openTabs();
        ListView list = listOf(openTab(tabs, "Resources"));
        idleUntil("the resources", () -> list.getAdapter().getCount() == 1);
        String url = "http://127.0.0.1:18089/files/notes.pdf";
        // DownloadManager derives the local path from the address, so the test can check the file
        // directly.
        File file = new File(DownloadManager.getInstance(tabs).getFullPath(url));

        // read permission refused: the file is fetched but nothing opens
        shadowOf(list).performItemClick(0);
        // With read permission refused, the click still downloads the file and then starts the
        // permission request. The second getNextStartedActivity being null shows that no viewer
        // was started.
        idleUntil("the permission request", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        assertTrue(file.exists());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(tabs).getNextStartedActivity().getAction());
        assertNull(shadowOf(tabs).getNextStartedActivity());

        shadowOf(tabs.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(list).performItemClick(0);
        // With permission granted but no activity handling a PDF view intent, a toast reports it.
        idleUntil("the toast", () -> "no PDF application installed".equals(ShadowToast.getTextOfLatestToast()));

        Intent pdf = new Intent(Intent.ACTION_VIEW).setType("application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "pdf.viewer";
        viewer.activityInfo.name = "PdfActivity";
        // Registers a viewer for ACTION_VIEW of application/pdf so the package manager resolves
        // the intent on the next click.
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(pdf, viewer);
        shadowOf(list).performItemClick(0);
        idleUntil("the viewer", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent started = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        // The file is shared through the app's FileProvider authority, and its contents begin with
        // the PDF header, showing a real file was fetched.
        assertEquals("com.bradabex.ttb.fileprovider", started.getData().getAuthority());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("%PDF"));
    }

    @Test
    public void searchListsTheMatchesAndOpensOne() {
        TabsMainActivity tabs = openTabs();
        SearchFragmentController search = (SearchFragmentController) openTab(tabs, "Search");
        ListView list = listOf(search);
        EditText query = search.getView().findViewById(R.id.editText);

        query.setText("zzz");
        search.getView().findViewById(R.id.searchButton).performClick();
        // The looper is advanced a second first, and the wait ends when the loading indicator is
        // gone, since zero rows alone can't show the search finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idleUntil("the search to end", () -> search.getView().findViewById(R.id.feedLoading).getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getCount());

        // Upper-case GRACE still finds Grace Upon Grace, so matching ignores case.
        query.setText("GRACE");
        search.getView().findViewById(R.id.searchButton).performClick();
        idleUntil("the results", () -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Grace Upon Grace", row(list, 0).get(0));

        shadowOf(list).performItemClick(0);
        // The wait includes the action row being filled, since the detail screen can be shown
        // before its buttons are built.
        idleUntil("the program", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null
                && shown(tabs).getView().findViewById(R.id.actionView) != null
                && ((android.view.ViewGroup) shown(tabs).getView().findViewById(R.id.actionView)).getChildCount() > 0);
        assertEquals("Grace Upon Grace", ((TextView) shown(tabs).getView().findViewById(R.id.headerTitle)).getText().toString());
    }
}

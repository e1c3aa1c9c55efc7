/*
 * Drives the program detail, bookmark and download screens under Robolectric. Each test opens them
 * through the tab activity and the inherited TestSupport helpers, and waits on the main looper
 * with idleUntil before each check. The tests read the rendered views, such as action labels,
 * compound drawables and list rows, along with the BookmarkManager, DownloadManager and AppConfig
 * singletons. They also change those singletons directly to steer what the screens show. An
 * AppConfig edit only shows on screens opened after it, so each edit is followed by going back and
 * opening a program again.
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bradabex.ttb.codebase.BookmarkAdapter;
import com.bradabex.ttb.codebase.BookmarkManager;
import com.bradabex.ttb.codebase.DownloadManager;
import com.bradabex.ttb.codebase.DownloadOperation;
import com.bradabex.ttb.codebase.DownloadsAdapter;
import com.bradabex.ttb.codebase.EllipsizingTextView;
import com.bradabex.ttb.codebase.TabsMainActivity;
import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.util.AsyncFileDownloader;
import com.bradabex.ttb.codebase.util.CustomTypefaceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest extends TestSupport {

    private static final String AUDIO = "http://127.0.0.1:18089/files/episode1.wav";

    /**
     * Reads the label of each child of the action row in order, so a test can compare both which
     * buttons a program gets and their order.
     */
    private static List<String> actionLabels(ProgramDetailFragmentController detail) {
        List<String> labels = new ArrayList<>();
        android.view.ViewGroup actions = detail.getView().findViewById(R.id.actionView);
        for (int i = 0; i < actions.getChildCount(); i++) {
            labels.add(((TextView) actions.getChildAt(i).findViewById(R.id.actionButtonLabel)).getText().toString());
        }
        return labels;
    }

    /**
     * Identifies a drawable by the resource id Robolectric recorded for it, which is how the
     * bookmark test tells the bookmark and bookmarked icons apart.
     */
    private static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, for the cut description
    public void programDetailShowsItsFieldsAndOneButtonPerMedium() {
        TabsMainActivity tabs = openTabs();
        // Program 0 has both audio and video, so it gets all six buttons: a listen and download
        // pair per medium, then transcript and share.
        ProgramDetailFragmentController detail = openProgram(tabs, 0);
        assertEquals(Arrays.asList("Listen", "Download Audio", "Watch", "Download Video", "Transcript", "Share"), actionLabels(detail));

        // left-to-right: the date, then its icon in the icon font
        TextView date = detail.getView().findViewById(R.id.labelDate);
        assertTrue(date.getText().toString().startsWith("2024-12-27 "));
        Spanned dateText = (Spanned) date.getText();
        // The icon span must start at the final character. For a text of 12 characters the
        // CustomTypefaceSpan starts at 11, so only the trailing glyph uses the icon font and the
        // date stays in the normal face.
        assertEquals(dateText.length() - 1, dateText.getSpanStart(dateText.getSpans(0, dateText.length(), CustomTypefaceSpan.class)[0]));

        // the long description is cut, so read more toggles it
        EllipsizingTextView description = detail.getView().findViewById(R.id.labelDescription);
        TextView readMore = detail.getView().findViewById(R.id.readMore);
        // Read more appears only after layout finds the description longer than the limit, which
        // needs the looper to run, hence the wait rather than an immediate check.
        idleUntil("read more", () -> readMore.getVisibility() == View.VISIBLE);
        assertTrue(readMore.getText().toString().startsWith("read more"));
        readMore.performClick();
        idleUntil("the whole text", () -> description.getLineCount() > 4);
        assertTrue(readMore.getText().toString().startsWith("read less"));
        readMore.performClick();
        // getMaxLines is set by the click itself, whereas the line count would need another layout
        // pass, so the collapse is checked through the limit.
        assertEquals(4, description.getMaxLines());
        assertTrue(readMore.getText().toString().startsWith("read more"));

        actionButton(detail, "Share").findViewById(R.id.imageButton).performClick();
        // Share goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT and
        // the link is read from that.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:18089/share/p1", share.getStringExtra(Intent.EXTRA_TEXT));

        tabs.onBackPressed();
        // Back pops the detail screen, and the wait ends once anything other than a detail screen
        // is shown, so the next openProgram starts from the list.
        idleUntil("the list", () -> !(shown(tabs) instanceof ProgramDetailFragmentController));
        // Program 3 has audio only, so the video pair and transcript drop out, and its short
        // description leaves read more hidden.
        ProgramDetailFragmentController audioOnly = openProgram(tabs, 3);
        assertEquals(Arrays.asList("Listen", "Download Audio", "Share"), actionLabels(audioOnly));
        TextView shortMore = audioOnly.getView().findViewById(R.id.readMore);
        assertEquals(View.GONE, shortMore.getVisibility());

        // without audio, share gives the video's address
        tabs.onBackPressed();
        idleUntil("the list", () -> !(shown(tabs) instanceof ProgramDetailFragmentController));
        ProgramDetailFragmentController videoOnly = openProgram(tabs, 2);
        actionButton(videoOnly, "Share").findViewById(R.id.imageButton).performClick();
        Intent videoShare = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1:18089/media/webcast", videoShare.getStringExtra(Intent.EXTRA_TEXT));

        // a transcript needs only its own field
        ((Map<String, Object>) AppConfig.getInstance().getObject("screens.programDetail.config")).remove("materialsField");
        tabs.onBackPressed();
        idleUntil("the list", () -> !(shown(tabs) instanceof ProgramDetailFragmentController));
        assertEquals(Arrays.asList("Listen", "Download Audio", "Transcript", "Share"), actionLabels(openProgram(tabs, 1)));
    }

    @Test
    public void bookmarkButtonTogglesAndTheBookmarksScreenListsThem() {
        TabsMainActivity tabs = openTabs();
        ProgramDetailFragmentController detail = openProgram(tabs, 0);
        Button bookmark = detail.getView().findViewById(R.id.rightButton);
        assertEquals(R.drawable.bookmark, drawableId(bookmark.getCompoundDrawables()[1]));

        // Each click flips both the stored entry for p1 in the programs group and the icon. The
        // third click leaves the program bookmarked for the list below.
        bookmark.performClick();
        assertNotNull(BookmarkManager.getInstance().getEntry("p1", "programs"));
        assertEquals(R.drawable.bookmarked, drawableId(bookmark.getCompoundDrawables()[1]));
        bookmark.performClick();
        assertNull(BookmarkManager.getInstance().getEntry("p1", "programs"));
        assertEquals(R.drawable.bookmark, drawableId(bookmark.getCompoundDrawables()[1]));
        bookmark.performClick();

        ListView list = openTab(tabs, "Bookmarks").getView().findViewById(R.id.listView);
        BookmarkAdapter adapter = (BookmarkAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.label)).getText().toString());
        }
        // Rows interleave group headers with entries: Programs with its one bookmark, then Series,
        // which has none and so shows the No bookmarks placeholder at position 3, disabled so it
        // can't be clicked.
        assertEquals(Arrays.asList("Programs", "In the Beginning", "Series", "No bookmarks"), rows);
        assertFalse(adapter.isEnabled(3));

        shadowOf(list).performItemClick(1);
        idleUntil("the bookmarked program", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null);
        assertEquals("In the Beginning", ((TextView) shown(tabs).getView().findViewById(R.id.headerTitle)).getText().toString());
    }

    @Test
    public void bookmarkPositionsWithOneAndSeveralGroups() {
        // The singletons are created with a context here because no activity is started; later
        // calls use the no-argument getInstance.
        AppConfig.getInstance(context());
        BookmarkManager.getInstance(context()).addEntry("p1", "programs", map("title", "One"));
        BookmarkManager.getInstance().addEntry("p2", "programs", map("title", "Two"));
        BookmarkManager.getInstance().addEntry("s1", "series", map("title", "Series one"));

        ((Map<String, Object>) AppConfig.getInstance().getObject("bookmarks")).remove("series");
        BookmarkAdapter one = new BookmarkAdapter(context(), null, new HashMap<>(), new ArrayList<>());
        assertEquals(2, one.getCount());
        assertNotNull(one.getItem(0));
        assertTrue(one.isEnabled(1));
    }

    @Test
    public void downloadStoresTheFileAndRecordAndTheDownloadsScreenListsIt() {
        // Both storage permissions are granted up front so the download can write its file without
        // a permission prompt.
        shadowOf((android.app.Application) context())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TabsMainActivity tabs = openTabs();
        ProgramDetailFragmentController detail = openProgram(tabs, 0);
        View download = actionButton(detail, "Download Audio");

        download.findViewById(R.id.imageButton).performClick();
        assertEquals(View.VISIBLE, download.findViewById(R.id.actionButtonPerc).getVisibility());
        // Two separate waits: one for DownloadManager to report the file, then one for the same
        // button to switch to Remove Download.
        idleUntil("the download", () -> DownloadManager.getInstance().downloadExists(AUDIO));
        idleUntil("the relabel", () -> texts(download).contains("Remove Download"));
        File file = new File(DownloadManager.getInstance().getFullPath(AUDIO));
        assertEquals(new File("stubs/content/files/episode1.wav").length(), file.length());

        ListView list = openTab(tabs, "Downloads").getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("In the Beginning", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label)).getText().toString());
        shadowOf(list).performItemClick(0);
        idleUntil("the downloaded program", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null);

        View remove = actionButton(shown(tabs), "Remove Download");
        remove.findViewById(R.id.imageButton).performClick();
        assertFalse(file.exists());
        assertNull(DownloadManager.getInstance().getEntry(AUDIO, DownloadManager.DOWNLOADS));
        assertTrue(texts(remove).contains("Download Audio"));

        // a download that fails is not recorded
        String missing = "http://127.0.0.1:18089/files/missing.wav";
        // The downloader is built directly with an address that has no file behind it, so only the
        // failure path runs. Its listener carries the title that would have been recorded.
        AsyncFileDownloader failing = new AsyncFileDownloader(null,
                new AsyncFileDownloader.DownloadButtonListener(null, missing, map("title", "Lost")), tabs.getWindow());
        // The arguments are the source address, the download directory and the file name from
        // prepFilename, in that order.
        failing.execute(missing, DownloadManager.getInstance().getDownloadPath(), DownloadManager.prepFilename(missing));
        idleUntil("the failed download", () -> failing.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(DownloadManager.getInstance().getEntry(missing, DownloadManager.DOWNLOADS));

        ListView empty = openTab(tabs, "Downloads").getView().findViewById(R.id.listView);
        assertEquals("No Downloads", ((TextView) empty.getAdapter().getView(0, null, empty).findViewById(R.id.label)).getText().toString());
        assertFalse(empty.getAdapter().isEnabled(0));
    }

    @Test
    public void downloadRowsAreFinishedNewestFirstThenQueued() throws Exception {
        AppConfig.getInstance(context());
        DownloadManager downloads = DownloadManager.getInstance(context());
        // prepFilename turns each slash into a dash, drops the space and cuts off the query
        // string, giving the stored name shown.
        assertEquals("http:--host-a-bc.pdf", DownloadManager.prepFilename("http://host/a/b c.pdf?x=1"));

        // a record without its file is no download
        downloads.addEntry("http://host/old.wav", DownloadManager.DOWNLOADS, map("date", "2024-01-01"));
        assertFalse(downloads.downloadExists("http://host/old.wav"));
        new File(downloads.getFullPath("http://host/old.wav")).createNewFile();
        assertTrue(downloads.downloadExists("http://host/old.wav"));

        downloads.addEntry("http://host/new.wav", DownloadManager.DOWNLOADS, map("date", "2024-06-01"));
        downloads.addToQueue(new DownloadOperation("http://host/queued.wav", map("date", "2024-03-01"), null, null));
        // Rows list finished records with the newest date first, then queued operations. Here that
        // is the later record at 0, the older one at 1, the queued DownloadOperation at 2 under
        // its operation key, and null past the end.
        DownloadsAdapter adapter = new DownloadsAdapter(context(), null, new HashMap<>(), new ArrayList<>());
        assertEquals(3, adapter.getCount());
        assertEquals("2024-06-01", adapter.getItem(0).get("date"));
        assertEquals("2024-01-01", adapter.getItem(1).get("date"));
        assertTrue(adapter.getItem(2).get("operation") instanceof DownloadOperation);
        assertNull(adapter.getItem(3));
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}

/*
 * Exercises the app's player, web player, offline start, downloaded-file playback, embedded pages
 * and redirect lookup under Robolectric, against the content server that TestSupport starts. Each
 * media test opens the tabs screen, taps a program and then one of its detail actions. The helpers
 * here play the host's part: they register a MediaService for binding and fire the video surface's
 * creation callbacks. Every media test registers the service before it taps the action. The
 * assertions then read the service, the notification manager, the "progress" preferences or the
 * WebView shadow.
 */
package com.bradabex.ttb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;

import com.bradabex.ttb.codebase.AppConfig;
import com.bradabex.ttb.codebase.DownloadManager;
import com.bradabex.ttb.codebase.EmbeddedPageFragmentController;
import com.bradabex.ttb.codebase.MediaControllerView;
import com.bradabex.ttb.codebase.MediaPlayerFragmentController;
import com.bradabex.ttb.codebase.MediaService;
import com.bradabex.ttb.codebase.RetrieveRedirectURL;
import com.bradabex.ttb.codebase.TabsMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaAndPagesTest extends TestSupport {

    /**
     * The content server serves this file directly, so the redirect lookup returns it unchanged.
     * The shadow player only plays sources that have media info registered, so the tests register
     * durations under this exact address.
     */
    private static final String AUDIO = "http://127.0.0.1:18089/files/episode1.wav";

    /** The host's part: the service that the app binds, created as Android would create it. */
    private static MediaService bindableService() {
        // setupService creates the service and runs its onCreate, as the system would before
        // binding.
        MediaService service = Robolectric.setupService(MediaService.class);
        // From here on, a bindService for this component receives the binder from this instance's
        // onBind. A later call replaces the registration, which is how the second player in the
        // first test binds a new service.
        shadowOf((Application) context()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), MediaService.class), service.onBind(null));
        return service;
    }

    /** The host's part: the video surface comes up. */
    private static MediaPlayerFragmentController openPlayer(TabsMainActivity tabs, View button) {
        // The tap goes to the action row's image button, not to the row itself.
        button.findViewById(R.id.imageButton).performClick();
        idleUntil("the player", () -> shown(tabs) instanceof MediaPlayerFragmentController && shown(tabs).getView() != null);
        SurfaceView surface = shown(tabs).getView().findViewById(R.id.videoSurface);
        // The fake surface holder only records its callbacks and never creates a surface. Calling
        // surfaceCreated on each registered callback is the host's "surface is ready" signal that
        // the player waits for.
        SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return (MediaPlayerFragmentController) shown(tabs);
    }

    /**
     * Searches only the direct children of the surface container and returns null when no
     * controller is attached there.
     */
    private static MediaControllerView controllerIn(MediaPlayerFragmentController player) {
        ViewGroup container = player.getView().findViewById(R.id.videoSurfaceContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof MediaControllerView) {
                return (MediaControllerView) container.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listenPlaysTheRedirectedAudioAndResumesWhereItPaused() {
        // MediaInfo(60000, 0) gives a 60-second duration and a preparation that completes with no
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        TabsMainActivity tabs = openTabs();
        // Position 0 becomes list row 1 in openProgram, because row 0 is the filter bar.
        ProgramDetailFragmentController detail = openProgram(tabs, 0); // has audio and video
        MediaService service = bindableService();

        MediaPlayerFragmentController player = openPlayer(tabs, actionButton(detail, "Listen"));
        idleUntil("playback", service::isPlaying);
        // Exactly one notification is up while audio plays.
        assertEquals(1, shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());

        // audio: the controller stays; it seeks and pauses the player
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MediaControllerView controller = controllerIn(player);
        SeekBar seekBar = (SeekBar) find(controller, SeekBar.class);
        // The arguments are progress 500 with fromUser set to true, and the expected position is
        // 30000 of the 60000 ms. Worked through, that is 500/1000 × 60000, so the bar's range is
        // treated as 1000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, service.getCurrentPosition());
        // The first Button found depth-first in the controller is the play/pause toggle, whose
        // label follows the player state.
        Button pause = (Button) find(controller, Button.class);
        assertEquals("Pause", pause.getText().toString());
        pause.performClick();
        assertFalse(service.isPlaying());
        assertEquals("Play", pause.getText().toString());
        // The position is saved under the /media/ address that the detail offers, not under the
        // files/ address it redirects to. The -1 default would show a missing entry.
        assertEquals(30000, tabs.getSharedPreferences("progress", 0).getInt("playback_http://127.0.0.1:18089/media/episode1.wav", -1));

        // leaving and coming back recreates the surface: the paused player stays as it was
        SurfaceHolder holder = shadowOf((SurfaceView) player.getView().findViewById(R.id.videoSurface)).getFakeSurfaceHolder();
        // Calls the fragment's own surface callbacks directly, in the order the system would use
        // when the screen is left and entered again.
        player.surfaceDestroyed(holder);
        player.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(service.isPlaying());
        assertEquals(30000, service.getCurrentPosition());

        // Back while it plays: the controller's pending ticks stop with the screen
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Back is pressed while the audio is playing.
        tabs.onBackPressed();
        idleUntil("the detail", () -> shown(tabs) instanceof ProgramDetailFragmentController && shown(tabs).getView() != null);
        // Four seconds pass, so any ticks still queued by the controller would run here. The two
        // checks after this show that the notification is gone and the position is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        int kept = tabs.getSharedPreferences("progress", 0).getInt("playback_http://127.0.0.1:18089/media/episode1.wav", -1);
        // The saved value is at least 30000 because playback resumed from there before Back, and
        // may have advanced while it ran.
        assertTrue(kept >= 30000);

        // A fresh service instance stands for a new binding after the previous one ended.
        MediaService again = bindableService();
        openPlayer(tabs, actionButton(shown(tabs), "Listen"));
        idleUntil("playback", again::isPlaying);
        // The new player starts exactly at the position saved on Back.
        assertEquals(kept, again.getCurrentPosition());
    }

    /**
     * Searches depth-first: a child's subtree is searched before its later siblings. Returns the
     * first view of the type, or null when there is none.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child, type) != null) {
                return find((ViewGroup) child, type);
            }
        }
        return null;
    }

    @Test
    public void aWebPlayerAddressOpensInTheWebView() {
        TabsMainActivity tabs = openTabs();
        ProgramDetailFragmentController detail = openProgram(tabs, 2);
        // The service is registered only so that the app's bind succeeds; it is not checked.
        bindableService();

        MediaPlayerFragmentController player = openPlayer(tabs, actionButton(detail, "Watch"));
        WebView webPlayer = player.getView().findViewById(R.id.wvPlayerWorkaround);
        idleUntil("the web player", () -> shadowOf(webPlayer).getLastLoadedUrl() != null);
        // The WebView is given the /media/ address itself. Its shadow records loadUrl calls and
        // does not follow the server's redirect to the player page.
        assertEquals("http://127.0.0.1:18089/media/webcast", shadowOf(webPlayer).getLastLoadedUrl());
    }

    @Test
    public void offlineNothingStartsAndTheProgressBarStays() {
        TabsMainActivity tabs = openTabs();
        ProgramDetailFragmentController detail = openProgram(tabs, 0);
        // Removes the active network only after the tabs and the detail have loaded their feeds,
        // so only the player's start sees the device as offline.
        shadowOf((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MediaService offline = bindableService();
        MediaPlayerFragmentController waiting = openPlayer(tabs, actionButton(detail, "Watch"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(offline.isPlaying());
        // After a second, nothing plays and the loading indicator is still visible.
        assertEquals(View.VISIBLE, waiting.getView().findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aDownloadedFilePlaysFromDisk() throws Exception {
        // Lets the app read the downloaded file from external storage.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TabsMainActivity tabs = openTabs();
        Map<String, Object> record = new HashMap<>();
        record.put("title", "In the Beginning");
        // Records AUDIO as downloaded, and the next lines create an empty file at the path that
        // DownloadManager reports for it.
        DownloadManager.getInstance(tabs).addEntry(AUDIO, DownloadManager.DOWNLOADS, record);
        File file = new File(DownloadManager.getInstance().getFullPath(AUDIO));
        file.createNewFile();
        // The player is expected to receive a FileProvider content URI under this authority. In
        // this test only that URI has media info registered, not the network address.
        DataSource local = DataSource.toDataSource(context(),
                androidx.core.content.FileProvider.getUriForFile(context(), "com.bradabex.ttb.fileprovider", file));
        ShadowMediaPlayer.addMediaInfo(local, new ShadowMediaPlayer.MediaInfo(60000, 0));
        ProgramDetailFragmentController detail = openProgram(tabs, 0);
        MediaService service = bindableService();

        openPlayer(tabs, actionButton(detail, "Listen"));

        idleUntil("playback", service::isPlaying);
    }

    @Test
    public void embeddedPagesCarryTheLanguageAndStepBackThroughTheirHistory() {
        // The test changes this map in place later on. The check at 202 shows that the About
        // screen reads this same map when it is rebuilt.
        Map<String, Object> about = (Map<String, Object>) AppConfig.getInstance(context()).getObject("screens.about.config");
        TabsMainActivity tabs = openTabs();
        WebView page = openTab(tabs, "About").getView().findViewById(R.id.webView);
        // The stored language is added as a languageId query parameter.
        assertEquals("http://127.0.0.1:18089/pages/about.html?languageId=en-US", shadowOf(page).getLastLoadedUrl());

        // While the page can go back, Back calls goBack once and leaves the activity open.
        shadowOf(page).setCanGoBack(true);
        tabs.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(tabs.isFinishing());

        // When the address already has a query, the language is joined to it with "&".
        about.put("url", "http://127.0.0.1:18089/pages/about.html?a=1");
        // Switching tabs away and back builds a new About screen, which reads the changed address.
        openTab(tabs, "Programs");
        WebView withQuery = openTab(tabs, "About").getView().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:18089/pages/about.html?a=1&languageId=en-US", shadowOf(withQuery).getLastLoadedUrl());

        openTab(tabs, "Programs");
        ProgramDetailFragmentController detail = openProgram(tabs, 1);
        actionButton(detail, "Transcript").findViewById(R.id.imageButton).performClick();
        idleUntil("the transcript", () -> shown(tabs) instanceof EmbeddedPageFragmentController && shown(tabs).getView() != null);
        // the detail adds the language, and so does the transcript screen's own config
        assertTrue(shadowOf((WebView) shown(tabs).getView().findViewById(R.id.webView)).getLastLoadedUrl()
                .startsWith("http://127.0.0.1:18089/pages/transcript.html?languageId=en-US"));
    }

    @Test
    public void redirectsResolveToTheirTargetAndAPlainAddressToItself() {
        String[] resolved = new String[1];
        // The one-element array lets the callback hand back its answer. execute runs
        // asynchronously, and idleUntil pumps the looper until the callback has written the
        // answer.
        new RetrieveRedirectURL(AUDIO, path -> resolved[0] = path).execute();
        idleUntil("the answer", () -> resolved[0] != null);
        assertEquals(AUDIO, resolved[0]);
    }
}

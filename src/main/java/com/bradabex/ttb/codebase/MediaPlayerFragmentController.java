/*
 * Runs a media screen that binds to MediaService, waits until it has both the service and a
 * drawing surface, then resolves the source and hands it to the player. Those two events can
 * arrive in either order: onServiceConnected and surfaceCreated each check for the other, and
 * whichever comes second calls loadMedia. loadMedia then goes to startRetrieveRedirectURL, which
 * prepares local sources directly or resolves web addresses asynchronously before preparing them
 * or showing them in a WebView. onPrepared sizes the surface, restores the saved position from the
 * "progress" preferences and starts playback, after which MediaControllerView drives the service
 * through the MediaPlayerControl methods. popFragmentFromStack stops playback, saves the position
 * and unbinds.
 */
package com.bradabex.ttb.codebase;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.bradabex.ttb.R;
import com.bradabex.ttb.codebase.util.NetworkHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class MediaPlayerFragmentController extends BaseScreenFragment implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaControllerView.MediaPlayerControl {
    /**
     * Assigned in onServiceConnected and nulled in onServiceDisconnected; the control methods
     * below dereference it without a null check.
     */
    protected MediaService mediaService;

    protected SurfaceView videoSurface;
    /**
     * Becomes true in the surfaceCreated callback; onServiceConnected reads it to choose between
     * creating the surface and loading the media.
     */
    protected boolean surfaceCreated;
    protected SurfaceHolder surfaceHolder;
    /**
     * Lets the anonymous ServiceConnection register this fragment as the prepared listener, since
     * `this` there is the inner object.
     */
    protected MediaPlayerFragmentController thisController;

    /**
     * Besides being the playback source, its string forms the "playback_" key used for saved
     * progress.
     */
    protected Uri uri;
    String type;

    protected ServiceConnection mediaServiceConnection;

    MediaControllerView controller;
    protected RelativeLayout view;
    ProgressBar progressBar;
    ImageView imageView;
    private WebView wvPlayerWorkaround;
    private RetrieveRedirectURL retrieveRedirectURL;
    private Boolean hasActiveHolder = false;
    // Set once the source is given to the player, so a recreated surface does not set it again.
    private boolean mediaLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A value of "video", in any case, turns on surface sizing and hides the background image
        // in onPrepared; any other value is played as audio.
        type = (String) extraConfig.get("type");
        thisController = this;
        view = (RelativeLayout) inflater.inflate(R.layout.media_player, container, false);
        setupHeader(view);

        wvPlayerWorkaround = (WebView) view.findViewById(R.id.wvPlayerWorkaround);
        // Starts with the WebView hidden; it becomes visible only if the resolved address calls
        // for it.
        loadWorkaround(false);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        if (AppConfig.getInstance().getString("app.mediaplayerBackgroundImage") != null) {
            String mediaplayerBackgroundImageValue = AppConfig.getInstance().getString("app.mediaplayerBackgroundImage");
            imageView.setImageDrawable(ResourceMap.getInstance().getDrawableByName(getActivity().getBaseContext(), mediaplayerBackgroundImageValue));
        }

        // Resolved only when uri is still unset. A non-web string is taken as a file path and
        // wrapped in a content URI under the authority "<package>.fileprovider"; a web string is
        // parsed as it is; a missing url leaves uri null, and startRetrieveRedirectURL later only
        // logs a warning.
        if (uri == null) {
            String urlString = (String)extraConfig.get("url");
            if (urlString!=null && !NetworkHelper.isWebAddress(urlString)) {
                loadWorkaround(false);

                File file = new File(urlString);
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            } else {
                if (urlString!=null) {
                    uri = Uri.parse(urlString);
                }
            }
        }

        mediaServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                mediaService = ((MediaService.LocalBinder) service).getService();
                // The listener is registered before any loading can start, so onPrepared is sure
                // to run for this fragment.
                mediaService.setOnPreparedListener(thisController);

                if (surfaceHolder != null) {
                    mediaService.setDisplay(surfaceHolder);
                }

                // If the surface already exists, its surfaceCreated callback has already fired and
                // will not repeat, so loading must start here.
                if (!surfaceCreated) {
                    createSurface();
                } else {
                    loadMedia();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mediaService = null;
            }
        };

        // The holder callback is registered before binding, so a surface that appears before the
        // service connects is still recorded.
        createSurface();
        Intent mediaIntent = new Intent(getActivity(), MediaService.class);
        getActivity().bindService(mediaIntent, mediaServiceConnection, Context.BIND_AUTO_CREATE);

        controller = new MediaControllerView(getActivity().getBaseContext());
        FrameLayout videoSurfaceContainer = (FrameLayout) view.findViewById(R.id.videoSurfaceContainer);
        videoSurfaceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.show();
            }
        });

        // Posts notification id 2, which brings the current activity back to the front; title and
        // text default to empty strings when extraConfig lacks them.
        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String playingTitle = (extraConfig.containsKey("playingTitle")) ? (String)extraConfig.get("playingTitle") : "";
        String playingText = (extraConfig.containsKey("playingText")) ? (String)extraConfig.get("playingText") : "";

        NotificationCompat.Builder nowPlayingBuilder = new NotificationCompat.Builder(getContext())
            .setContentTitle(playingTitle)
            .setContentText(playingText)
            .setTicker("Now Playing")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pendingIntent);

        notificationManager.notify(2, nowPlayingBuilder.build());

        return view;
    }

    /**
     * Registers this fragment as a callback on the layout's SurfaceView holder; each call adds the
     * callback again.
     */
    public void createSurface() {
        videoSurface = (SurfaceView)view.findViewById(R.id.videoSurface);
        SurfaceHolder videoHolder = videoSurface.getHolder();
        videoHolder.addCallback(this);
        videoHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        videoSurface.setKeepScreenOn(true);
    }

    @Override
    protected void popFragmentFromStack() {
        clearWorkaround();
        cancelRetrieveRedirectURL();

        NotificationManager notificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification of this app, not just the now-playing one with id
        // 2.
        notificationManager.cancelAll();

        if (mediaService != null) {
            if (mediaService.isPlaying()) {
                mediaService.stop();
            }
        }

        storeProgress();

        if (mediaServiceConnection != null) {
            getActivity().unbindService(mediaServiceConnection);
        }

        super.popFragmentFromStack();
    }

    /**
     * Saves the playback position in milliseconds under "playback_" plus the uri. For example,
     * 30000 of 120000 is stored as 30000; a position past the duration removes the key instead, so
     * the next onPrepared starts from the beginning.
     */
    protected void storeProgress(){
        if (mediaService != null && uri != null) {
            String key = "playback_" + uri.toString();
            SharedPreferences progress = getActivity().getSharedPreferences("progress", Context.MODE_PRIVATE);
            SharedPreferences.Editor progressEditor = progress.edit();
            if (mediaService.getCurrentPosition() <= mediaService.getDuration()) {
                progressEditor.putInt(key, mediaService.getCurrentPosition());
            } else {
                progressEditor.remove(key);
            }
            // commit writes synchronously, so the value is on disk before the service is unbound.
            progressEditor.commit();
        }
    }


    /* triggered to track this screen in Firebase Analytics */
    @Override
    protected void trackScreenView(Context context) {
        // Only the types "audio" and "video" are tracked, in any case; any other type, or a null
        // one, logs no screen.
        if (getActivity() != null && extraConfig != null) {
            String type = (String) extraConfig.get("type");
            if (type != null && type.equalsIgnoreCase("audio")) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.setCurrentScreen(getActivity(), "listenAudio", null /* class override */);
            } else if (type != null && type.equalsIgnoreCase("video")) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                mFirebaseAnalytics.setCurrentScreen(getActivity(), "watchVideo", null /* class override */);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows the controls and returns false, so the touch is not consumed.
     */
    public boolean onTouchEvent(MotionEvent event) {
        controller.show();
        return false;
    }

    /**
     * Nothing happens once the source is loaded, so a recreated surface does not reload it, playing
     * or paused. Failures are only logged.
     */
    protected void loadMedia() {
        try {
            // Loads at most once, only when the service is bound and not already playing.
            if (mediaService != null && !mediaService.isPlaying() && !mediaLoaded) {
                startRetrieveRedirectURL();
            }
        } catch (Exception ex) {
            Log.e("media", "error loading media", ex);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Kept so that onServiceConnected can attach a surface that appeared before the service
        // was bound.
        this.surfaceHolder = surfaceHolder;
        surfaceCreated = true;

        try {
            // Without a bound service nothing happens here; onServiceConnected later attaches this
            // holder and loads.
            if (this.mediaService != null) {
                this.mediaService.setDisplay(surfaceHolder);
                loadMedia();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Detaches the player from the surface that is going away; a new surface reattaches it in
        // surfaceCreated.
        mediaService.setDisplay(null);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The controller is only wired up once the player is prepared, so its queries on position
        // and duration reach a ready player.
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) view.findViewById(R.id.videoSurfaceContainer));

        progressBar.setVisibility(View.GONE);

        if (type!=null && type.equalsIgnoreCase("video")) {
            imageView.setVisibility(View.GONE);

            controller.show();
        } else {
            // Audio calls show(0) on the controller instead of show(), and the background image
            // stays visible.
            controller.show(0);
        }

        if (type!=null && type.equalsIgnoreCase("video")) {
            // Fits the surface to the screen while keeping the video's aspect ratio. For example,
            // a 1920x1080 video gives 1.778 and a 1080x1920 screen gives 0.5625; the video is
            // wider, so the width becomes 1080 and the height becomes 1080 / 1.778 = 607.
            float videoProportion = ((float) mediaService.getVideoWidth()) / ((float) mediaService.getVideoHeight());
            int screenWidth = thisController.getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = thisController.getActivity().getWindowManager().getDefaultDisplay().getHeight();
            float screenProportion = (float) screenWidth / (float) screenHeight;
            ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();

            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * screenHeight);
                lp.height = screenHeight;
            }
            videoSurface.setLayoutParams(lp);
        }

        Activity attachedActivity = getActivity();
        if (attachedActivity != null) {
            // Resumes from the position saved by storeProgress, if one exists for this uri.
            SharedPreferences progress = getActivity().getSharedPreferences("progress", Context.MODE_PRIVATE);

            if (uri != null) {
                String key = "playback_" + uri.toString();
                if (progress.contains(key)){
                    mediaService.seekTo(progress.getInt(key, 0));
                }
            }
        }

        // Starts only if not already playing, then refreshes the controller's play/pause button to
        // match.
        if (!mediaService.isPlaying()) {
            mediaService.start();
            controller.updatePausePlay();
        }
    }

    // implementing MediaController
    @Override
    public boolean canPause() { return true; }

    @Override
    public boolean canSeekBackward() { return true; }

    @Override
    public boolean canSeekForward() { return true; }

    /**
     * Always reports 0, so the controller gets no buffering progress.
     */
    @Override
    public int getBufferPercentage() { return 0; }

    @Override
    public int getCurrentPosition() { return mediaService.getCurrentPosition(); }

    @Override
    public int getDuration() { return mediaService.getDuration(); }

    @Override
    public boolean isPlaying() { return mediaService.isPlaying(); }

    @Override
    public void pause() {
        mediaService.pause();
        // Each pause also saves the position, so it survives even if the screen is not closed
        // through popFragmentFromStack.
        storeProgress();
    }

    @Override
    public void seekTo(int position) { mediaService.seekTo(position); }

    @Override
    public void start() { mediaService.start(); }

    @Override
    public boolean isFullScreen() { return false; }
    @Override
    public void toggleFullScreen() {
    }

    // Plays the media in a WebView instead of the native player when requested; otherwise hides the WebView.
    private void loadWorkaround(boolean showWorkaround) {
        if (showWorkaround) {
            wvPlayerWorkaround.getSettings().setPluginState(WebSettings.PluginState.ON);
            wvPlayerWorkaround.setFocusable(true);
            wvPlayerWorkaround.setFocusableInTouchMode(true);
            wvPlayerWorkaround.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            wvPlayerWorkaround.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            wvPlayerWorkaround.getSettings().setDomStorageEnabled(true);

            wvPlayerWorkaround.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            wvPlayerWorkaround.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    wvPlayerWorkaround.setVisibility(View.VISIBLE);
                }
            });
            wvPlayerWorkaround.loadUrl(uri.toString());
        } else {
            wvPlayerWorkaround.setVisibility(View.GONE);
        }
    }

    /**
     * Wipes the WebView's cache, form data, history and view, pauses it, loads an empty address
     * and removes it from the layout.
     */
    private void clearWorkaround() {
       if (wvPlayerWorkaround != null) {
            wvPlayerWorkaround.clearCache(true);
            wvPlayerWorkaround.clearFormData();
            wvPlayerWorkaround.clearHistory();
            wvPlayerWorkaround.clearSslPreferences();
            wvPlayerWorkaround.clearView();
            wvPlayerWorkaround.onPause();
            wvPlayerWorkaround.loadUrl("");
            wvPlayerWorkaround.setVisibility(View.GONE);
            view.removeView(wvPlayerWorkaround);
        }
    }

    /**
     * Cancels the pending lookup and drops the reference, so a second call does nothing.
     */
    private void cancelRetrieveRedirectURL() {
        if (retrieveRedirectURL != null) {
            retrieveRedirectURL.cancel(true);
            retrieveRedirectURL = null;
        }
    }

    /**
     * A null uri only logs, and mediaLoaded stays false. Local sources are prepared at once. Web
     * sources are resolved only while online; when offline nothing happens and mediaLoaded stays
     * false, so a later loadMedia tries again.
     */
    private void startRetrieveRedirectURL() {
        if (uri == null) {
            Log.w("Media playback error", "uri is null");
            return;
        }

        if (!NetworkHelper.isWebAddress(uri.toString())) {
            prepareMedia(uri.toString());
        } else if (NetworkHelper.isOnline(getContext())) {
            retrieveRedirectURL = new RetrieveRedirectURL(uri.toString(), new RetrieveRedirectURL.RedirectInterface() {
                @Override
                public void onDone(String url) {
                    // A resolved address accepted by NetworkHelper.isTTBServer goes to the
                    // WebView; any other address goes to the native player.
                    if (NetworkHelper.isTTBServer(url)) {
                        loadWorkaround(true);
                    } else {
                        prepareMedia(url);
                    }
                }
            });
            retrieveRedirectURL.execute();
        }
    }

    private void prepareMedia(String url) {
        // Set before the data source is given, so later loadMedia calls skip even if setDataSource
        // fails; MediaService only logs that error.
        mediaLoaded = true;
        mediaService.setDataSource(getActivity(), url);
        // Preparation completes asynchronously with a call to onPrepared, which this fragment
        // registered on connect.
        mediaService.prepareAsync();
    }
}

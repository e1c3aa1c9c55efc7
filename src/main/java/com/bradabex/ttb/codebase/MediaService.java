/*
 * Bound service that owns one MediaPlayer for the media screen; clients bind, get the instance
 * through LocalBinder and call its thin wrappers. The player is created in onCreate with music
 * audio attributes and released and nulled in onDestroy. After that, every wrapper checks for null
 * and does nothing or returns 0 or false, instead of throwing. When playback finishes, the service
 * stops itself.
 */
package com.bradabex.ttb.codebase;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.SurfaceHolder;

import com.bradabex.ttb.codebase.util.NetworkHelper;

public class MediaService extends Service implements MediaPlayer.OnCompletionListener {
    /**
     * getService returns this same service object, so callers use it directly within the same
     * process.
     */
    private final IBinder mBinder = new LocalBinder();
    protected MediaPlayer player;
    private SurfaceHolder surfaceHolder;

    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        player = new MediaPlayer();

        // API 21 and later take AudioAttributes, with the legacy music stream as a fallback
        // mapping; older versions only accept the stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .build()
            );
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        player.setOnCompletionListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service with startService resumes playback if it is paused.
        if (!player.isPlaying()) { player.start(); }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stops and then releases the player; nulling it afterwards turns the wrappers into
        // no-ops.
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        player = null;
    }
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    // Stops the service once playback ends; while a client stays bound, Android keeps it alive
    // until the client unbinds.
    stopSelf(); }

    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
        }
    }

    public void pause() { if (player != null) player.pause(); }
    public void start() { if (player != null) player.start(); }
    public boolean isPlaying() { return (player != null) ? player.isPlaying() : false; }
    public int getDuration() { return (player != null) ? player.getDuration() : 0; }
    public int getCurrentPosition() { return (player != null) ? player.getCurrentPosition() : 0; }
    public void seekTo(int position) { if (player != null) player.seekTo(position); }
    public int getVideoHeight() { return (player != null) ? player.getVideoHeight() : 0; }
    public int getVideoWidth() { return (player != null) ? player.getVideoWidth() : 0; }

    /**
     * Keeps the holder and passes it to the player; an IllegalArgumentException from the player is
     * printed, not thrown.
     */
    public void setDisplay(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
        if (player != null) {
            try {
                player.setDisplay(surfaceHolder);
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }
    public void prepareAsync() {
        if (player != null) player.prepareAsync();
    }

    public void setDataSource(Context context, String dataSourceString) {
        if (player != null) {
            try {
                // Web addresses are given to the player as plain strings; anything else, such as
                // the fragment's FileProvider content URI, is parsed and opened through the
                // context. Any failure is only logged.
                if (NetworkHelper.isWebAddress(dataSourceString)) {
                    player.setDataSource(dataSourceString);
                } else {
                    player.setDataSource(context, Uri.parse(dataSourceString));
                }
            } catch (Exception ex) {
                Log.e("media service", "error loading media data source", ex);
            }
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        // Ignored when the player has been released, so no callback will arrive.
        if (player != null) {
            player.setOnPreparedListener(onPreparedListener);
        }
    }
}

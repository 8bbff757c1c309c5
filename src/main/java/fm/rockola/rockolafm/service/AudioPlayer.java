/*
 * Streams audio from a URL through one Android MediaPlayer and reports its state to the rest of
 * the app as broadcast intents: loaded, ready to play, progress, complete and error. loadAndPlay
 * resets the player, attaches listeners and prepares asynchronously. The prepared callback marks
 * the shared Model's song as loaded and, unless the Model forbids listening, starts playback and a
 * progress timer. The timer is stopped before each reload, on pause and on error.
 */
package fm.rockola.rockolafm.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import fm.rockola.rockolafm.modelo.Model;
import fm.rockola.rockolafm.util.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {
    /**
     * Holds at most one Timer, because startProgressWatching cancels the previous one before
     * creating another.
     */
    protected Timer timer = null;
    /**
     * True from the start of loadAndPlay until the player is prepared, completes or fails; each
     * clear broadcasts EVENT_SONG_LOADED.
     */
    protected boolean loading = false;
    protected MediaPlayer player = null;
    protected Context context = null;

    public AudioPlayer(Context context) {
        player = new MediaPlayer();
        this.context = context;
    }

    protected void startProgressWatching() {
        // Cancelling first keeps a second Timer from sending duplicate progress events.
        stopProgressWatching();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Send the event
                int elapsedTime = player.getCurrentPosition();
                // Runs on the Timer's own thread, first after 500 ms and then every 500 ms,
                // carrying the position in milliseconds.
                Intent event = new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_PROGRESS");
                event.putExtra("elapsedTime", elapsedTime);
                context.sendBroadcast(event);
            }
        }, 500, 500);
    }

    protected void stopProgressWatching() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void loadAndPlay(String url) {

        try {
            setLoading(true);

            // reset the player in case it was playing something else
            stopProgressWatching();
            // reset returns the player to its idle state so setDataSource can be called again on a
            // reused player.
            player.reset();

            // retrieve the audio file and prepare the player for play
            player.setDataSource(url);
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    setLoading(false);
                    context.sendBroadcast(new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_READY_TO_PLAY"));
                    Model.getInstance().songLoaded = true;
                    // start playing
                    if (!Model.getInstance().forbidenListen) {
                        startProgressWatching();
                        player.start();
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    setLoading(false);
                    context.sendBroadcast(new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_COMPLETE"));
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    setLoading(false);
                    stopProgressWatching();
                    context.sendBroadcast(new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_ERROR"));

                    if (Utils.log("SONG"))
                        Log.e("SONG", "Error en media con code "+what+" de la cancion "+ Model.getInstance().currentSong.getTitle());
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; loading stays true until one of the listeners above runs.
            player.prepareAsync();

        } catch (Exception ex) {
            // Failures from setDataSource or the setup calls produce the same error broadcast as
            // the error listener.
            setLoading(false);
            stopProgressWatching();
            context.sendBroadcast(new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_ERROR"));
            if (Utils.log("SONG"))
                Log.e("SONG", "Error en media con exception "+ex.toString()+" de la cancion "+ Model.getInstance().currentSong.getTitle());
        }

    }

    public boolean isPaused() {
        // Also true while loading or after completion, since it only checks whether the player is
        // playing.
        return !player.isPlaying();
    }

    public boolean isLoading() {
        return loading;
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
        if (!loading) {
            context.sendBroadcast(new Intent("fm.biit.biitfm.service.playerservice.EVENT_SONG_LOADED"));
        }
    }

    public void play() {
        player.start();
        startProgressWatching();
    }

    public void pause() {
        player.pause();
        stopProgressWatching();
    }

    public void setVolumeTo(int newVolume) {
        // Maps a 0 to 100 scale onto MediaPlayer's 0.0 to 1.0 gain; for example, 50 gives 0.5 on
        // both channels.
        player.setVolume(newVolume / 100f, newVolume / 100f);
    }
}

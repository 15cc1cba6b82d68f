/*
 * Plays ringtone previews through one shared MediaPlayer and mirrors progress onto a
 * caller-supplied ProgressBar and status icon. play picks a local file or a download URL, prepares
 * asynchronously, and starts only if currentPos is not -1 when preparation finishes.
 * UpdateTimeProgress redraws every 500 ms from a Handler while audio plays. doPlay tells the
 * registered listeners about each outcome and counts successful plays toward an optional
 * interstitial. setContext must be called before a local file is played, because setDataSource
 * uses that context; completion resets all state.
 */
package com.tormevel.ringtones.for_android;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RingtonePlayer {
    /**
     * Created lazily by getInstances and set back to null by resetPlayer, so the next call builds
     * a fresh MediaPlayer.
     */
    private static RingtonePlayer instances;
    private MediaPlayer mPlayer;
    private UpdateTimeProgress updateTimeProgress = new UpdateTimeProgress();
    private ProgressBar progressBarTiming;
    private ImageView imgIconStatus;
    private Context context;
    /**
     * Plays counted since the last ad point; doPlay compares this to MAX_LISTEN, pause decrements
     * it and pauseResume increments it.
     */
    private int playConter = 0;
    /**
     * Row of the item being previewed, -1 for none; onPrepared starts audio only while this is
     * set.
     */
    private int currentPos = -1;
    private Ringtone ringPlaying;
    private boolean isPlay = false;
    /**
     * When false, reaching MAX_LISTEN just restarts the count without an ad.
     */
    private boolean isSupportInter = false;
    private List<EventListener<Ringtone>> playEventListeners = new ArrayList<>();

    public void setContext(Context context) {
        this.context = context;
    }

    public static RingtonePlayer getInstances() {
        if (instances == null) {
            instances = new RingtonePlayer();
        }
        return instances;
    }

    private RingtonePlayer() {
        mPlayer = new MediaPlayer();
        // Registered once for this player's lifetime: every finished clip runs reset.
        mPlayer.setOnCompletionListener(playerDoneListener);
    }

    protected boolean isPlaying() {
        return isPlay;
    }

    public void reset() {
        // Stops only while audio is sounding; a paused clip stays loaded until play calls
        // mPlayer.reset.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            mPlayer.stop();
        }
        // Must run before ringPlaying and the views are nulled, because stop reads them to hide
        // the bar, show the idle icon and mark the ringtone "stop".
        updateTimeProgress.stop();
        isPlay = false;
        ringPlaying = null;
        progressBarTiming = null;
        imgIconStatus = null;
        indexLoading = -1;
        currentPos = -1;
    }

    /**
     * A ringing or answered call pauses a playing preview.
     */
    public void activePhoneStateListener(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Both ringing and off-hook count as non-idle; going back to idle does not resume
                // playback.
                if (state != TelephonyManager.CALL_STATE_IDLE && isPlayerPlaying()) {
                    pause();
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public int getPos() {
        return currentPos;
    }

    public void setCurrentPos(int currentPos) {
        this.currentPos = currentPos;
    }


    public int getRowID() {
        return getPos();
    }
    public Integer getIndexLoading() {
        return indexLoading;
    }

    public void setIndexLoading(Integer indexLoading) {
        this.indexLoading = indexLoading;
    }

    /**
     * Row whose clip is loading, -1 for none; it is cleared in onPrepared, onError and the catch
     * of play.
     */
    private Integer indexLoading = -1;

    private MediaPlayer.OnCompletionListener playerDoneListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            reset();
        }
    };

    private void beforePlay(Ringtone ring) {
        // Something already sounding is reset before being replaced; a paused clip is handled by
        // the mPlayer.reset in play.
        if (mPlayer.isPlaying()) {
            reset();
        }
    }

    private String path;

    public synchronized void play(final Ringtone ringtone, final Activity acti, ProgressBar proBar, ImageView imgIconStatus) {
        // A non-ringtone item is not played: state is reset and listeners are told of a failed
        // play, which does not count.
        if (!ringtone.isRingtone()) {
            reset();
            doPlay(ringtone, false);
            return;
        }
        beforePlay(ringtone);
        // A null view argument keeps the view already held.
        if (proBar != null) {
            progressBarTiming = proBar;
        }
        if (imgIconStatus != null) {
            this.imgIconStatus = imgIconStatus;
        }
        ringPlaying = ringtone;
        boolean isOffline = true;
        path = ringtone.getFile();
        // Source choice: an existing file plays locally; a missing file falls back to the URL and
        // the ringtone's file is cleared and marked not online; an empty file uses the URL.
        if (!TextUtils.isEmpty(path)) {
            File f = new File(path);
            if (!f.exists()) {
                path = ringtone.getUrl();
                isOffline = false;
                ringtone.setFile("");
                ringtone.online(false);
            }
        } else {
            isOffline = false;
            path = ringtone.getUrl();
        }
        try {
            // The player may still hold the previous clip in any state, and setDataSource needs
            // the idle state that reset gives.
            mPlayer.reset();

            if (isOffline) {
                mPlayer.setDataSource(context, Uri.parse(path));
            } else {
                // download().with(path) yields the storage base followed by path.
                mPlayer.setDataSource(URLBuilder.getInstance().download().with(path).url());
            }
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(final MediaPlayer mp) {
                    // Start playback

                    if (getRowID() != -1) {
                        // A reset during preparation sets currentPos to -1, so a late-prepared
                        // clip stays silent.
                        mp.start();
                        isPlay = true;
                        ringtone.setStatus("playing");
                        doPlay(ringtone, true);
                    }
                    // Loading is cleared whether or not playback started.
                    setIndexLoading(-1);
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                    setIndexLoading(-1);
                    isPlay = false;
                    doPlay(ringtone, false);
                    // Only an I/O error shows the disconnected message, posted through runOnUiThread.
                    if (extra == MediaPlayer.MEDIA_ERROR_IO) {
                        acti.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(acti, R.string.internet_disconnected, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mPlayer.prepareAsync();
            // The ticker starts now but draws nothing until the player reports it is playing.
            updateTimeProgress.start();
        } catch (Exception ex) {
            setIndexLoading(-1);
            isPlay = false;
            doPlay(ringtone, false);
            Utils.LOG(ex, "media play error");
        }

    }

    public void setSupportInter(boolean supportInter) {
        isSupportInter = supportInter;
    }

    /**
     * Listeners hear every outcome, success or failure; only successful plays touch the counter.
     */
    private void doPlay(Ringtone ringtone, boolean isOK) {
        for (EventListener<Ringtone> eventListener : playEventListeners) {
            eventListener.onEvent(new Event<>("Ringtone", ringtone));
        }
        if (isOK) {
            // With MAX_LISTEN 5, plays one to five raise the count to 5. The sixth success hits
            // the limit, shows the ad if enabled and sets the count to 0, and that play itself is
            // not counted. If the ad throws, the count stays at 5 and the next success tries
            // again.
            if (playConter >= MAX_LISTEN) {
                if (isSupportInter) {
                    try {
                        MainApplication.get().showMInterstitialAd();

                        playConter = 0;
                    } catch (Exception e) {
                        Utils.LOG(getClass().getName(), "Failed to show interstitialAd: ", e);
                    }
                } else {
                    playConter = 0;
                }
            } else {
                playConter++;
            }
        }
    }

    /**
     * A released MediaPlayer cannot be reused, so the instance is dropped even if release throws,
     * and the next getInstances builds a new one. The progress ticker is stopped first, since it
     * would query the released player.
     */
    public void resetPlayer() {
        try {
            updateTimeProgress.stop();
            mPlayer.reset();
            mPlayer.release();
        } catch (Exception ex) {

        } finally {
            instances = null;
        }
    }

    private final int MAX_LISTEN = 5;

    public void pause() {
        // Matches the increment in pauseResume, so toggling pause and resume leaves the count
        // unchanged.
        playConter--;
        if (ringPlaying != null) {
            ringPlaying.setStatus("pause");
        }
        mPlayer.pause();
        updateTimeProgress.pause();
    }

    public boolean isPlayerPlaying() {
        return mPlayer.isPlaying();
    }

    public void pauseResume() {
        isPlay = true;
        if (mPlayer.isPlaying()) {
            pause();
        } else {
            playConter++;
            if (ringPlaying != null) {
                ringPlaying.setStatus("playing");
            }
            mPlayer.start();
            updateTimeProgress.start();
        }
    }

    public void setPlayConter(int playConter) {
        this.playConter = playConter;
    }

    public int getDuration() {
        // Milliseconds become whole seconds, e.g. 29,500 becomes 29; the progress bar works in
        // seconds.
        return mPlayer.getDuration() / 1000;
    }

    public int getCurrentTime() {
        return mPlayer.getCurrentPosition() / 1000;
    }

    /**
     * Polls the shared player on the main Handler and drives the bar and icon from the outer
     * fields.
     */
    private class UpdateTimeProgress {
        private Handler hand = new Handler();
        private Runnable runMain = new Runnable() {
            public void run() {
                // While paused or preparing, ticks keep rescheduling without drawing until pause
                // or stop removes them.
                if (mPlayer.isPlaying()) {
                    setImageBackground("playing");
                    progressBarTiming.setVisibility(View.VISIBLE);
                    progressBarTiming.setIndeterminate(false);
                    progressBarTiming.setMax(getDuration());
                    progressBarTiming.setProgress(getCurrentTime());
                }
                hand.postDelayed(runMain, 500);
            }
        };

        public void pause() {
            setImageBackground("pause");
            hand.removeCallbacks(runMain);
        }

        public void start() {
            // Without a bar nothing is scheduled, so progress and the icon never refresh through
            // ticks.
            if (progressBarTiming != null) {
                hand.postDelayed(runMain, 500);
            }
        }

        public void setImageBackground(String p) {
            if (imgIconStatus != null) {
                int id = R.drawable.icon_normal;
                boolean isBig = false;
                // A view tagged "bigIcon" gets the large drawables; any state other than pause or
                // playing shows the idle icon.
                if (imgIconStatus.getTag() != null && "bigIcon".equals(imgIconStatus.getTag())) {
                    isBig = true;
                }
                if (isBig) {
                    if ("pause".equals(p)) {
                        id = R.drawable.icon_pause_big;
                    } else if ("playing".equals(p)) {
                        id = R.drawable.icon_playing_big;
                    } else {
                        id = R.drawable.icon_ringtone;
                    }
                } else {
                    if ("pause".equals(p)) {
                        id = R.drawable.icon_pause;
                    } else if ("playing".equals(p)) {
                        id = R.drawable.icon_playing;
                    } else {
                        id = R.drawable.icon_normal;
                    }
                }

                imgIconStatus.setImageResource(id);
            }
        }

        public void stop() {
            if (progressBarTiming != null) {
                progressBarTiming.setVisibility(View.INVISIBLE);
            }
            setImageBackground("stop");
            if (ringPlaying != null) {
                ringPlaying.setStatus("stop");
            }
            hand.removeCallbacks(runMain);
        }
    }

    public void setChangeView(ProgressBar barTiming, ImageView imgIcon) {
        // Swaps in new views, for example when the playing row is rebound, without touching
        // playback.
        imgIconStatus = imgIcon;
        progressBarTiming = barTiming;
    }


    public void addPlayEventListener(EventListener<Ringtone> playRingtone) {
        playEventListeners.add(playRingtone);
    }

    public void removePlayEventListener(EventListener<Ringtone> playRingtone) {
        playEventListeners.remove(playRingtone);
    }
}

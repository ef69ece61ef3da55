/*
 * Chooses a source once the view exists, the local file path if the content asset is downloaded or
 * the remote URL when online, and prepares a MediaPlayer asynchronously behind a non-cancelable
 * progress dialog. The isPrepared flag guards each call into the player, because the
 * MediaController queries this fragment as its MediaPlayerControl as soon as it is attached,
 * before preparation ends. Pause and resume keep the playback position in stopPosition.
 * onDestroyView releases the player and the controller and clears the flag.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TPAsset;

/**
 * Plays a TPAudioDocument with a MediaPlayer and a MediaController, beside the document's
 * thumbnail and title. Like the video screen, the downloaded copy is preferred and streaming is
 * the fallback, and the toolbar's local-content button downloads or deletes the audio asset.
 * A touch on the screen shows the controller again once it was hidden.
 */
public class TPAudioDocumentFragment extends TPAVDocumentFragment
        implements TPDocumentToolbar.ToolbarLocalContentHandler, ActivityTouchEvents, MediaController.MediaPlayerControl {

    /**
     * Set in onViewCreated from document.content(); both toolbar handlers below read it.
     */
    private TPAsset audioAsset;
    private MediaPlayer mMediaPlayer;
    private MediaController mMediaController;
    /**
     * True only from onPrepared until an error or onDestroyView; every player call in this class
     * checks it first.
     */
    private boolean isPrepared = false;
    /**
     * Latest percent from the buffering listener, 0 until the first update arrives.
     */
    private int bufferPercentage;
    /**
     * Position in milliseconds, saved in onPause and sought to on resume or prepare; 0 means
     * playback starts at the beginning.
     */
    private int stopPosition;

    private ProgressDialog mProgressDialog;

    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Adding downloadContent makes the toolbar offer the download toggle for this document.
        return super.getDocumentOperations().add(TPDocumentToolbar.DocumentOperation.downloadContent);
    }

    /**
     * Initialize a local content menu item (an FMSBarButtonItem).
     */
    @Override
    public void initContentLocation(Object contentLocationObject) {
        // The toolbar passes its menu item as an Object, so the cast is needed before the button
        // state can be set.
        setDownloadStateButtons(audioAsset, (FMSBarButtonItem) contentLocationObject);
    }

    /**
     * Toggle selection for a local content menu item: delete the downloaded asset, start its
     * download, or tell that a download is still running.
     */
    @Override
    public void toggleContentLocation(Object contentLocationObject) {
        FMSBarButtonItem item = (FMSBarButtonItem) contentLocationObject;

        // A downloaded asset is checked first, so the toggle deletes it and never starts a second
        // download of a file already present.
        if (TPAsset.isDownloaded(audioAsset)) {
            deleteDocumentFromDownloads(audioAsset, item);
        }
        else if (!isDownloadProcessing()) {
            downloadDocument(audioAsset, item);
        }
        else {
            // Without an activity there is no context for the alert, so nothing is shown.
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            // Alert with no title and a single OK action with a null handler, which only closes
            // it.
            FMSAlertController alertVC = new FMSAlertController(activity,
                    null,
                    getString(R.string.fpa_remove_text),
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertVC.addAction(new FMSAlertAction(R.string.fms_ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
            alertVC.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept so that onViewCreated and startPlayAudio can look up views in it.
        rootView = inflater.inflate(R.layout.tp_audio_document_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(document.title());
        ((TextView) rootView.findViewById(R.id.tp_audio_title)).setText(document.title());
        // The thumbnail is only shown from a local copy; otherwise the layout's own image stays.
        TPAsset thumbnail = document.thumbnail();
        if (TPAsset.isDownloaded(thumbnail))
            ((ImageView) rootView.findViewById(R.id.tp_audio_thumbnail)).setImageURI(thumbnail.localURL());

        audioAsset = document.content();

        // Local playback comes first; streaming needs a connection.
        if (TPAsset.isDownloaded(audioAsset))
            startPlayAudio(audioAsset.localURL().getPath());
        else
            preparePlaybackFromRemoteURL();
    }

    private void preparePlaybackFromRemoteURL() {
        // Only the online state decides here; a failing stream is reported later through the
        // player's error listener.
        if (FMSUtils.isOnline()) {
            startPlayAudio(audioAsset.remoteURL().toString());
        }
        else {
            // Nothing can be played offline, so the document is closed when OK is pressed.
            Handler nvHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    TPAudioDocumentFragment.this.finish();
                }
            };
            // The handler gets its message when the error window closes and finishes this screen
            // directly.
            DialogHelper.showErrorWindow(getString(R.string.fpa_error_play_title),
                    getString(R.string.fpa_error_play_connection),
                    getString(R.string.dialog_button_ok), getActivity(), nvHandler);
        }
    }

    /**
     * Prepares the player for the file path or URL; playback starts once it is prepared.
     */
    private void startPlayAudio(String audioUrl) {
        FragmentActivity activity = getActivity();
        // Without an activity no player is made and isPrepared stays false, so the control methods
        // return their defaults.
        if (activity == null)
            return;

        // The theme is applied only to the controller, as on the video screen.
        mMediaController = new MediaController(new ContextThemeWrapper(activity, R.style.MediaControllerTheme));
        // The controller drives playback through this fragment's MediaPlayerControl methods, which
        // guard the player with isPrepared.
        mMediaController.setMediaPlayer(this);
        mMediaController.setAnchorView(rootView.findViewById(R.id.tp_audio_controller_anchor));

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            stopProgressDialog();
            isPrepared = true;
            // When preparation ends while the screen is paused, playback waits; onResume then
            // seeks and starts because isPrepared is already true.
            if (isResumed()) {
                mp.seekTo(stopPosition);
                mp.start();
            }
            // show(0) keeps the controller visible until it is hidden explicitly.
            if (mMediaController != null)
                mMediaController.show(0);
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> bufferPercentage = percent);
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            stopProgressDialog();
            isPrepared = false;
            DialogHelper.showErrorWindow(getActivity(), getString(R.string.tp_audio_error_play),
                    getString(R.string.dialog_button_ok));
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        });

        // The progress dialog is shown before setDataSource, which can throw, so the catch has to
        // close it again.
        try {
            startProgressDialog();
            mMediaPlayer.setDataSource(audioUrl);
            mMediaPlayer.prepareAsync();
        }
        catch (Exception e) {
            stopProgressDialog();
            Log.e(FMSApplication.APP_LOG_TAG, "Could not open " + audioUrl + " for playback.", e);
            DialogHelper.showErrorWindow(activity, getString(R.string.tp_audio_error_play),
                    getString(R.string.dialog_button_ok));
        }
    }

    private void startProgressDialog() {
        // Created once and reused; it closes through onPrepared, onError or onDestroyView.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.fpa_loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.show();
    }

    private void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before preparation there is nothing to resume; onPrepared does the first seek and start
        // itself.
        if (isPrepared) {
            // Continue from the last position.
            mMediaPlayer.seekTo(stopPosition);
            mMediaPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isPrepared) {
            // For example, pausing at 42000 ms stores 42000, and the next onResume seeks to 42000
            // before starting.
            stopPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // The dialog is closed first because a prepare callback will no longer arrive once the
        // player is released.
        stopProgressDialog();
        if (mMediaController != null) {
            mMediaController.hide();
            mMediaController = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared so that any later call to the control methods returns defaults instead of using
        // the released player.
        isPrepared = false;
        super.onDestroyView();
    }

    // ActivityTouchEvents

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before preparation the touch is left unused, so the activity can handle it.
        if (mMediaController == null || !isPrepared)
            return false;
        // Only a press shows the controller, but moves and lifts are consumed as well while it
        // exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            mMediaController.show(0);
        return true;
    }

    // MediaController.MediaPlayerControl

    @Override
    public void start() {
        if (isPrepared)
            mMediaPlayer.start();
    }

    @Override
    public void pause() {
        if (isPrepared)
            mMediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Returning 0 while unprepared keeps the controller's progress bar empty.
        return isPrepared ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return isPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (isPrepared)
            mMediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return isPrepared && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are always allowed, so the controller shows all its
        // buttons.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // The player is null before startPlayAudio and after onDestroyView; 0 is returned then.
        return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
}

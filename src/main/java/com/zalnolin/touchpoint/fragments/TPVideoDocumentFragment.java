package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPApplication;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.documents.TPVideoDocument;

/**
 * Plays a TPVideoDocument in a VideoView. The downloaded copy is preferred and streaming is the
 * fallback. It is also the toolbar's local-content handler, so the same button downloads or
 * deletes the video asset.
 */
public class TPVideoDocumentFragment extends TPAVDocumentFragment implements TPDocumentToolbar.ToolbarLocalContentHandler {

    private TPAsset    videoAsset;
    private VideoView  mVideoView;
    private int        stopPosition;

    private String     localFileURL        = "";
    private String     remoteFileURL       = "";

    private ProgressDialog mProgressDialog;
    
    TPDocumentToolbar toolbar;

    TPVideoDocument getVideoDocument() {
        return ((TPVideoDocument)document);
    }


    @Override
    public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
        // Adding downloadContent makes the toolbar offer the download toggle for this document.
        return super.getDocumentOperations().add(TPDocumentToolbar.DocumentOperation.downloadContent);
    }


    /**
     * Initialize a local content menu item.
     * @param contentLocationObject
     *
     *      Platform-level abstraction of a menu item (an FMSBarButtonItem).
     */
    @Override
    public void initContentLocation(Object contentLocationObject) {
        // The cast requires the toolbar to pass an FMSBarButtonItem. videoAsset is only set in
        // onViewCreated.
        FMSBarButtonItem item = (FMSBarButtonItem) contentLocationObject;
        setDownloadStateButtons(videoAsset, item);
    }


    /**
     * Toggle selection for a local content menu item.
     * @param contentLocationObject
     *
     *      Platform-level abstraction of a menu item (an FMSBarButtonItem).
     */
    @Override
    public void toggleContentLocation(Object contentLocationObject) {
        FMSBarButtonItem item = (FMSBarButtonItem) contentLocationObject;

        // There are three states. If the asset is downloaded, offer to delete it. If it is not
        // downloaded and no download is running, start one. Otherwise only show a notice.
        if (TPAsset.isDownloaded(videoAsset)) {
            // asset is available, so offer to delete it...
            deleteDocumentFromDownloads(videoAsset, item);
        }
        else if (!isDownloadProcessing()) {
            // asset is NOT being downloaded currently, so kick off the download process.
            downloadDocument(videoAsset, item);
        }
        else {
            // The user has tapped on the left item while the document is
            // still being downloaded from the server...
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            // The only action is OK with no handler, so the alert closes and nothing else is
            // touched.
            FMSAlertController alertVC = new FMSAlertController(activity,
                    null, // no title
                    getString(R.string.fpa_remove_text),
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertVC.addAction(new FMSAlertAction(R.string.fms_ok,
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            null /* no onClick */)
                    );
            alertVC.show();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fpe_video_layout, container, false);
        
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        //set the document title to the title
        Bundle args = getArguments();
        if (args != null) {
            String title = args.getString("title");
            if (title == null)
                title = "";
            setTitle(title);
        }
        // This must be assigned before the prepare calls below, because startPlayVideo uses it.
        mVideoView = ((VideoView) rootView.findViewById(R.id.video_player_view));

        TPVideoDocument videoDocument = getVideoDocument();

        remoteFileURL = videoDocument.streamingURL().toString();
        videoAsset = videoDocument.content();
        // localFileURL stays empty unless the asset is downloaded. Only the downloaded branch
        // reads it.
        if (TPAsset.isDownloaded(videoAsset))
            localFileURL = videoAsset.localURL().getPath();
        Log.v(FMSApplication.APP_LOG_TAG, "localURL " + localFileURL);
        Log.v(FMSApplication.APP_LOG_TAG, "remoteURL " + remoteFileURL);

        // Initialize the toolbar...
        FMSToolbar parentToolbar = (FMSToolbar)rootView.findViewById(R.id.TableLayout01_PDFVIewSection);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without an activity, toolbar stays null.
            toolbar = new TPDocumentToolbar(activity, parentToolbar, this);
        }

        // Local playback comes first. If it throws, preparePlaybackFromLocalURL falls back to
        // streaming, which in turn reports when offline.
        if (TPAsset.isDownloaded(videoAsset))
            preparePlaybackFromLocalURL();
        else
            preparePlaybackFromRemoteURL();  // Reports an error if we're not online
        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            FMSToolbar navigationToolbar = navigationController.getToolbar();
            if (navigationToolbar != null) {
                // The buttons built in the layout toolbar are copied to the navigation toolbar,
                // and the layout toolbar is then hidden. The buttons therefore appear only once.
                navigationToolbar.setItems(parentToolbar.getItems());
            }
        }
        parentToolbar.setVisibility(View.GONE);  // Hide this toolbar (from the user)
    }


    @Override
    public void viewDidAppear(boolean animated) {
    	super.viewDidAppear(animated);
    	
    	Activity activity = getActivity();
    	if (activity == null)
    		return;
    	
    	TPApplication.getInstance();
    	// SENSOR lets the video follow every device orientation, including reversed ones.
    	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private void preparePlaybackFromRemoteURL(){
        if (FMSUtils.isOnline()) {
            try {
                // Try playing the video from the remote server
                startProgressDialog();
                startPlayVideo(remoteFileURL);
            }
            catch (Exception e) {
                // If all else fails, there is nothing more we can do for now.
                stopProgressDialog();
                Log.e(FMSApplication.APP_LOG_TAG,"Could not open file " + remoteFileURL + " for playback.", e);
                // There is no further fallback after streaming fails, so the document is closed.
                finish();
            }
        }
        else {
            // Show alert that no network...

            // Prepare new Message Handler object for listening to "OK" button is pressed
            Handler nvHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    TPVideoDocumentFragment.this.finish();
                }
            };
            String title = getString(R.string.fpa_error_play_title);
            String message = getString(R.string.fpa_error_play_connection);
            // The handler finishes the fragment when OK is pressed, because nothing can be played
            // offline.
            DialogHelper.showErrorWindow(title, message, getString(R.string.dialog_button_ok), getActivity(), nvHandler);
        }
    }

    private void preparePlaybackFromLocalURL(){
        try {
            // Try playing on local client cache
            startProgressDialog();
            startPlayVideo(localFileURL);
        }
        catch (Exception e) {
            // Try playing the video from remote server
            Log.e(FMSApplication.APP_LOG_TAG,"Could not open file " + localFileURL + " for playback.", e);
            // The progress dialog is already showing here. The remote path calls show() again on
            // the same reused instance.
            preparePlaybackFromRemoteURL();
        }
    }

    public void startProgressDialog() {
        // The dialog is created once and reused. It cannot be cancelled by the user, so it closes
        // only through onPrepared, onError or onDestroyView.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.fpa_video_buffering));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.show();
    }

    public void stopProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mVideoView != null) {
            // Starting the video at the last seen location... The buffering dialog shows only
            // while a video prepares (getDuration() is -1 until then), as onPrepared or onError
            // closes it: not when nothing was started (offline) nor when the video is prepared.
            if (mProgressDialog != null && mVideoView.getDuration() == -1)
                startProgressDialog();
            mVideoView.seekTo(stopPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            // Capturing the current (video) position so that we can resume
            // stream from the last location.
            stopPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
        }
    }

    @Override
    public void onDestroyView(){
        // The dialog is dismissed before the view goes away, so it does not stay on screen after
        // the fragment's view is gone.
        stopProgressDialog();
        super.onDestroyView();
    }

    /**
     * Implement a video player using the MediaController class.
     */
    private void startPlayVideo(String videUrl){
        Activity activity = getActivity();
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null)
                window.setFormat(PixelFormat.TRANSLUCENT);
            MediaController mediaController;
            // The theme is applied only to the controller, not to the activity.
            ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.MediaControllerTheme);
            mediaController = new MediaController(ctw);
            // Attach the controller to an anchor view defined within this layout.
            mediaController.setAnchorView(rootView.findViewById( R.id.MedicaControllerItem ));
            Uri video = Uri.parse(videUrl);
            mVideoView.setMediaController(mediaController);
            mVideoView.setVideoURI(video);
            mVideoView.requestFocus();

            // Playback starts only after preparation. Preparing is asynchronous, so these
            // listeners still run even though they are set after setVideoURI.
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // Close the progress bar and play the video
                public void onPrepared(MediaPlayer mp) {
                    mProgressDialog.dismiss();
                    mVideoView.start();
                }
            });

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Hide progress dialog
                    stopProgressDialog();

                    // Returning false leaves the error to VideoView's own default handling after
                    // the dialog is closed.
                    return false;
                }
            });
        }
    }

}

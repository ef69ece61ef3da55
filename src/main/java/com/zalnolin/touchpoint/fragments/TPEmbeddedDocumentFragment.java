/*
 * Shows a document in a web view, and when its content asset is not yet stored locally it
 * downloads the asset first. onCreateView inflates the layout, then calls runWithData either at
 * once or from the download callback on the UI thread. runWithData builds the
 * EmbeddedDocumentController that loads the content into the web view, and may show a first-load
 * tutorial overlay tracked by a shared preference and isTutorialVisible. The toolbar gets this
 * fragment through getNavigationObject for its previous, next and reload buttons, and
 * setButtonStates keeps their enabled state in step with the web view history.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.controls.forms.EmbeddedDocumentController;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.documents.TPEmbeddedDocument;

import org.json.JSONObject;

public class TPEmbeddedDocumentFragment extends TPDocumentFragment
		implements TPDocumentToolbar.ToolbarNavigationHandler, TPDocumentToolbar.HasNavigationButtons {

	/**
	 * Key under "fms_preferences". When the key is missing or true, runWithData still treats the
	 * tutorial as unseen.
	 */
	private static final String EMBEDDED_FIRST_LOAD = "embeddedfirstLoad"; 
	
	private TPDocumentToolbar mToolbar; 
	private ProgressDialog mProgressDialogDownload; 
	private EmbeddedDocumentController mDocController; 
	private boolean isNeedShowTutorial = false;
	private boolean isTutorialVisible = false; 
	
	private FMSWebView webView;
	
	@Override
	public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
		TPDocumentToolbar.DocumentOperations ops = super.getDocumentOperations();
		// The metadata flag wins. The controller is only asked when the flag is false, and
		// mDocController stays null until runWithData runs, so an earlier call checks only the
		// metadata.
		boolean hideNavigation = false; 
		if (document!=null) {
			JSONObject meta = document.metadata();
			if (meta!=null) {
				hideNavigation = meta.optBoolean("embedded-document-suppress-navigation", false);
			}
		}
		if (!hideNavigation) {
			if (mDocController!=null) {
				hideNavigation = mDocController.getSuppressNavigation();
			}
		}
		if (!hideNavigation) {
			ops.add(TPDocumentToolbar.DocumentOperation.navigate);
		}
		return ops;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.embedded_document_layout, container, 
        		false);
         
        // Expects document to be set before the view is created, because title() and content() are
        // read without a null check.
        setTitle(document.title());
        
        setupButtons();   
         
        webView = (FMSWebView) rootView.findViewById(R.id.form_webview); 

        setupTutorialImage();
        
		TPAsset content = document.content();
		// Local content loads at once. Otherwise the controller is only created when the download
		// callback fires.
		if(TPAsset.isDownloaded(content)) {
			runWithData(content.localURL().getPath());
		} else {
			downloadData(content);
		}
		// Toolbar buttons may not be attached yet, and setButtonStates skips any button that is
		// still null.
		setButtonStates();
		return rootView;
	}

	private void setupTutorialImage() {
		ImageView imgTutorialMsg = (ImageView) rootView.findViewById(R.id.form_tutorial_msg);		
        if(TP.deviceClass() == TP.DeviceClass.DeviceClassTablet)
         	imgTutorialMsg.setImageResource(R.drawable.form_tutorial_message_tab);        
         	else
         		imgTutorialMsg.setImageResource(R.drawable.form_tutorial_message);
	}
	
	
	 private void setupButtons() {
		 	 
		 rootView.findViewById(R.id.form_tutorial_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 // Storing false marks the tutorial as seen, so a later runWithData will not
					 // show it again.
					 FMSPreferences.setPreferenceBoolean(
					 		"fms_preferences", 
					 		EMBEDDED_FIRST_LOAD, false); 

					 closeTutorial();
				}
		 });
	 }

	 public void showTutorial() {
		 rootView.findViewById(R.id.form_tutorial).setVisibility(View.VISIBLE);
		 isTutorialVisible = true;
	 }
	 
	 private void closeTutorial() {
		 rootView.findViewById(R.id.form_tutorial).setVisibility(View.GONE);
		 isTutorialVisible = false;
	 }

	 
	 /**
	 * If the assets is downloaded the form 
	 * can be initialized and loaded
	 */
	private void runWithData(String path) {

		// The tutorial is shown for a document that is not a TPEmbeddedDocument while the key is
		// absent or true, and the key is cleared at that moment. Example: the first open with no
		// key sets it false and shows the overlay; the next open finds false and skips it.
		if (!FMSPreferences.preferenceExists("fms_preferences", EMBEDDED_FIRST_LOAD) ||
			 FMSPreferences.preferenceBoolean("fms_preferences", EMBEDDED_FIRST_LOAD)) {
			 if (!(document instanceof TPEmbeddedDocument)) {
				FMSPreferences.setPreferenceBoolean("fms_preferences", EMBEDDED_FIRST_LOAD, false);
				isNeedShowTutorial = true;
			 }
		}
		
		// Assumes the host is TPMainActivity. The controller receives that activity, this
		// fragment, the web view and an empty string.
		TPMainActivity activity = (TPMainActivity) getFragmentActivity(); 
		 
		mDocController = new EmbeddedDocumentController(document, activity, 
				this, webView, "");

		// TPEmbeddedDocument content takes the embedded loading path, and every other document
		// type uses loadContent.
		if (document instanceof TPEmbeddedDocument) {
			mDocController.loadEmbeddedContent(path); 
		} else {
			mDocController.loadContent(path); 
		}

		if (isNeedShowTutorial) {
			showTutorial();
		}		
	}
	
	/**
	 * Called when the asset needs to be dowloaded 
	 */
	private void downloadData(final TPAsset asset){
		startProgressDialog();
		// The completion lambda returns early if the fragment has no activity. Otherwise it moves
		// to the UI thread, dismisses the dialog and loads the asset only if it now reports
		// downloaded, so a failed download leaves the view without content.
		asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
				() -> {
						
						Activity activity = getActivity(); 
						if (activity==null) return; 
						
						activity.runOnUiThread(new Runnable() {
							public void run() {
								stopProgressDialog();
								if(TPAsset.isDownloaded(asset)){
									runWithData(asset.localURL().getPath());
								}
							}
						});
				}, null);
	}
	

	/**
	 * Show dialog, that content is downloading
	 */
	public void startProgressDialog() {
		mProgressDialogDownload = new ProgressDialog(getActivity());
		mProgressDialogDownload.setMessage(getString(R.string.jreader_dialog_downloading));
		// Because the dialog is not cancelable, the back key cannot close it; only
		// stopProgressDialog does.
		mProgressDialogDownload.setCancelable(false);
		mProgressDialogDownload.setIndeterminate(true);
		mProgressDialogDownload.show();
	}

	/**
	 * Hide dialog, that content downloaded
	 */
	public void stopProgressDialog() {
		if (mProgressDialogDownload != null) {
			mProgressDialogDownload.dismiss();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		// Hiding the overlay does not consume the back press; the superclass still handles it.
		if (isTutorialVisible) {
			closeTutorial();
			isTutorialVisible = false;
		}
		return super.onBackPressed();
	}
	

	@Override
	public void onActivityResult(final int requestCode, 
			final int resultCode, final Intent data) {
		
		// Relies on mDocController having been created by runWithData. The controller sees the
		// result before the superclass does.
		mDocController.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public TPDocumentToolbar.HasNavigationButtons getNavigationObject() {
		return this; 
	}

	private FMSBarButtonItem prevButton = null; 
	
	@Override
	public FMSBarButtonItem getPrevButton() { return prevButton; }
	
	@Override
	public void setPrevButton(FMSBarButtonItem p) { prevButton = p; }
	
	private FMSBarButtonItem nextButton = null; 
	
	@Override
	public FMSBarButtonItem getNextButton() { return nextButton; }
	
	@Override
	public void setNextButton(FMSBarButtonItem n) { nextButton = n; }
	
	private FMSBarButtonItem reloadButton = null; 
	
	@Override
	public FMSBarButtonItem getReloadButton() { return reloadButton; }
	
	@Override
	public void setReloadButton(FMSBarButtonItem r) { reloadButton = r; }
	
	/**
	 * Refresh is left out of the toolbar's navigation actions here, but navigateRefresh still
	 * reloads if it is called.
	 */
	@Override
	public boolean shouldNavigationActionsIncludeRefresh() { return false; } 		
	
	@Override
	public void navigateNext(Object arg) {
		webView.goForward();
		setButtonStates();
	}
	
	@Override
	public void navigatePrev(Object arg) {
		webView.goBack();
		setButtonStates();
	}
	
	@Override
	public void navigateRefresh(Object arg) {
		webView.reload();
		setButtonStates();
	}
	
	/**
	 * Back and forward enablement mirrors the web view's history. It is recomputed after each
	 * navigation and on resume, because the buttons can be attached after onCreateView.
	 */
	public void setButtonStates() {
		if (prevButton!=null) 
			prevButton.setEnabled(webView.canGoBack());
		
		if (nextButton!=null) 
			nextButton.setEnabled(webView.canGoForward());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setButtonStates();
	}
}

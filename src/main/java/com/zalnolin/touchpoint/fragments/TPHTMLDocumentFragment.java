/*
 * Shows an HTML document in a WebView, or a file document through the Drive web viewer, with a
 * loading bar and back, forward and reload toolbar buttons. onCreateView takes the URL from the
 * "urlToShow" argument or from urlFromDocument. initWebView then configures the view, installs
 * HelloWebViewClient and a WebChromeClient, and loads that URL. The chrome client drives the
 * progress bar, asks the user about geolocation, and swaps the web view's container for
 * full-screen custom views, which onBackPressed undoes through hideCustomViewShow. isStoped is set
 * in onDestroyView and cleared in onStart, and it stops progress bar updates once the view is
 * gone.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalnolin.fmslib.ui.FMSBarButtonItem;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPFileDocument;
import com.zalnolin.touchpoint.model.documents.TPHTMLDocument;

public class TPHTMLDocumentFragment extends TPDocumentFragment implements TPDocumentToolbar.ToolbarNavigationHandler, TPDocumentToolbar.HasNavigationButtons {

	
	TPDocumentToolbar toolbar;
	
	private ProgressBar progrssBar;
	
	
	@Override
	public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
		TPDocumentToolbar.DocumentOperations operations =  super.getDocumentOperations();
		// Only TPHTMLDocument gets the navigate operation; file documents shown through the viewer
		// do not.
		if (document instanceof TPHTMLDocument) {
			operations.add(TPDocumentToolbar.DocumentOperation.navigate);
		}
		return operations;
	}
	
	private FrameLayout frameLayoutWeb;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v("myLogs","WebComponentActivity onCreate");
		
        rootView = inflater.inflate(R.layout.fpe_web_layout, container, 
        		false);
        
        customWebView = (FMSWebView)rootView.findViewById(R.id.WebView_Component);
        progrssBar = (ProgressBar)rootView.findViewById(R.id.progressBarLoading);
                
        Bundle args = getArguments();
        // With no arguments the fragment sets no title and loads no URL. A missing urlToShow falls
        // back to the document, which yields null for types other than HTML or file documents.
        if (args != null) {
        	
        	String urlToShow = args.getString("urlToShow");
        	String title = args.getString("title");
        	if (title==null) title = ""; 
        	setTitle(title);
        	
        	if (urlToShow == null) {
        		urlToShow = urlFromDocument();
        	}
                
			initWebView(urlToShow);
    	}
        
		initBackgroundsForActivityMode();
		
		setButtonStates();
		
		return rootView;
	}
	
	private FMSBarButtonItem prevButton = null; 
	private FMSBarButtonItem nextButton = null; 
	private FMSBarButtonItem reloadButton = null; 

	@Override
	public FMSBarButtonItem getPrevButton() { return prevButton; }
	
	@Override
	public void setPrevButton(FMSBarButtonItem p) { prevButton = p; }
	
	@Override
	public FMSBarButtonItem getNextButton() { return nextButton; }
	
	@Override
	public void setNextButton(FMSBarButtonItem n) { nextButton = n; }
	
	@Override
	public FMSBarButtonItem getReloadButton() { return reloadButton; }
	
	@Override
	public void setReloadButton(FMSBarButtonItem r) { reloadButton = r; }
	
	/**
	 * The toolbar's navigation actions here include refresh.
	 */
	@Override
	public boolean shouldNavigationActionsIncludeRefresh() { return true; } 	
	
	@Override
	public TPDocumentToolbar.HasNavigationButtons getNavigationObject() {
		return this; 
	}

	
	
	@Override
	public void navigateNext(Object arg) {
		customWebView.goForward();
		setButtonStates();
	}
	
	@Override
	public void navigatePrev(Object arg) {
		customWebView.goBack();
		setButtonStates();
	}
	
	@Override
	public void navigateRefresh(Object arg) {
		customWebView.reload();
		setButtonStates();
	}
	
	private void setButtonStates() {
		if (prevButton!=null) 
			prevButton.setEnabled(customWebView.canGoBack());
		
		if (nextButton!=null) 
			nextButton.setEnabled(customWebView.canGoForward());
	}
	
	
	
	private boolean isStoped;
	@Override
	public void onStart() {
		isStoped = false;
		super.onStart();
	}
       
        /**
         * Base address of the Drive viewer; getGoogleDocUrl adds the file's remote URL as its
         * "url" query parameter.
         */
        public static final String GOOGLE_DRIVE_BASE_URL = "http://drive.google.com/viewerng/viewer?embedded=true";
	
	/**
	 * Also supplies the text shared by presentShareOptions, so a file document shares the viewer
	 * URL rather than its raw remote URL.
	 */
	String urlFromDocument() {
		if (document instanceof TPHTMLDocument) {
			TPHTMLDocument htmlDoc = (TPHTMLDocument) document; 
			return htmlDoc.documentURL().toString();
		} else if (document instanceof TPFileDocument) {
			return getGoogleDocUrlForDocument(document);
		}
		return null; 
	} 
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Resumes the web view's processing, which onPause suspends.
		customWebView.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private FMSWebView customWebView;
	private View mCustomView;
        private WebChromeClient.CustomViewCallback  mCustomViewCallback;

	
	@Override
	protected FMSToolbar getOldToolBar() {
		return (FMSToolbar)rootView.findViewById(R.id.bottomToolbar);
	}
	
	private void initBackgroundsForActivityMode() {
		
		frameLayoutWeb = (FrameLayout)rootView.findViewById(R.id.Frame_layout_web);

		FragmentActivity activity = getActivity();
		if (activity!=null) {	
			frameLayoutWeb.setBackgroundColor(
					ContextCompat.getColor(activity, R.color.fpa_audio_bg));
		}
	}
	
	public void showLoadingProgress() {
		// isStoped guards both show and hide, so chrome-client callbacks that arrive after
		// onDestroyView leave the progress bar alone.
		if (!isStoped) {
			if (progrssBar.getVisibility() == View.GONE) {
				progrssBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void hideLoadingProgress() {
		if (!isStoped) {
			progrssBar.setVisibility(View.GONE);
		}
	}
	
	@Override 
	public void presentShareOptions(Object sender) {
		// Shares the document's URL as plain text, with the document title as the subject.
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, urlFromDocument());
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, document.title());
	    startActivity(Intent.createChooser(sendIntent, getString(R.string.fms_share)));
	}
	
	public void initWebView(String url) {
		
		
		showLoadingProgress();
		
		WebSettings settings = customWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(true);
		customWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		customWebView.setScrollbarFadingEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(false);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		
		WebViewClient client = new HelloWebViewClient(this);
		customWebView.setWebViewClient(client);
		
		// For an empty URL the chrome client is never installed and nothing loads; only the
		// progress bar is hidden.
		if (url.length() > 0) {
			
                        customWebView.setWebChromeClient(new WebChromeClient()
                        {
                                 @Override
                                 public void onProgressChanged(WebView view, int progress){
                                     // At 100 the bar hides only if the view reports a URL. Any
                                     // lower value shows it again, and showLoadingProgress changes
                                     // it only when it is currently gone.
                                     if (progress == 100) {
                                    	 
                                    	 if(view.getUrl() != null){
                                    		 hideLoadingProgress();
                                         }
                                    	 
                                     } else {
                                    	 showLoadingProgress(); 
                                     }
                                 }
                                 
                                 @Override
                                 public void onGeolocationPermissionsShowPrompt(final String origin,
                                 		final GeolocationPermissions.Callback callback) {
                                    	// Denies location when there is no activity to show a
                                    	// dialog. Otherwise OK grants, and Cancel or dismissal
                                    	// denies, with the third argument false so the choice is
                                    	// not retained.
                                    	FragmentActivity activity = getActivity();
                                    	if (activity == null) {
                                    		callback.invoke(origin, false, false);
                                    		return;
                                    	}
                                    	new AlertDialog.Builder(activity)
                                    		.setMessage(origin + " wants to use your location.")
                                    		.setPositiveButton(android.R.string.ok,
                                    				(dialog, which) -> callback.invoke(origin, true, false))
                                    		.setNegativeButton(android.R.string.cancel,
                                    				(dialog, which) -> callback.invoke(origin, false, false))
                                    		.setOnCancelListener(dialog -> callback.invoke(origin, false, false))
                                    		.show();
                                 }

                                 @Override
                                 public void onShowCustomView(View view, CustomViewCallback callback)
                                 {
                                        // Only one custom view at a time: a second request is
                                        // refused by reporting it hidden right away. Otherwise the
                                        // web view's parent container is hidden and the custom
                                        // view fills frameLayoutWeb.
                                        if (mCustomView != null) {
                                                callback.onCustomViewHidden();
                                                return;
                                        }
                                        mCustomView = view;
                                        mCustomViewCallback = callback;
                                        ((ViewGroup)customWebView.getParent()).setVisibility(View.GONE);
                                        frameLayoutWeb.addView(view, new FrameLayout.LayoutParams(
                                                ViewGroup.LayoutParams.MATCH_PARENT, 
                                                ViewGroup.LayoutParams.MATCH_PARENT));
                                 }

                                 @Override
                                 public void onHideCustomView()
                                 {
                                        // Reverses onShowCustomView and notifies the callback
                                        // before clearing mCustomView. hideCustomViewShow repeats
                                        // these steps for the back key.
                                        if (mCustomView == null)
                                                return;

                                        frameLayoutWeb.removeView(mCustomView);
                                        mCustomViewCallback.onCustomViewHidden();
                                        mCustomView = null;
                                        ((ViewGroup)customWebView.getParent()).setVisibility(View.VISIBLE);
                                 }

                        });
                        
                        customWebView.loadUrl(url);
                        
		} else {
			hideLoadingProgress();
		}
	}

        private String getGoogleDocUrlForDocument (TPDocument doc) {
                // Expects the document's content to have a remote URL.
                return getGoogleDocUrl(doc.content().remoteURL().toString());
        }

        private String getGoogleDocUrl(String remoteURL) {
                Uri.Builder builder = Uri.parse(GOOGLE_DRIVE_BASE_URL).buildUpon();
                // appendQueryParameter percent-encodes the value, so a remote URL containing "&",
                // "?" or spaces stays a single "url" parameter instead of breaking the viewer's
                // query.
                builder.appendQueryParameter("url", remoteURL);
                return builder.build().toString();
        }
	
	public boolean isCustomViewShow() {
		return (mCustomView != null);
	}

	public void hideCustomViewShow() {
		if (mCustomView == null)
            return;

    frameLayoutWeb.removeView(mCustomView);
    mCustomViewCallback.onCustomViewHidden();
    mCustomView = null;
    ((ViewGroup)customWebView.getParent()).setVisibility(View.VISIBLE);
		
    
	}
	
	@Override
	public boolean onBackPressed() {
		
		// An open custom view consumes the back press. Otherwise the cache and history are cleared
		// and a blank page is loaded before the superclass handles back.
		if(isCustomViewShow()){
			hideCustomViewShow();
			return true;
		}
		
		customWebView.clearCache(true);
		customWebView.clearHistory();
		customWebView.loadUrl("about:blank");
		
		return super.onBackPressed();
		
	}
	
	private class HelloWebViewClient extends WebViewClient {
		/**
		 * Holds the fragment so onPageFinished can refresh the button states.
		 */
		final TPHTMLDocumentFragment fragment;

		public HelloWebViewClient(TPHTMLDocumentFragment fragment) {
			this.fragment = fragment; 
		}
		
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.v("Error", description+"");
        }
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// web links open in the in-app browser, mailto links in an e-mail chooser
			if (url.startsWith("http:") || url.startsWith("https:")) {	 	
				// Needs a TPMainActivity host; if the fragment is detached the link is ignored.
				TPMainActivity activity = (TPMainActivity) getActivity();
				if (activity!=null) activity.showWebBrowserWithArgs(Uri.parse(url));
		    } else if (url.startsWith("mailto:")) {
		    	// MailTo splits the link into recipient, subject, cc and body, and cc is added
		    	// only when present. The current page is reloaded after the chooser opens.
		    	MailTo mt = MailTo.parse(url);
		    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
		    	emailIntent.setType("text/plain");

		    	emailIntent.putExtra(Intent.EXTRA_EMAIL,
		    			new String[] { mt.getTo() });
		    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		    	if (mt.getCc() != null)
		    		emailIntent.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
		    	emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
		    	startActivity(Intent.createChooser(emailIntent, getString(R.string.fpa_choose_email_client)));
		    	view.reload(); 
		    	return true;
		    }  
		        // Every path returns true, so the web view never navigates on a clicked link
		        // itself, and schemes other than http, https and mailto are ignored.
		        return true;
		    }
	
		@Override
        public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (fragment!=null) {
				// Back and forward availability can change once a page finishes, so the buttons
				// are refreshed here.
				fragment.setButtonStates();
			}
        }
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		customWebView.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// Set before teardown so later progress callbacks leave the bar alone; onStart clears it
		// again.
		isStoped = true;
		super.onDestroyView();
	}
	
	private void initButtons() {
		
	}
	
	/**
	 * Reads url and contentType from the message data and the target web view from msg.obj. A
	 * content type ending in "/pdf" starts an intent for result with request code 1234, and any
	 * other type is loaded into that web view.
	 */
	Handler webViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			Bundle data=msg.getData();
			final String url=data.getString("url");
			String contentType = data.getString("contentType");
			FMSWebView webView = (FMSWebView)msg.obj;
			
			if (contentType!=null && contentType.endsWith("/pdf")) {
				Intent in = new Intent(getActivity(), TPPDFDocumentFragment.class);
				in.setDataAndType(Uri.parse(url), "jreader/pdf");
				in.putExtra("remoteUrlOfPdf",url);
				in.putExtra("title", "testHtmlTitle");
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(in,1234);
			}
			else if (TP.linkCanBeOpenedByGoogleDocs(contentType)){
				webView.loadUrl(url);
			} else {
				webView.loadUrl(url);
			}
			
		}
	};
}

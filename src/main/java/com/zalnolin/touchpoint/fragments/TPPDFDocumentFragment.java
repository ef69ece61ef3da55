/*
 * Shows a PDF inside a fragment. onViewCreated reads the arguments (a local file path, a remote
 * URL or the inherited document), then chooseAndRunAccToConfiguration either opens a local file or
 * downloads it first. runWithData, run_pdf, initPdfCore and createUI then build the page reader
 * view, the thumbnail strip and the annotation toolbar. Page changes show a page-number label that
 * fades out on a 3-second timer, and a strip opened by showThumbMenu hides after 4 seconds.
 * Toolbar callbacks act on the drawing surface of the page currently shown, merging annotations
 * runs on a worker thread before mailing or printing, and onDestroy releases the core, the
 * adapters and the editing singletons.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.controls.SimpleTwoFingerDoubleTapDetector;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.editingTools.controls.CommandManagersHistory;
import com.zalnolin.jreader.editingTools.controls.EditToolBarController;
import com.zalnolin.jreader.pdf.PDFPageAdapter;
import com.zalnolin.jreader.pdf.PDFPreviewPagerAdapter;
import com.zalnolin.jreader.pdf.PDFRenderManager;
import com.zalnolin.jreader.pdf.PageView;
import com.zalnolin.jreader.views.DocumentReaderView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.bll.pdf.PdfTurtorial;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the PDF reader and also serves as the listener for the annotation toolbar, the tutorial
 * and the document toolbar's annotate and go-to-page buttons.
 */
public class TPPDFDocumentFragment extends TPDocumentFragment implements
		PDFRenderManager.iCatchOutOfMemory, EditToolBarController.OnCloseEditMode, PdfTurtorial.OnPdfTutorialCollback,
		TPDocumentToolbar.ToolbarAnnotationHandler, TPDocumentToolbar.ToolbarGoToPageHandler {

	/**
	 * @param context
	 *            - current context
	 * @param mail_subject
	 *            - mail subject
	 * @param mail_body
	 *            - mail body
	 * @param attachmentPath
	 *            - path to pdf magazine
	 */
	public static void sendFeedBack(
			Context context, final String mail_subject, final String mail_body, String attachmentPath, final String mail_receiver) {
		// The attachment is first copied to a shareable directory. It is attached only if that
		// copy exists as a regular file; otherwise the mail is sent without an attachment.
		attachmentPath = TP.copyFileToShareableDir(attachmentPath);
		final File file = new File(attachmentPath);
		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, mail_subject);
			// The file is exposed through a FileProvider content URI whose authority comes from
			// resources. getUriForFile throws for a file outside the provider's configured paths,
			// and the catch below absorbs that.
			if (file.exists() && file.isFile())
				emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
						context, context.getResources().getString(R.string.share_fileprovider), file));
			// mail_receiver must not be null. An empty string, which every caller in this file
			// passes, leaves the recipient field blank.
			if(mail_receiver.length() > 0)
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail_receiver});
			emailIntent.putExtra(Intent.EXTRA_TEXT, mail_body);
			// The chooser lets the user pick a mail client. Any exception, such as having no
			// activity to handle the intent, is only printed.
			context.startActivity(Intent.createChooser(emailIntent,
					context.getString(R.string.device_choose_email_client)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// docView and toolLayout exist only after a PDF has been opened, so both are still null
		// while a download is pending.
		if (docView != null)
			docView.onConfigurationChanged();
		if (toolLayout != null)
			toolLayout.onConfigChanged();
	}

	protected void showDocumentShareDialog(final String pdfDocPath) {
		final FragmentActivity activity = getActivity();
		if (null == activity)
			return;
		// Builds a bottom action sheet with an empty title and message, offering email, print and
		// cancel.
		final FMSAlertController alertController = new FMSAlertController(activity,
				"", "", null, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet);
		FMSAlertAction email = new FMSAlertAction(
				R.string.fpa_email_this_document,
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alertAction -> {
			// The mail subject is "Component: " plus the app name, and the body is the document
			// title.
			sendFeedBack(TPPDFDocumentFragment.this.getActivity(), "Component: " + TPPDFDocumentFragment.this.getString(R.string.app_name),
					title,
					TP.copyFileToShareableDir(pdfDocPath), "");
		});
		alertController.addAction(email);

		FMSAlertAction print = new FMSAlertAction(
				R.string.fpa_Print_Document,
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, alertAction -> {
					// Printing from this sheet needs connectivity and sends the original file
					// without annotations.
					if (FMSUtils.isOnline()) {
						startPrintWithoutAnnotation();
					} else {
						DialogHelper.showErrorWindow(getActivity(),
								getString(R.string.print_intenret_error),
								getString(R.string.dialog_button_close));
					}
		});
		alertController.addAction(print);

		FMSAlertAction cancel = new FMSAlertAction(
				R.string.fms_cancel,
				FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, null);
		alertController.addAction(cancel);

		alertController.show();
	}

	@Override
	public void presentShareOptions(Object sender) {
		// Restarts the 3-second label hide timer before the sheet opens.
		menuDisappearanceTimerRun();
        showDocumentShareDialog(pdfPath);
	}

	@Override
	public TPDocumentToolbar.DocumentOperations getDocumentOperations() {
		// The annotate button is added only when PDF editing is allowed. Go-to-pages is always
		// added.
		TPDocumentToolbar.DocumentOperations documentOperations = super.getDocumentOperations();
		if (BaseTargetInstance.getInstance().isAllowPDFEditing())
			documentOperations.add(TPDocumentToolbar.DocumentOperation.annotate);
		documentOperations.add(TPDocumentToolbar.DocumentOperation.gotopages);
		// having logout operation is not needed if we have PDF opened
		documentOperations.remove(TPDocumentToolbar.DocumentOperation.logout);
		return documentOperations;
	}

	/* PDF Stuff*/
	private ProgressDialog progressDialog = null;

	/**
	 * The absolute path set by runWithData, even when the file turns out to be missing. It is used
	 * for printing, sharing and the annotation folder.
	 */
	protected String pdfPath;

	/**
	 * Null until initPdfCore succeeds, and reset to null in onDestroy. onMoveToChild checks this
	 * to ignore page moves after teardown.
	 */
	private PDFRenderManager core;
	private RelativeLayout launcherLayout;// relative layout for contain all
											// widget
	private ReaderView docView;
	private PDFPageAdapter mDocViewAdapter;
	/**
	 * Hides the thumbnail strip 4 s after showThumbMenu. Each restart cancels the previous timer.
	 */
	private Timer previewDisappearanceTimer;
	/**
	 * Hides the page label 3 s after it is shown or a share sheet is opened.
	 */
	private Timer menuDisappearanceTimer;
	private boolean isLabelVisible = false;

	protected String title;

	private String remoteUrlOfPdf;
	private PdfHelper mPdfHelper;

	private RecyclerView mPreview;
	private FrameLayout mPreviewBarHolder;

	private boolean isThumbMenuVisible = false;

	private EditToolBarController toolLayout;

	private boolean isNeedShowTutorial = false;
	public PdfTurtorial pdfTurtorial;
	/**
	 * Set when the arguments carry "pathToPdf". chooseAndRunAccToConfiguration then opens that
	 * path ahead of any document or URL.
	 */
	private boolean justOpenPdfForPreview = false;
	private String pathToPdfToShow = "";

	/**
	 * TimerTasks run on the Timer's own thread, so menuDisappearanceTimerRun posts here to run the
	 * label fade through this Handler's looper.
	 */
	public final Handler handlerHideLabel = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (menuDisappearanceTimer != null)
				menuDisappearanceTimer.cancel();

			hideLabelView();
			return false;
		}
	});

	/**
	 * msg.obj carries the 1-based page string from onMoveToChild. Any pending hide is cancelled,
	 * and showLabllView then starts a fresh 3 s timer.
	 */
	public final Handler handlerShowLabel = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj != null) {
				String message = msg.obj.toString();

				if (menuDisappearanceTimer != null)
					menuDisappearanceTimer.cancel();

				showLabllView(message);
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fpe_pdf_content, container, false);
		return rootView;
	}

	private PDFPreviewPagerAdapter pdfPreviewPagerAdapter;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Recognised keys are "title", "pathToPdf" and "remoteUrlOfPdf". Either path key clears
		// category and document. If both path keys are present, preview mode wins.
		Bundle data = getArguments();
		if (data != null) {
			title = data.getString("title");
			if (title == null)
				title = "";
			setTitle(title);

			/* If we just need to show some pdf nor issue nor article data */
			if (data.containsKey("pathToPdf")) {
				pathToPdfToShow = data.getString("pathToPdf");
				category = null;
				document = null;
				justOpenPdfForPreview = true;
			}

			if (data.containsKey("remoteUrlOfPdf")){
				remoteUrlOfPdf = data.getString("remoteUrlOfPdf");
				category = null;
				document = null;
			}
		}

		// A missing preference counts as a first load. The flag is written false here, before any
		// PDF opens, so the tutorial is requested once at most.
		final boolean pdffirstLoad = FMSPreferences
				.preferenceExists("fms_preferences", "pdffirstLoad") ? FMSPreferences
				.preferenceBoolean("fms_preferences", "pdffirstLoad") : true;
		if (pdffirstLoad) {
			FMSPreferences.setPreferenceBoolean("fms_preferences", "pdffirstLoad", false);
			isNeedShowTutorial = true;
		}

		ViewGroup rootContainer = rootView.findViewById(R.id.relativeRootContainer1);
		// The layout listener goes on the container's parent when there is one, otherwise on the
		// container itself.
		ViewGroup viewToObserve = rootContainer.getParent() != null ?
				(ViewGroup)rootContainer.getParent() :
				rootContainer;

		// Detects the soft keyboard by comparing the decor height with the bottom of the visible
		// frame. For example, a height of 1920 and a bottom of 1100 give 820, which is over 100,
		// so the keyboard counts as shown. This only applies when the displayed page has an
		// editing surface.
		viewToObserve.getViewTreeObserver().addOnGlobalLayoutListener(
			() -> {
				Rect r = new Rect();
				Activity activity = getActivity();
				if (null == activity
						|| null == activity.getWindow())
					return;

				View decorView = activity.getWindow().getDecorView();

				decorView.getWindowVisibleDisplayFrame(r);

				int screenHeight = decorView.getHeight();

				if (docView != null
						&& docView.getDisplayedView() != null
						&& screenHeight - r.bottom >= 0
						&& ((PageView) docView.getDisplayedView()).getPdfEditingSurface() != null) {
					if ((screenHeight - r.bottom) > 100) { // if more than 100
						// pixels, its
						// probably a
						// keyboard...
						((PageView) docView.getDisplayedView())
								.getPdfEditingSurface().setKeyboardHidden(false);
					} else {
						((PageView) docView.getDisplayedView())
								.getPdfEditingSurface().setKeyboardHidden(true);
					}
				}
			});

		/* Create user interface */
		launcherLayout = rootView.findViewById(R.id.relativeLancherContaier);

		// Without an activity, nothing is loaded: no tutorial, no toolbar manager and no PDF.
		final FragmentActivity activity = getActivity();
		if (activity == null)
			return;

		pdfTurtorial = BaseTargetInstance.getInstance().createPdfTurtorial(activity, rootContainer, this);

		// toggleAnnotationEditing relies on this field, which stays null if onViewCreated returned
		// early.
		editToolBarManagerInstance = EditToolBarManager.getInstance(activity);
		editToolBarManagerInstance.setEnableEditing(BaseTargetInstance.getInstance().isAllowPDFEditing());

		mPdfHelper = new PdfHelper(activity);

		chooseAndRunAccToConfiguration();
	}

	@Override
	public void toggleGoToPageVisibility(Object sender) {
		showHideMenu();
	}

	@Override
	public void toggleAnnotationEditing(Object sender) {
		// When changeEditingMode returns false, the current page's drawings are saved.
		if (!editToolBarManagerInstance.changeEditingMode())
			onSaveAnnotation();
	}

	/**
	 * Precedence is the preview path first, then the document's asset, then the remote URL. With
	 * none of these, nothing opens.
	 */
	private void chooseAndRunAccToConfiguration() {
		/* Start from pdf file*/
		if(justOpenPdfForPreview) {
			runWithData(pathToPdfToShow);
			return;
		}

		if (document != null){
			/* Run from document */
			TPAsset content = document.content();
			// An asset already downloaded opens from its local path. Otherwise it is downloaded
			// first, showing a progress dialog.
			if (TPAsset.isDownloaded(content))
				runWithData(content.localURL().getPath());
			else
				downloadDataFromAsset(content);
		} else {
			/* Run from remote URL */
			if(null != remoteUrlOfPdf && !remoteUrlOfPdf.isEmpty()){
				// The cache name is the cache directory, "/", the issue's unique id and ".pdf".
				// downloadDataIssue's callback builds the same path, so an earlier download is
				// reused here.
				JRIssue issue = new JRIssue(remoteUrlOfPdf, FMSFile.pathForCaches(), title);
				String pathToCachedFile = FMSFile.pathForCaches()
						+ "/" + issue.getUniqueid();
				File file = new File(pathToCachedFile + ".pdf");
				if (file.exists())
					runWithData(file.getAbsolutePath());
				else
					downloadDataIssue(issue);
			}
		}
	}

	public void showHideMenu() {
		if (isThumbMenuVisible)
			hideThumbMenu();
		else
			showThumbMenu();
	}

	/**
	 * Sets pdfPath before checking that the file exists. A missing file shows an error whose close
	 * handler finishes the screen.
	 */
	private void runWithData(String path) {
		File file = new File(path);
		pdfPath = file.getAbsolutePath();
		if (file.exists())
			run_pdf(file.getAbsolutePath());
		else
			DialogHelper.showErrorWindow(
					getString(R.string.error_pdf_open),
					getString(R.string.error_pdf_msg),
					getString(R.string.dialog_button_close), getActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							finish();
						}
					});
	}

	private void downloadDataFromAsset(TPAsset asset) {
		// false makes the dialog non-cancelable with Back while the asset downloads.
		startProgressDialog(false);
		asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
				null,
				() -> {
				final Activity activity = getActivity();
				if(activity != null){
					// The completion callback is switched onto the UI thread because it touches
					// views and dialogs.
					activity.runOnUiThread(
							() -> {
							stopProgressDialog();
							// The callback also runs when the download did not succeed. runWithData
							// then sets pdfPath and shows that the PDF cannot be opened.
							runWithData(asset.localURL().getPath());
							});
				}
				},null);
	}

	/**
	 * Offline, an error window is shown and closing it finishes the screen.
	 */
	private void downloadDataIssue(final JRIssue issue) {
		startProgressDialog(false);
		if (FMSUtils.isOnline()) {
			// The callback rebuilds the cache path from the issue's id. If no file is there after
			// the download, nothing opens.
			mPdfHelper.startDownloadShortly(issue, issueToOpen ->{
                    stopProgressDialog();
                    String pathToCachedFile = FMSFile.pathForCaches()
                            + "/" + issueToOpen.getUniqueid();
                    File file = new File(pathToCachedFile + ".pdf");
                    if (file.exists())
                        runWithData(file.getAbsolutePath());
					});
		} else
			DialogHelper.showErrorWindow(
					getString(R.string.fpa_error_connection_title),
					getString(R.string.fpa_error_connection),
					getString(R.string.dialog_button_ok), getActivity(),
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							finish();
						}
					});
	}

	/**
	 * The parameter only decides whether Back can cancel the dialog. Every caller in this file
	 * passes false.
	 */
	public void startProgressDialog(boolean isIndeterminate) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.fpa_processing));
			progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
				// Consumes the first press of the Search key so it does not act while the dialog
				// is up.
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0)
					return true;
				return false;
			});
		}
		progressDialog.setCancelable(isIndeterminate);
		progressDialog.show();
	}

	public void stopProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Order matters: the core must exist before createUI, which returns early without it. createUI
	 * must build the label layout before its alpha is set.
	 */
	private void run_pdf(String path) {
		initPdfCore(path);
		createUI();

		/* Set transparency for label */
		rootView.findViewById(R.id.LayoutPageLable).getBackground().setAlpha(150);

		if (isNeedShowTutorial)
			showTutorialDialog();

		// When the configuration has no thumbnails button, the strip is shown at once and still
		// auto-hides after 4 s.
		if (!BaseTargetInstance.getInstance().isNeedToShowPDFThumbnailsButton())
			showThumbMenu();
	}

	protected void showTutorialDialog() {
		pdfTurtorial.showTutorialDialog();
	}

	private void initPdfCore(final String pdfURL) {
		// Start up the library core
		core = mPdfHelper.getPdfCore(pdfURL);
		// If the core cannot be created, the screen finishes. Undo history is sized by page count
		// and torn down in onDestroy.
		if (core == null) {
			finish();
			return;
		}
		CommandManagersHistory.createInstance(getActivity(), core.countPages());
	}

	private void createUI() {
		if (core == null)
			return;
		docView = new DocumentReaderView(getActivity()) {

			// Exactly one gesture toggles the menus on each device: double tap without multitouch
			// hardware, and two-finger double tap with it.
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				/* Show/hide top and bottom menu by double tap gesture */
				Activity activity = TPPDFDocumentFragment.this.getActivity();
				if (null != activity && !activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch"))
					showHideMenu();
				return false;
			}

			@Override
			public void onMoveToChild(View pageView, int viewIndex) {
				if (core == null)
					return;
				super.onMoveToChild(pageView, viewIndex);

				setCurrentlyViewedPreview();

				// The label shows viewIndex + 1, so the first view reads "1".
				Message msg = new Message();
				msg.obj = String.valueOf(viewIndex + 1);
				handlerShowLabel.sendMessage(msg);
			}
		};
		docView.setOnTwoFingerTapListener(
				new SimpleTwoFingerDoubleTapDetector() {
					@Override
					public void onTwoFingerDoubleTap() {
						Activity activity = TPPDFDocumentFragment.this.getActivity();
						/* Show/hide top and bottom menu by two fingers double tap gesture */
						if (null != activity && activity.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch"))
							showHideMenu();
					}
				});
		mDocViewAdapter = new PDFPageAdapter(getActivity(), core);

		docView.setAdapter(mDocViewAdapter);

		// The thumbnail adapter and toolbar are built before the first page is shown, so
		// pdfPreviewPagerAdapter exists when page moves reach setCurrentlyViewedPreview.
		makeAdditionalOverlayView();

		docView.setDisplayedViewIndex(0);

		launcherLayout.addView(docView);
	}

	public void makeAdditionalOverlayView() {
		mPreviewBarHolder = rootView.findViewById(R.id.PreviewBarHolder);

		// The host activity is cast to TPMainActivity. Without an activity, the holder is only
		// hidden and stays empty.
		final TPMainActivity activity = (TPMainActivity) getActivity();
		if (activity != null) {

			mPreview = new RecyclerView(activity);
			mPreview.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPreview.setLayoutParams(lp);

			// Tapping thumbnail i shows view i and hides the strip.
			pdfPreviewPagerAdapter = new PDFPreviewPagerAdapter(getActivity(), core, i -> {
				docView.setDisplayedViewIndex(i);
				hideThumbMenu();
			});

			mPreview.setAdapter(pdfPreviewPagerAdapter);

			// Init needed manager for using Tools
			EditToolBarManager editToolBarManager = EditToolBarManager.getInstance(getActivity());
			/* Create new tool bar and pass it here */
			toolLayout = editToolBarManager.createToolbar(this, rootView);
			// The annotation folder is the PDF path without its ".pdf" extension, for example
			// "/c/abc.pdf" becomes "/c/abc".
			// This line needs pdfPath, which runWithData sets before run_pdf.
			editToolBarManager.setDocumentsFolderPath(pdfPath.replaceFirst("\\.pdf$", ""));

			mPreviewBarHolder.addView(mPreview);
		}

		// INVISIBLE rather than GONE keeps the holder laid out, so its height is known for the
		// first slide-in.
		mPreviewBarHolder.setVisibility(View.INVISIBLE);
	}

	public void mergeAnnotationWithPdf() {
        startProgressDialog(false);
        // Merging runs on a worker thread. The result switches back to the UI thread to stop the
        // dialog and open the mail chooser, or to show the error.
        new Thread(() -> {
            Activity activity = getActivity();
            if (activity!=null) {
				EditToolBarManager editToolBarManager = EditToolBarManager.getInstance(activity);
				// The merge uses the vertical page size from the page adapter. The merged file's
				// path is then mailed.
				boolean success = editToolBarManager.mergeAnnotationsToPdf(core, mDocViewAdapter.getVerticalPageSize());
				if (success) {
					activity.runOnUiThread(() -> {
                        stopProgressDialog();

                        sendFeedBack(activity, "Component: " + getString(R.string.app_name),
                                title,
                                EditToolBarManager.getInstance(activity).getMergedPdfPath(), "");
                    });
				} else {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						showToast(activity, getString(R.string.fpa_error_during_merge));
					});
				}
            }
        }).start();
	}

	/**
	 * Maps the displayed view index to a thumbnail index.
	 */
	private void setCurrentlyViewedPreview() {
		if (docView == null)
			return;

		int i = docView.getDisplayedViewIndex();
		// With two pages per view, a non-zero view i maps to thumbnail i*2-1: view 1 becomes 1 and
		// view 3 becomes 5. View 0 stays 0.
		if (core.getDisplayPages() == 2 && i != 0)
			i = i * 2 - 1;

		// An index of -1 is clamped to the first thumbnail.
		if (i == -1)
			i = 0;
		pdfPreviewPagerAdapter.setCurrentlyViewing(i);
	}

	void showThumbMenu() {
		// The strip is made with the PDF's pages (makeAdditionalOverlayView): with no PDF shown
		// (still downloading, or it could not be opened) there is none.
		if (null == mPreviewBarHolder)
			return;

		if (null != pdfPreviewPagerAdapter)
			pdfPreviewPagerAdapter.notifyDataSetChanged();

		isThumbMenuVisible = true;
		// Starts the 4-second auto-hide.
		previewDisappearanceTimerRun();

		setCurrentlyViewedPreview();
		// Slides the strip up from one bar height below into place over 200 ms.
		TranslateAnimation animation = new TranslateAnimation(0f, 0f, mPreviewBarHolder.getHeight(), 0f);
		animation.setDuration(200);
		mPreviewBarHolder.setVisibility(View.VISIBLE);
		mPreviewBarHolder.startAnimation(animation);
	}

	@Override
	public void showThumbMenuWithoutTimer() {
		if (isThumbMenuVisible || null == mPreviewBarHolder)
			return;

		if (null != previewDisappearanceTimer)
			previewDisappearanceTimer.cancel();

		if (null != pdfPreviewPagerAdapter)
			pdfPreviewPagerAdapter.notifyDataSetChanged();

		isThumbMenuVisible = true;

		setCurrentlyViewedPreview();
		TranslateAnimation animation = new TranslateAnimation(0f, 0f, mPreviewBarHolder.getHeight(), 0f);
		animation.setDuration(200);
		mPreviewBarHolder.setVisibility(View.VISIBLE);
		mPreviewBarHolder.startAnimation(animation);
	}

	@Override
	public void hideThumbMenu() {
		// isThumbMenuVisible is set only after mPreviewBarHolder was checked non-null, so the
		// holder is safe to use inside this branch.
		if (isThumbMenuVisible) {
			TranslateAnimation animation = new TranslateAnimation(0f, 0f, 0f, mPreviewBarHolder.getHeight());
			animation.setDuration(200);

			// The holder is set GONE before the slide-down animation starts.
			mPreviewBarHolder.setVisibility(View.GONE);
			mPreviewBarHolder.startAnimation(animation);

			isThumbMenuVisible = false;
		}
	}

	private void previewDisappearanceTimerRun() {
		if (previewDisappearanceTimer != null)
			previewDisappearanceTimer.cancel();

		previewDisappearanceTimer = new Timer();
		// The 4000 ms task runs on the Timer thread, so the hide is posted to the UI thread.
		previewDisappearanceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(() -> hideThumbMenu());
				}
			}
		}, 4000);
	}

	public void showLabllView(String label) {
		FMSTextView textViewMessage = rootView.findViewById(R.id.TextViewMessage);
		textViewMessage.setText(label);

		// Fades in over 200 ms. fillAfter keeps the label opaque after the animation ends.
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(200);
		animation.setFillAfter(true);
		rootView.findViewById(R.id.LayoutPageLable).startAnimation(animation);

		menuDisappearanceTimerRun();

		isLabelVisible = true;
	}

	public void hideLabelView() {
		// The flag skips the fade when the label is already hidden.
		if (isLabelVisible) {
			// Fades out over 500 ms and stays transparent.
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			animation.setFillAfter(true);
			rootView.findViewById(R.id.LayoutPageLable).startAnimation(animation);
			isLabelVisible = false;
		}
	}

	public void menuDisappearanceTimerRun() {
		if (menuDisappearanceTimer != null)
			menuDisappearanceTimer.cancel();

		menuDisappearanceTimer = new Timer();
		// After 3000 ms, the hide is handed to handlerHideLabel rather than run on the Timer
		// thread.
		menuDisappearanceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerHideLabel.sendEmptyMessage(0);
			}
		}, 3000);
	}

	/* End PDF stuff section */

	@Override
	public void catchOutOfMemoryException(int pageNum) {

	}

	@Override
	public void onDestroy() {
		// The progress dialog is dismissed before the rest of teardown.
		stopProgressDialog();
		super.onDestroy();

		FragmentActivity activity = getActivity();

		// Undo history and the toolbar manager are singletons tied to this document, so both are
		// destroyed with the fragment.
		CommandManagersHistory.destroy();

		if (activity != null)
			EditToolBarManager.getInstance(activity).destroy();

		if (null != docView)
			docView.updateAfterLayoutChanged();
		if (null != core)
			core.onDestroy();
		// Clearing core makes onMoveToChild ignore any later page moves.
		core = null;

		if (null != mDocViewAdapter)
			mDocViewAdapter.onDestroy();
		mDocViewAdapter = null;

		if (null != pdfPreviewPagerAdapter)
			pdfPreviewPagerAdapter.destroy();
		pdfPreviewPagerAdapter = null;

		mPreview= null;
		if (null != mPreviewBarHolder)
			mPreviewBarHolder.removeAllViews();

		if (null != previewDisappearanceTimer)
			previewDisappearanceTimer.cancel();

		System.gc();
	}

	/* Begin ToolBarInterface */
	@Override
	public void onRefreshBtnState() {
		// Assumes the displayed view is a PageView with an editing surface. Undo and redo buttons
		// are enabled from that surface's history.
		DrawingSurface editingSurface = ((PageView) docView.getDisplayedView()).getPdfEditingSurface();
		toolLayout.setUndoEnable(editingSurface.hasMoreUndo());
		toolLayout.setRedoEnable(editingSurface.hasMoreRedo());
	}

	@Override
	public void onDrawingChange(int drawingTool, boolean isMultiline) {
		DrawingSurface editingSurface = ((PageView) docView.getDisplayedView()).getPdfEditingSurface();
		editingSurface.setCurrentdrawingObject(drawingTool, isMultiline);
	}

	@Override
	public void onChangeColor(int color) {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().setColor(color);
	}

	@Override
	public void onUndoBtnClick() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().undo();
		// Refreshed after undo so the buttons match the new history.
		onRefreshBtnState();
	}

	@Override
	public void onRedoBtnClick() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().redo();
		// Refreshed after redo for the same reason.
		onRefreshBtnState();
	}

	@Override
	public void onSaveAnnotation() {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface()
				.saveAnnotationsDrawings();
	}

	@Override
	public void onSizeChanged(int progress) {
		((PageView) docView.getDisplayedView()).getPdfEditingSurface().setSize(progress);
	}
	/* End ToolBarInterface */

	/**
	 * Print document
	 */
	public void printWithAnnotation() {
		// Merging runs on a worker thread. A null core leaves success false, which shows the merge
		// error toast. On success, the merged file goes to the print settings.
		startProgressDialog(false);
		new Thread(() -> {
			Activity activity = getActivity();
			if (activity!=null) {
				boolean success = false;

				if (core != null) {
					EditToolBarManager editToolBarManager = EditToolBarManager.getInstance(activity);
					success = editToolBarManager.mergeAnnotationsToPdf(core, mDocViewAdapter.getVerticalPageSize());
				}

				if (success) {
					activity.runOnUiThread(
							() -> {
							stopProgressDialog();

							final String path = EditToolBarManager.getInstance(activity)
									.getMergedPdfPath();

							mPdfHelper.startPrintSettings(path);
						});
				} else {
					activity.runOnUiThread(() -> {
						stopProgressDialog();
						showToast(activity, getString(R.string.fpa_error_during_merge));
					});
				}
			}
		}).start();
	}

	/**
	 * Prints the file at pdfPath as is, without annotations. This is the share sheet's print
	 * action.
	 */
	public void startPrintWithoutAnnotation() {
		mPdfHelper.startPrintSettings(pdfPath);
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows a long toast centred on the screen.
	 */
	void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Set in onViewCreated. It stays null if the activity was missing there.
	 */
	protected EditToolBarManager editToolBarManagerInstance;
}

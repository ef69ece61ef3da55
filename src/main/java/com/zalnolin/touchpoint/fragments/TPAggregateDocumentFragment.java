/*
 * Displays an aggregate document as swipeable pages in a ViewPager with a dot indicator.
 * onCreateView sets the title, prepares the pager, then either parses the already downloaded
 * content file or downloads it first behind a progress dialog. Parsing goes through the
 * AggregateController singleton, which reports back to handlerBuildUI. That handler either shows
 * an error dialog that closes the fragment, or builds an AggregatePagerAdapter over the
 * controller's page map and draws the dots. The page-change listener that moves the dots is
 * attached only between viewDidAppear and viewDidDisappear.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.controls.AggregateController;
import com.zalnolin.touchpoint.controls.AggregatePagerAdapter;
import com.zalnolin.touchpoint.controls.DotsScrollBarController;
import com.zalnolin.touchpoint.model.TPAsset;

import java.io.File;

public class TPAggregateDocumentFragment extends TPDocumentFragment {

    private String mAggregateDocId;
    private ViewPager mAggregateViewPager;
    private DotsScrollBarController mDotsScrollBar;
    /**
     * Created in initAggregateViewPager, added in viewDidAppear and removed in viewDidDisappear,
     * so the dots follow swipes only while the fragment is visible.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Created lazily on the first startProgressDialog and reused after that.
     */
    protected ProgressDialog progressDialogRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView and document are inherited; findViewById calls made later in this class depend
        // on rootView being set here.
        rootView = inflater
                .inflate(R.layout.fpe_aggregate_layout, container, false);

        Bundle args = getArguments();
        if(args != null) {

            String title = args.getString("title");
            if(title != null) {
                setTitle(title);
            }
        }

        // The pager and listener must exist before loading starts, because handlerBuildUI sets the
        // adapter on mAggregateViewPager.
        initAggregateViewPager();

        TPAsset content = document.content();
        // Content already on disk is parsed at once; otherwise it is parsed after the download
        // completes.
        if (TPAsset.isDownloaded(content)) {
            runWithData(content.localURL().getPath());
        } else {
            downloadData(content);
        }

        return rootView;
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        mAggregateViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void viewDidDisappear(boolean animated) {

        // Detaches the listener before the parent handles disappearance.
        mAggregateViewPager.removeOnPageChangeListener(onPageChangeListener);

        super.viewDidDisappear(animated);
    }

    /**
     * Receives the parse result: what == 0 means parsing failed, and any other value builds the
     * pages. It closes the progress dialog first and does nothing more if the fragment has no
     * activity. The no-argument Handler binds to the looper of the thread that constructs the
     * fragment.
     */
    final Handler handlerBuildUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            stopProgressDialog();

            TPMainActivity activity = (TPMainActivity) getActivity();
            if (activity != null) {
                if (msg.what == 0) {

                    DialogHelper.showErrorWindow(getString(R.string.dialog_title_error),
                            getString(R.string.fpa_error_parse),
                            getString(R.string.dialog_button_close),
                            activity,
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    // Dismissing the error dialog closes this document.
                                    finish();
                                }
                            }
                    );

                } else {
                    // The adapter reads the same page-to-items map that each AggregateFragment
                    // indexes by its page number.
                    AggregatePagerAdapter adapterFlow = new AggregatePagerAdapter(activity.getSupportFragmentManager(), AggregateController.getInstance(activity).getPagesVsItems());
                    mAggregateViewPager.setAdapter(adapterFlow);

                    fillBottomDotsIndicatorPanel();
                }
            }
        }
    };

    private void runWithData(String path) {

        File file = new File(path);

        // createInstance runs before getInstance, and getContent reports completion to
        // handlerBuildUI.
        AggregateController.createInstance(getActivity());
        AggregateController.getInstance(getActivity()).getContent(file, handlerBuildUI);
    }

    private void downloadData(TPAsset content) {

        startProgressDialog();

        // The completion callback hops to the UI thread before touching the dialog or views. It
        // parses only if the asset now reports downloaded; otherwise it just closes the dialog. If
        // the fragment has lost its activity, the callback does nothing.
        content.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                null,
                () -> {

                    Activity activity = getActivity();
                    if (activity != null) {

                        activity.runOnUiThread(() -> {

                            stopProgressDialog();

                            if (TPAsset.isDownloaded(content)) {

                                runWithData(content.localURL().getPath());
                            }
                        });
                    }
                },
                null);
    }

    /**
     * Start progress dialog.
     */
    public void startProgressDialog() {

        if (progressDialogRefresh == null) {
            progressDialogRefresh = new ProgressDialog(getActivity());
            // The refresh message format is filled with an empty string, and the dialog cannot be
            // cancelled by the user.
            progressDialogRefresh.setMessage(String.format(getString(R.string.fpa_refresh_content), ""));
            progressDialogRefresh.setCancelable(false);
            progressDialogRefresh.setIndeterminate(false);
        }

        progressDialogRefresh.show();
    }

    /**
     * Stop progress dialog.
     */
    public void stopProgressDialog() {

        // Does nothing if the dialog was never created.
        if (progressDialogRefresh != null) {
            progressDialogRefresh.dismiss();
        }
    }

    private void initAggregateViewPager() {
        mAggregateViewPager = rootView.findViewById(R.id.aggregate_viewpager);
        mDotsScrollBar = new DotsScrollBarController();

        // Only onPageSelected acts, moving the dot highlight to the newly selected page.
        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // change indicator
                if (mDotsScrollBar != null) {
                    mDotsScrollBar.updateIndicator(position);
                }
            }
        };
    }

    private void fillBottomDotsIndicatorPanel() {
        PagerAdapter pagerAdapter = mAggregateViewPager.getAdapter();
        if (pagerAdapter != null) {
            int countPages = pagerAdapter.getCount();
            // Dots are drawn only when there are at least two pages, starting with page 0 selected
            // and using the selected and unselected indicator colors.
            if (countPages > 1) {
                LinearLayout dotsLayout = rootView.findViewById(R.id.aggregate_lldots_layout);
                mDotsScrollBar.createDotScrollBar(getActivity(),
                        dotsLayout,
                        0,
                        countPages,
                        getResources().getColor(R.color.aggregateColorIndicatorSelected),
                        getResources().getColor(R.color.aggregateColorIndicator));
            }
        }
    }

    public String getDocIdentifier() {
        return mAggregateDocId;
    }
}

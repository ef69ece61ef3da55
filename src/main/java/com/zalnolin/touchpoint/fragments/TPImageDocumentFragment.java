/*
 * Shows one image document, or the image documents of a category, in a swipeable pager, and loads
 * each image from its local file or downloads it first behind a progress dialog. onCreateView
 * builds documentArray, hands the first document to the toolbar actions, sets up the pager and its
 * adapter, and shows the hidden layout toolbar's items on the navigation toolbar. Pages get their
 * image through setUpImage: the adapter does this for position 0 when it inflates that page. For a
 * page selected later, the page-change listener does it, and that listener is attached only
 * between viewDidAppear and viewDidDisappear. When there is more than one image, a collapsible
 * counter shows the position as "current/total", and sharing sends a copy of the downloaded file.
 */
package com.zalnolin.touchpoint.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSTextView;
import com.zalnolin.fmslib.ui.FMSToolbar;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.TPDocumentToolbar;
import com.zalnolin.touchpoint.model.TP;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPIndexNode;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.documents.TPImageDocument;

import java.io.File;
import java.util.ArrayList;

public class TPImageDocumentFragment extends TPDocumentFragment {

    private ViewPager mImageViewPager;
    private ImageView imageButtonStar;
    /**
     * Documents in pager order: only document when one was given, otherwise each TPImageDocument
     * in category.items(). Its size picks the background colour and decides whether the counter is
     * used.
     */
    private ArrayList<TPDocument> documentArray;
    private RelativeLayout counterContainer;
    /**
     * True while the counter is expanded; the page listener rewrites the counter text only then.
     */
    private boolean counterVisible = false;
    /**
     * Created on the first startProgressDialog and reused after that; image downloads and share
     * downloads use this one dialog.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Built in initImageViewPager and attached in viewDidAppear.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener;

    public TPImageDocumentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fpe_image_layout, container, false);
        // An optional "title" argument sets the title; without it, setTitle is not called here.
        Bundle args = getArguments();
        String title = null;
        if (args != null) {
            title = args.getString("title");
        }
        if (title != null) {
            setTitle(title);
        }
        documentArray = new ArrayList<TPDocument>();
        // A document given to the fragment is shown alone; otherwise the category's image
        // documents are collected.
        if (document != null) {
            documentArray.add(document);
        } else {
            for (TPIndexNode node : category.items()) {
                if (node instanceof TPImageDocument) {
                    documentArray.add((TPDocument) node);
                }
            }
            // If the category has no image documents, the list is empty and get(0) throws
            // IndexOutOfBoundsException.
            document = documentArray.get(0); // use the first document for actions like "share"
        }
        FMSToolbar toolbar = (FMSToolbar) rootView.findViewById(R.id.TableLayout01_PDFVIewSection);
        FragmentActivity activity = getActivity();
        // The helper gets the layout toolbar and this fragment; the toolbar's items are read back
        // below.
        if (activity != null) new TPDocumentToolbar(activity, toolbar, this);

        // Both steps need documentArray filled first, because its size picks the colours and
        // decides whether the counter is shown.
        initImageViewPager();
        initCounterContainer();

        FMSNavigationController navigationController = getNavigationController();
        if (navigationController != null) {
            FMSToolbar navigationToolbar = navigationController.getToolbar();
            if (navigationToolbar != null) {
                // The layout toolbar's items are shown on the navigation controller's toolbar, and
                // the layout toolbar is then hidden.
                navigationToolbar.setItems(toolbar.getItems());
            }
        }
        toolbar.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Sets the image from a file URI built from the local path of the downloaded asset.
     */
    private void runWithData(String path, ImageView imageView) {
        File imageFile = new File(path);
        Uri uri = Uri.fromFile(imageFile);
        imageView.setImageURI(uri);
    }

    private void downloadData(final TPAsset asset, final ImageView imageView) {
        startProgressDialog();
        // The dialog stays up until the download callback runs; the callback posts its work to the
        // UI thread, and the image is set there only if the asset now counts as downloaded.
        asset.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                () -> {
                    Activity activity = getActivity();
                    // If the fragment was detached before the download finished, nothing is done
                    // here; onDestroyView has already dismissed the dialog.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        stopProgressDialog();
                        if (TPAsset.isDownloaded(asset)) {
                            runWithData(asset.localURL().getPath(), imageView);
                        }
                    });
                }, null);
    }

    /**
     * The dialog cannot be cancelled, so the user waits until stopProgressDialog runs.
     */
    public void startProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.fpa_loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
        }
        mProgressDialog.show();
    }

    public void stopProgressDialog() {
        // Does nothing if no dialog was ever created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // An open dialog is dismissed before the view goes away, because a pending download
        // callback does nothing once the fragment is detached.
        stopProgressDialog();
        super.onDestroyView();
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        // Removing the listener first stops repeated appear calls from stacking duplicates;
        // removing a listener that is not registered has no effect.
        mImageViewPager.removeOnPageChangeListener(onPageChangeListener);
        mImageViewPager.addOnPageChangeListener(onPageChangeListener);
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        // While the fragment is off screen, page selections load no images.
        mImageViewPager.removeOnPageChangeListener(onPageChangeListener);
        super.viewDidDisappear(animated);
    }

    private void initImageViewPager() {
        mImageViewPager = (ViewPager) rootView.findViewById(R.id.imageViewPager);
        // More than one image gets a black background and a single image gets white; the branches
        // differ only in the getColor overload, which takes a theme from API 23 (M) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mImageViewPager.setBackgroundColor(getResources().getColor(documentArray.size() > 1 ? android.R.color.black : android.R.color.white, null));
        } else {
            mImageViewPager.setBackgroundColor(getResources().getColor(documentArray.size() > 1 ? android.R.color.black : android.R.color.white));
        }
        // The adapter holds documentArray itself, so both index the same documents.
        mImageViewPager.setAdapter(new ImagePagerAdapter(getActivity(), documentArray));
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // Pages after 0 are inflated without an image, so selecting one loads it. The page
                // is found by its tag, which instantiateItem sets to the document: swiping to
                // position 2 looks up documentArray.get(2) and loads it into that page's
                // image_view. If no view carries that tag, nothing loads.
                if (mImageViewPager.getAdapter() != null) {
                    TPDocument doc = ((ImagePagerAdapter) mImageViewPager.getAdapter()).getItemByPosition(position);
                    View view = mImageViewPager.findViewWithTag(doc);
                    if (view != null && doc != null) {
                        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);

                        setUpImage(imageView, doc);
                    }
                }
                // The counter is 1-based: item 0 of 3 shows "1/3".
                if (counterVisible) {
                    FMSTextView counterText = (FMSTextView) counterContainer.findViewById(R.id.counterText);
                    counterText.setText((mImageViewPager.getCurrentItem() + 1) + "/" + documentArray.size());
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
    }

    private void initCounterContainer() {
        if (counterContainer == null) {
            counterContainer = (RelativeLayout) rootView.findViewById(R.id.counterContainer);
        }
        // With more than one image the counter starts collapsed and the chevron toggles it; with
        // one image the whole container is hidden.
        if (documentArray.size() > 1) {
            hideCounter();
            counterContainer.findViewById(R.id.ImageButton_Chevron).setOnClickListener(v -> showHideCounter());
        } else {
            counterContainer.setVisibility(View.GONE);
        }
    }

    private void showHideCounter() {
        if (counterVisible) {
            hideCounter();
        } else {
            showCounter();
        }
    }

    /**
     * Expands the container, shows the 1-based position and a down chevron; hideCounter undoes
     * this with 40dp and an up chevron.
     */
    private void showCounter() {
        counterVisible = true;
        FMSTextView counterText = (FMSTextView) counterContainer.findViewById(R.id.counterText);
        counterText.setText((mImageViewPager.getCurrentItem() + 1) + "/" + documentArray.size());
        counterText.setVisibility(View.VISIBLE);

        ImageView upDownImageView = counterContainer.findViewById(R.id.ImageButton_Chevron);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            upDownImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.chevron_down));
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) counterContainer.getLayoutParams();
        // 60dp is converted to pixels for this screen's density, for example 120 px at density
        // 2.0.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        counterContainer.setLayoutParams(params);
    }

    private void hideCounter() {
        counterVisible = false;
        counterContainer.findViewById(R.id.counterText).setVisibility(View.GONE);

        ImageView upDownImageView = counterContainer.findViewById(R.id.ImageButton_Chevron);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            upDownImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.chevron_up));
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) counterContainer.getLayoutParams();
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        counterContainer.setLayoutParams(params);
    }

    /**
     * Creates one page per document and tags each page layout with its document, so the page
     * listener can find it with findViewWithTag; it uses the fragment's resources and setUpImage.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private final Context mContext;
        private final ArrayList<TPDocument> documents;

        public ImagePagerAdapter(Context context, ArrayList<TPDocument> docs) {
            mContext = context;
            documents = docs;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.fpe_image_item, container, false);
            layout.setTag(documents.get(position));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Uses the same black-or-white rule as the pager, for both the page and its card.
                layout.setBackgroundColor(getResources().getColor(documents.size() > 1 ? android.R.color.black : android.R.color.white, null));
                layout.findViewById(R.id.card).setBackgroundColor(getResources().getColor(documents.size() > 1 ? android.R.color.black : android.R.color.white, null));
            } else {
                layout.setBackgroundColor(getResources().getColor(documents.size() > 1 ? android.R.color.black : android.R.color.white));
                layout.findViewById(R.id.card).setBackgroundColor(getResources().getColor(documents.size() > 1 ? android.R.color.black : android.R.color.white));
            }
            // Only page 0 loads its image when inflated; any other page loads when the page-change
            // listener sees it selected.
            if (position == 0) {
                ImageView imageView = (ImageView) layout.findViewById(R.id.image_view);
                TPDocument doc = (TPDocument) layout.getTag();
                setUpImage(imageView, doc);
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The image is cleared before the page is removed so the view no longer refers to the
            // bitmap, and then a garbage collection is requested.
            View sliderView = (View) view;
            ImageView imageView = (ImageView) sliderView.findViewById(R.id.image_view);
            imageView.setImageBitmap(null);
            imageView.setImageURI(null);
            imageView.setImageResource(android.R.color.transparent);
            imageView.destroyDrawingCache();
            container.removeView(sliderView);
            System.gc();
        }

        @Override
        public int getCount() {
            return documents.size();
        }

        public TPDocument getItemByPosition(final int position) {
            // Positions past the end return null rather than throwing; a negative position still
            // reaches get and throws.
            if (position > documents.size() - 1) {
                return null;
            }
            return documents.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page objects are the inflated layouts themselves, so a check for the same
            // instance is enough.
            return view == (object);
        }

    }

    public void setUpImage(ImageView imageView, TPDocument doc) {
        // A downloaded asset is shown from its local copy; otherwise it is downloaded and set when
        // the download finishes.
        TPAsset content = doc.content();
        if (TPAsset.isDownloaded(content)) {
            runWithData(content.localURL().getPath(), imageView);
        } else {
            downloadData(content, imageView);
        }
    }

    @Override
    public void presentShareOptions(Object toolbarButtonItem) {
        // Shares document, which for a category is the first image, not the page on screen.
        TPAsset content = document.content();
        if (TPAsset.isDownloaded(content)) {
            String filePath = content.localURL().getPath();
            // The file is copied to a shareable directory with an extension taken from the
            // document's MIME type, and the copy is then exposed through a FileProvider content
            // URI.
            String shareDirPath = TP.copyFileToShareableDir(filePath,
                    FMSFile.fileExtensionForMIMEType(document.mimeType()));

            File shareOptionsFile = new File(shareDirPath);
            try {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                // The type is text/plain. The file stream is attached only if the copy exists as a
                // regular file and the fragment is still attached.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, document.title());
                if (shareOptionsFile.exists() && shareOptionsFile.isFile()) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Uri uri = FileProvider.getUriForFile(activity, getResources().getString(R.string.share_fileprovider), shareOptionsFile);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }
                startActivity(Intent.createChooser(intent, getString(R.string.device_choose_email_client)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // If the file is not downloaded, it is downloaded under the dialog and this method
            // runs again on the UI thread, now taking the downloaded branch; if the download did
            // not succeed, nothing is shared.
            startProgressDialog();
            content.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null,
                    () -> {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            stopProgressDialog();
                            if (TPAsset.isDownloaded(content)) {
                                presentShareOptions(toolbarButtonItem);
                            }
                        });
                    }, null);
        }
    }
}

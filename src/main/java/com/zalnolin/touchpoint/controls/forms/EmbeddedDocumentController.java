package com.zalnolin.touchpoint.controls.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDelegatingWebViewClient;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.fmslib.FMSWebViewClientDelegate;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSWebView;
import com.zalnolin.jreader.bll.PdfHelper;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPSubmitFormResponseListener;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.bll.DialogHelper;
import com.zalnolin.touchpoint.fragments.TPEmbeddedDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPPDFDocumentFragment;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;
import com.zalnolin.touchpoint.model.documents.TPDocument;
import com.zalnolin.touchpoint.model.form.TPFormDescription;
import com.zalnolin.touchpoint.net.TPProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one WebView and one document: it is the page-event delegate, the object page
 * script reaches as JavaScriptInterface, and the listener for submit responses.
 */
public class EmbeddedDocumentController implements FMSWebViewClientDelegate, JsInterface, TPSubmitFormResponseListener {
    final private FMSWebView mWebview;
    final private TPDocument document;
    final private TPMainActivity activity;
    final private ProgressDialog dialogProcessing;
    /**
     * Stays empty until loadContent or loadEmbeddedContent sets it; platform.js, form.pdf,
     * form.json and userformdata.json are all resolved against it.
     */
    private String pathToUnzipped="";
    /**
     * Single-URI upload callback read only by the pre-Lollipop branch of onActivityResult, which
     * clears it after answering.
     */
    private ValueCallback<Uri> mUploadFileMsg;
    /**
     * At most one file request is pending; onShowFileChooser answers any earlier one with null
     * before storing the new callback.
     */
    private ValueCallback<Uri[]> mUploadFileMsgArray;
    /**
     * Camera output path for the pending request; onActivityResult replaces it with the compressed
     * copy's "file:" URI and resets it to null after delivery.
     */
    private String mPhotoPath;
    private TPEmbeddedDocumentFragment fragment;
    private final PdfHelper mPdfHelper;
    /**
     * Set only by loadContent; it stays null after loadEmbeddedContent, and then
     * performActionWithFormData skips the signature step.
     */
    private TPFormDescription formDescription;
    private final String mTitle;
    /**
     * Action the next form-data answer performs; -1 until an action is requested, and
     * completionAction does nothing for -1.
     */
    private int formActionMode=-1;

    /**
     * Turned on by loadEmbeddedContent from document.json and read by the host through
     * getSuppressNavigation.
     */
    private boolean suppressNavigation = false;

    public boolean getSuppressNavigation()
    {
        return suppressNavigation;
    }

    /**
     * PRINT, PREVIEW, EMAIL and SUBMIT are values of formActionMode; FILE_CHOOSER_CODE is the
     * request code of the camera and chooser intents, checked in onActivityResult.
     */
    private static final int PRINT=1;
    private static final int PREVIEW=2;
    private static final int EMAIL=3;
    private static final int FILE_CHOOSER_CODE=4;
    private static final int SUBMIT=5;

    /**
     * Configures the WebView at once, so the view must be usable when the controller is built;
     * nothing is shown until a load method runs.
     */
    public EmbeddedDocumentController(TPDocument document, TPMainActivity activity, TPEmbeddedDocumentFragment fragment, FMSWebView webView, String title) {
        this.document = document;
        this.activity = activity;
        mWebview = webView;
        this.fragment = fragment;
        mPdfHelper=new PdfHelper(activity);
        mTitle=title;
        dialogProcessing=new ProgressDialog(activity);
        dialogProcessing.setMessage(activity.getString(R.string.jreader_dialog_wait));
        dialogProcessing.setCancelable(false);
        initWebView();
    }

    private void initWebView() {
        // JavaScript and file access are needed because the form is a local HTML file whose script
        // calls back into this object.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.setScrollbarFadingEnabled(true);
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Sends page-finished, error and URL-override events back to this controller's delegate
        // methods.
        FMSDelegatingWebViewClient fmsDelegatingWebViewClient=new FMSDelegatingWebViewClient(this);
        mWebview.setWebViewClient(fmsDelegatingWebViewClient);
        mWebview.setWebChromeClient(new EmbeddedChromeClient(fragment));
        // Registers this object under the name the injected scripts use
        // (window.JavaScriptInterface), so every @JavascriptInterface method here is callable from
        // the page.
        mWebview.addJavascriptInterface(this, "JavaScriptInterface");
    }

    /**
     * Both dialog helpers post to the UI thread because they are reached from the JavaScript
     * bridge thread as well as from the UI.
     */
    private void showDialogProgress(){
        activity.runOnUiThread(()->dialogProcessing.show());
    }

    private void hideDialogProgress(){
        activity.runOnUiThread(()->dialogProcessing.hide());
    }

    /**
     * Signatures are gathered first when the form declares signature fields and the action is not
     * PREVIEW; otherwise the PDF is built straight away. Example: EMAIL on a form with two
     * signature fields goes through gatherSignaturesWithCompletion, while PREVIEW of the same form
     * does not. Below Lollipop no PDF is produced.
     */
    private void performActionWithFormData(File updatedJsonfileFile){
        if (formDescription!=null) {
            boolean isNeedToGatherSignatures=!(formActionMode==PREVIEW);
            if (formDescription.getSignatureFields().size() > 0 && isNeedToGatherSignatures) {
                gatherSignaturesWithCompletion(updatedJsonfileFile.getAbsolutePath());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    completionAction(updatedJsonfileFile.getAbsolutePath());
                }
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                completionAction(updatedJsonfileFile.getAbsolutePath());
            }
        }
    }

    private void gatherSignaturesWithCompletion(String updatedJsonfileFileAbsolutePath) {
        Log.v("gather signatures"," true");
        // When the dialog reports back, each map entry is written as a string into the saved JSON
        // under its key, replacing any field with that key. If the file fails to parse, the error
        // is only logged and the PDF is still built from the file as it stands.
        SignatureEntryViewController signatureEntryViewController=new SignatureEntryViewController(activity, formDescription, pathToUnzipped,(response)->{
            // update JSON
            try {
                File f=new File(updatedJsonfileFileAbsolutePath);
                String content=FMSFile.stringFromFile(f);
                JSONObject formResponse = new JSONObject(content);
                Iterator iterator =  response.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry pairs = (Map.Entry) iterator.next();
                    formResponse.put(pairs.getKey().toString(), pairs.getValue().toString());
                    System.out.println(pairs.getKey() + " = " + pairs.getValue());
                    // Removing through the iterator empties the response map while it is copied.
                    iterator.remove(); // avoids a ConcurrentModificationException
                }
                FMSFile.saveStringToFile(new File(updatedJsonfileFileAbsolutePath),formResponse.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                completionAction(updatedJsonfileFileAbsolutePath);
            }
        });
        signatureEntryViewController.showDialogGatherSignature();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void completionAction(String updatedJsonfileAbsolutePath){
        // Fills pathToUnzipped/form.pdf with the saved values laid out by formDescription; every
        // action below uses the returned path.
        String path=EmbeddedPdfFormGenerator.createPDFFromSourceFileURL(pathToUnzipped+ "/form.pdf",formDescription,updatedJsonfileAbsolutePath);
        switch (formActionMode) {
            case PRINT: {
                // Printing needs a connection; offline, an error dialog is shown and nothing is
                // printed.
                if (FMSUtils.isOnline()) {
                    mPdfHelper.startPrintSettings(path);
                } else {
                    DialogHelper.showErrorWindow(activity, activity.getString(R.string.print_intenret_error), activity.getString(R.string.dialog_button_close));
                }
                break;
            }
            case PREVIEW: {
                final TPPDFDocumentFragment pdfFragment = new TPPDFDocumentFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", mTitle);
                bundle.putString("pathToPdf", path);
                pdfFragment.setArguments(bundle);
                if (activity != null) {
                    // The fragment change is posted to the UI thread because this path can start
                    // on the JavaScript bridge thread.
                    activity.runOnUiThread(()->activity.showNextFragment(pdfFragment));
                }
                break;
            }
            case EMAIL: {
                PdfHelper.sendFeedBack(activity,mTitle,"",path,"");
                break;
            }
            default:{
                break;
            }
        }
        Log.v("newPdfWithFilledData","path ="+path);
    }

    /**
     * Rewritten on every load, so the page always finds the android renderer and the submit
     * feature flag beside it.
     */
    private void writePlatformJS(String pathToUnzipped){
        String jsString = "var Platform = { 'renderer': 'android',\n" +
                "  'platform': 'android',\n" +
                "  'features': {\n" +
                "    'submit':1\n" +
                "  }\n" +
                "};\n";
        File jsFile = new File(pathToUnzipped, "platform.js");
        FMSFile.saveStringToFile(jsFile, jsString);
    }

    /**
     * The archive is extracted only when the "_D" directory is missing, so an existing directory
     * is reused as it is. The page loads only if form.html exists, but form.json is parsed either
     * way.
     */
    public void loadContent(String path) {
        pathToUnzipped=path+"_D";
        File f=new File(pathToUnzipped);
        if (!f.exists()) {
            unzipData(path);
        }
        File htmlUnzippedContent = new File(pathToUnzipped + "/form.html");
        if (htmlUnzippedContent.exists()) {
            writePlatformJS(pathToUnzipped);
            mWebview.loadUrl("file:///" + htmlUnzippedContent.getAbsolutePath());
        }
        formDescription = new TPFormDescription(pathToUnzipped + "/form.json");
    }

    /**
     * Either a true "suppressNavigation" or a nonzero "embedded_document_suppress_navigation"
     * turns the flag on; for example, {"embedded_document_suppress_navigation":1} gives true. A
     * missing "filename" throws after the flag is set; the error is logged and no page loads.
     */
    public void loadEmbeddedContent(String path) {
        pathToUnzipped=path+"_D";
        File f=new File(pathToUnzipped);
        if (!f.exists()) {
            unzipData(path);
        }
        try {
            JSONObject embeddedDocumentJSON=new JSONObject(FMSFile.stringFromFile(new File(pathToUnzipped + "/document.json")));
            suppressNavigation = embeddedDocumentJSON.optBoolean("suppressNavigation", false);
            if ( suppressNavigation == false ) {
                suppressNavigation =  embeddedDocumentJSON.optInt("embedded_document_suppress_navigation",0) != 0;
            }
            final String filename=embeddedDocumentJSON.getString("filename");
            final File htmlUnzippedContent = new File(pathToUnzipped, filename);
            if (htmlUnzippedContent.exists()) {
                writePlatformJS(pathToUnzipped);
                mWebview.loadUrl("file:///" + htmlUnzippedContent.getAbsolutePath());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same path+"_D" name whose existence the load methods check before calling this.
     */
    private void unzipData(String path) {
        File destinationUnzipped=new File(path+"_D");
        destinationUnzipped.mkdirs();
        Uri unzippedAssets = Uri.fromFile(destinationUnzipped);
        Uri sourceZipFileUri=Uri.fromFile(new File(path));
        FMSFile.extractFilesFromZippedAsset(sourceZipFileUri, unzippedAssets);
    }

    public PdfHelper getPdfHelper() {
        return mPdfHelper;
    }

    /**
     * Answers page file inputs with a camera capture or a general content picker. Results reach
     * the fragment and get to the page only when they are passed to onActivityResult.
     */
    private class EmbeddedChromeClient extends WebChromeClient {
        private final FMSFragment fragment;
        public EmbeddedChromeClient(FMSFragment fragment) {
            this.fragment = fragment;
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (mUploadFileMsgArray != null) {
                mUploadFileMsgArray.onReceiveValue(null);
            }
            mUploadFileMsgArray = filePathCallback;
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When a camera app exists and the temp file is created, the camera opens directly and
            // the chooser is skipped; the photo is written to the FileProvider URI of that file.
            if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", photoFile.getAbsolutePath());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    final Context context = FMSApplication.getInstance();
                    Uri photoURI = FileProvider.getUriForFile(context, context.getString(R.string.share_fileprovider), photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    mPhotoPath=photoFile.getAbsolutePath();
                    fragment.startActivityForResult(takePictureIntent, FILE_CHOOSER_CODE);
                    return true;
                }else{
                    // Nulling the intent keeps the camera out of the chooser's extra entries when
                    // there is no file to write to.
                    takePictureIntent = null;
                }
            }
            // Fallback chooser over any openable content type, with the camera intent offered as
            // an extra initial entry whenever it is still non-null.
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            Intent intentArray[];
            if (takePictureIntent != null) {
                intentArray = new Intent[1];
                intentArray[0] = takePictureIntent;
            } else {
                intentArray = new Intent[0];
            }
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            fragment.startActivityForResult(chooserIntent, FILE_CHOOSER_CODE);
            return true;
        }

    }

    /**
     * PdfHelper gets every result first. From Lollipop on, a pending callback is always answered
     * and cleared, with null on cancel or another request code. A URI string in the data wins;
     * otherwise the camera photo is used after re-encoding. Example: the camera returns null data
     * with mPhotoPath set to ".../shareable/img_x.jpg", and the page receives the "file:" URI of
     * the compressed copy.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getPdfHelper().onActivityResult(requestCode, resultCode, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results of other requests arrive here too, with no file chooser pending
            if (mUploadFileMsgArray == null) {
                return;
            }
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK && requestCode==FILE_CHOOSER_CODE) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mPhotoPath != null) {
                        String compressedImageUrl=compressImageFile(mPhotoPath);
                        mPhotoPath=compressedImageUrl;
                        Uri uriTeken = Uri.parse(mPhotoPath);
                        results = new Uri[]{uriTeken};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }else{
                        if (mPhotoPath != null) {
                            String compressedImageUrl=compressImageFile(mPhotoPath);
                            mPhotoPath=compressedImageUrl;
                            Uri uriTeken = Uri.parse(mPhotoPath);
                            results = new Uri[]{uriTeken};
                        }
                    }
                }
            }
            mUploadFileMsgArray.onReceiveValue(results);
            mUploadFileMsgArray = null;
            mPhotoPath=null;
        } else if (requestCode == FILE_CHOOSER_CODE) {
            if (null == mUploadFileMsg) return;
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null
                    : data.getData();
            mUploadFileMsg.onReceiveValue(result);
            mUploadFileMsg = null;
        }
    }

    /**
     * Result has the shape
     * {"locations":[{"id","name"},...],"preferredLocation":{"id","email","name","phone"}}. The
     * list is sorted by lower-cased name. The preferred store comes from the library's default
     * location id, and email and phone are its first emailable and first callable contacts.
     * Example: with no stores and no default, "locations" is [] and all four preferred fields are
     * "".
     */
    public String getLocationsJsonString() {
        JSONArray array = new JSONArray();

        Collection<TPStoreInformation> allStores = document.library().allStores().values();
        ArrayList<TPStoreSearchResult> storeSearchResults = new ArrayList<TPStoreSearchResult>();
        for (TPStoreInformation store:allStores) {
            storeSearchResults.add(new TPStoreSearchResult(store));
        }
        Collections.sort(storeSearchResults, (o1, o2) -> o1.name().toLowerCase().compareTo(o2.name().toLowerCase()));

        for (TPStoreSearchResult storeSearchResult : storeSearchResults) {
            JSONObject location = new JSONObject();
            try {
                location.put("id", storeSearchResult.storeId());
                location.put("name", storeSearchResult.name());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(location);
        }

        TPStoreSearchResult preferredLocationStoreSearchResult = null;
        TPStoreInformation preferredLocationStore = TPStoreInformation.getStoreInformationByID(document.library().defaultLocationId());
        if (preferredLocationStore != null) {
            preferredLocationStoreSearchResult = new TPStoreSearchResult(preferredLocationStore);
        }

        JSONObject preferredLocation = new JSONObject();

        try {
            preferredLocation.put("id", preferredLocationStoreSearchResult != null && preferredLocationStoreSearchResult.storeId() != null ? preferredLocationStoreSearchResult.storeId() : "");
            preferredLocation.put("email", preferredLocationStoreSearchResult != null && preferredLocationStoreSearchResult.storeInformation() != null && preferredLocationStoreSearchResult.storeInformation().emailableContacts() != null && preferredLocationStoreSearchResult.storeInformation().emailableContacts().size() > 0 ? preferredLocationStoreSearchResult.storeInformation().emailableContacts().get(0).contact() : "");
            preferredLocation.put("name", preferredLocationStoreSearchResult != null && preferredLocationStoreSearchResult.name() != null ? preferredLocationStoreSearchResult.name() : "");
            preferredLocation.put("phone", preferredLocationStoreSearchResult != null && preferredLocationStoreSearchResult.storeInformation() != null && preferredLocationStoreSearchResult.storeInformation().callableContacts() != null && preferredLocationStoreSearchResult.storeInformation().callableContacts().size() > 0 ? preferredLocationStoreSearchResult.storeInformation().callableContacts().get(0).contact() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject locationsData = new JSONObject();
        try {
            locationsData.put("locations", array);
            locationsData.put("preferredLocation", preferredLocation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return locationsData.toString();
    }

    /**
     * Decodes the image at a plain path or "file:" URI and re-encodes it as JPEG at quality 50
     * into a new temp file. The original is deleted only after the encode succeeds. Any failure
     * returns the input unchanged, so the caller still gets a usable URI for the original.
     */
    private String compressImageFile(String path) {
        try {
            Uri imageUri=Uri.parse(path);
            File sourceFile=new File(imageUri.getPath());
            try (InputStream imageStream=new FileInputStream(sourceFile)) {
                Bitmap selectedImage= BitmapFactory.decodeStream(imageStream);
                File file=createImageFile();
                try (OutputStream stream =  new FileOutputStream(file)) {
                    if (!selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream)) {
                        throw new Exception("Failed to save the image as a JPEG");
                    }
                    sourceFile.delete();
                }
                path="file:"+file.getAbsolutePath();
                return path;
            }
        } catch (Exception e) {
            return path;
        }
    }

    /**
     * A plain file sitting on the "shareable" name is removed so the directory can be created;
     * createTempFile adds a random part, so two photos taken in the same second get different
     * names.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = new File(activity.getCacheDir(), "shareable");
        if (storageDir.exists() && !storageDir.isDirectory()) {
            storageDir.delete();
        }
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    //calls from java
    private void fetchFormDataFromView(){
        // The dialog stays up until the page answers through receiveFormJsonString or a load error
        // hides it. Callers set formActionMode first because the answer reads it only when it
        // arrives.
        showDialogProgress();
        String javaScript="javascript:(function() {  var myJsString = jsonFormData(); window.JavaScriptInterface.receiveFormJsonString(myJsString);})()";
        mWebview.loadUrl(javaScript);
    }

    //FMSWebViewDelegates
    @Override
    public void onPageFinished(FMSDelegatingWebViewClient client, WebView webView, String url) {
        // escaped for use inside a single-quoted JS string literal
        String locationsJson = getLocationsJsonString().replace("\\", "\\\\").replace("'", "\\'");
        webView.loadUrl("javascript: setFormData('" + locationsJson + "');");
    }

    @Override
    public void onReceivedError(FMSDelegatingWebViewClient client, WebView view, int errorCode, String description, String failingUrl) {
        // A load error also dismisses the wait dialog so a failed fetch does not leave it showing.
        dialogProcessing.hide();
    }

    @Override
    public boolean shouldOverrideUrlLoading(FMSDelegatingWebViewClient client, WebView view,
                                            String url)
    {
        Log.v("inner link",""+url);
        if (url.startsWith("formaction://print")) {
            print();
        } else if (url.startsWith("formaction://preview")) {
            preview();
        } else if (url.startsWith("formaction://email")) {
            email();
        } else if (url.startsWith("formaction://submit")) {
            submit();
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            Uri externalUri = Uri.parse(url);
            String host = externalUri.getHost();
            if (host != null && host.matches("m(-qa)?\\.formsportal\\.example")) {
                List<String> pathSegments = externalUri.getPathSegments();
                if (pathSegments.size() >= 2 && pathSegments.get(1).equals("document")) {
                    return activity.openDocumentWithUrl(externalUri);
                }
            }
            activity.showWebBrowserWithArgs(externalUri);
        } else {
            return false;
        }
        return true;
    }

    //JS Interfaces
    @Override
    @JavascriptInterface
    public void receiveFormJsonString(String jsonString) {
        // Runs on the bridge thread. SUBMIT sends the JSON without writing a file; other actions
        // overwrite userformdata.json in the extracted directory and continue from there. Null or
        // empty data is only logged.
        hideDialogProgress();
        if (jsonString !=null && jsonString.length()>0) {
            if (formActionMode==SUBMIT) {
                TPProtocol.sendSubmitFormRequest(jsonString, this);
            }else {
                File updatedJsonfileFile = new File(pathToUnzipped + "/userformdata.json");
                FMSFile.saveStringToFile(updatedJsonfileFile, jsonString);
                performActionWithFormData(updatedJsonfileFile);
            }
        }else{
            Log.v("receiveFormJsonString"," problem with js function which form json data, value = null or empty");
        }
    }

    @Override
    public void submitFormCompletion(int response, String json) {
        // The server result goes to the page's submitFormResult on the UI thread. A null json is
        // concatenated as the quoted text 'null', not a JavaScript null.
        activity.runOnUiThread(()-> {
            // escaped for use inside a single-quoted JS string literal
            String escapedJson = json == null ? null : json.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            String javaScript = "javascript:(function() {  submitFormResult(" + response + ", '" + escapedJson + "');})()";
            mWebview.loadUrl(javaScript);
        });
    }

    @JavascriptInterface
    @Override
    public void close(){
        // After a 200 ms delay the back handling runs on the UI thread; without a navigation
        // controller nothing happens.
        final Handler handler = new Handler();
        handler.postDelayed(() -> activity.runOnUiThread(()->{
            FMSNavigationController navigationController = fragment.getNavigationController();
            if (navigationController != null) {
                navigationController.handleBackButton(true);
            }
        }), 200);
    }

   @JavascriptInterface
   @Override
    public void submit() {
        // Every action method sets the mode before the fetch; a second action requested before the
        // page answers replaces the first, since the mode is read only when the answer arrives.
        formActionMode=SUBMIT;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    @Override
    public void print() {
        formActionMode=PRINT;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    @Override
    public void ready() {
    }

    @JavascriptInterface
    @Override
    public void preview() {
        formActionMode=PREVIEW;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    @Override
    public void email() {
        formActionMode=EMAIL;
        fetchFormDataFromView();
    }

    @JavascriptInterface
    @Override
    public void setComplete() {
        document.setCompleted(true);
    }

    @JavascriptInterface
    @Override
    public void setIncomplete() {
        document.setCompleted(false);
    }

    @JavascriptInterface
    @Override
    public void markDocumentAsComplete(String payload) {
        try {
            // Example payload: {"is-complete":true,"complete-action":"x"}. The completion flag
            // always follows "is-complete", and the fragment is notified only when it is true,
            // with "" if "complete-action" is absent. Malformed JSON or a missing "is-complete" is
            // swallowed and leaves the document unchanged.
            JSONObject payloadJSON = new JSONObject(payload);
            boolean isCompleted = payloadJSON.getBoolean("is-complete");
            document.setCompleted(isCompleted);
            final String completeAction=payloadJSON.optString("complete-action");
            if (isCompleted) {
                fragment.handleDocumentCompletion(completeAction);
            }
        } catch (Exception e) {
        }
    }
}

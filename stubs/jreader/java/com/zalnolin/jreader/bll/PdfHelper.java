/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had).
 * It opens PDF files into a PDFRenderManager, downloads remote PDFs, prints and e-mails PDF files.
 */
package com.zalnolin.jreader.bll;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.jreader.controls.JRIssue;
import com.zalnolin.jreader.pdf.PDFRenderManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PDF helpers bound to one activity.
 */
public class PdfHelper {

    /**
     * Told on the main thread when the download of an issue has ended, whether it succeeded or
     * not: the caller checks for the file.
     */
    public interface OnIssueDownloadListener {
        void onIssueDownloaded(JRIssue issue);
    }

    private static final String kFileProviderClass = "androidx.core.content.FileProvider";
    /** Folder of the cache that the app's FileProvider serves ("shareable" in res/xml). */
    private static final String kShareableFolder = "shareable";

    private final Activity activity;

    public PdfHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the PDF at pdfPath. Returns null when the file cannot be read as a PDF with pages.
     */
    public PDFRenderManager getPdfCore(String pdfPath) {
        try {
            return new PDFRenderManager(pdfPath);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Downloads the issue's remote PDF to "cache dir/unique id.pdf" (the file appears only when
     * complete), then calls the listener on the main thread.
     */
    public void startDownloadShortly(final JRIssue issue, final OnIssueDownloadListener listener) {
        File destination = new File(issue.getCacheDir(), issue.getUniqueid() + ".pdf");
        FMSDownloadManager.download(issue.getRemoteUrl(), destination,
                FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityUserInteractive,
                () -> listener.onIssueDownloaded(issue),
                exception -> {
                    exception.printStackTrace();
                    listener.onIssueDownloaded(issue);
                });
    }

    /**
     * Hands the PDF file to Android printing; the system print dialog shows its pages.
     */
    public void startPrintSettings(final String pdfPath) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (printManager == null) {
            return;
        }
        final String jobName = new File(pdfPath).getName();
        printManager.print(jobName, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }
                int pageCount = PrintDocumentInfo.PAGE_COUNT_UNKNOWN;
                PDFRenderManager core = getPdfCore(pdfPath);
                if (core != null) {
                    pageCount = core.countPages();
                    core.onDestroy();
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(pageCount)
                        .build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try (InputStream in = new FileInputStream(pdfPath);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    byte[] buffer = new byte[16 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            return;
                        }
                        out.write(buffer, 0, count);
                    }
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        }, null);
    }

    /**
     * This helper starts no activity for a result, so results handed on here need no handling.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Opens the mail chooser with the subject, the body, the file attached (when it exists) and
     * the receiver (when not empty). The file is copied into the cache folder that the app's
     * FileProvider serves. Failures are only logged.
     */
    public static void sendFeedBack(Context context, String subject, String body,
                                    String attachmentPath, String receiver) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            File source = attachmentPath != null ? new File(attachmentPath) : null;
            if (source != null && source.isFile()) {
                File shared = new File(new File(FMSFile.pathForCaches(), kShareableFolder), source.getName());
                FMSFile.copyFile(source, shared);
                Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority(context), shared);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if (receiver != null && receiver.length() > 0) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
            }
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            Intent chooser = Intent.createChooser(emailIntent, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Authority of the FileProvider that the app's manifest declares.
     */
    private static String fileProviderAuthority(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                if (kFileProviderClass.equals(provider.name)) {
                    return provider.authority;
                }
            }
        }
        throw new PackageManager.NameNotFoundException("No FileProvider in the manifest");
    }
}

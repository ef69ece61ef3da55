/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): the
 * app's documents and caches folders and plain file work (text, copy, delete, unzip).
 */
package com.zalnolin.fmslib;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static file helpers. Text is read and written as UTF-8. Except copyFile, none throws: failures
 * are logged.
 */
public final class FMSFile {

    /** Name of the documents folder inside the app's files folder. */
    private static final String kDocumentsFolder = "Documents";

    private FMSFile() {
    }

    /**
     * The app's documents folder (files/Documents), created when missing.
     */
    public static File fileForDocuments() {
        File documents = new File(FMSApplication.getInstance().getFilesDir(), kDocumentsFolder);
        documents.mkdirs();
        return documents;
    }

    /**
     * Path of {@link #fileForDocuments()}.
     */
    public static String pathForDocuments() {
        return fileForDocuments().getAbsolutePath();
    }

    /**
     * Path of the app's cache folder, with no trailing "/".
     */
    public static String pathForCaches() {
        File caches = FMSApplication.getInstance().getCacheDir();
        caches.mkdirs();
        return caches.getAbsolutePath();
    }

    /**
     * Copies src to dst, replacing dst and creating its folder. Copying a file onto itself leaves
     * it as it is.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
            return;
        }
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFiles(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(FMSApplication.APP_LOG_TAG, "Could not delete " + file);
        }
    }

    /**
     * Writes the text to the file, replacing its content and creating its folder.
     */
    public static void saveStringToFile(File file, String string) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(string.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(FMSApplication.APP_LOG_TAG, "Could not write " + file, e);
        }
    }

    /**
     * The whole file as text, or "" when it cannot be read (e.g. it does not exist).
     */
    public static String stringFromFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(FMSApplication.APP_LOG_TAG, "Could not read " + file + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Unzips the zip file (a file:// URI) into the folder (a file:// URI), keeping the entries'
     * relative paths. Entries whose path would leave the folder are skipped.
     */
    public static void extractFilesFromZippedAsset(Uri zipFile, Uri destinationFolder) {
        File folder = new File(destinationFolder.getPath());
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile.getPath()))) {
            String folderPath = folder.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (!target.getCanonicalPath().startsWith(folderPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(zip, out);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.w(FMSApplication.APP_LOG_TAG, "Could not unzip " + zipFile, e);
        }
    }

    /**
     * The usual file extension (without ".") for the MIME type, or null when none is known.
     */
    public static String fileExtensionForMIMEType(String mimeType) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Copies the stream to its end into out (closing neither).
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}

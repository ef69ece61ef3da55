/*
 * Stand-in for the PDF renderer library's class of the same name (its own source cannot be had):
 * the description of a remote PDF.
 */
package com.zalnolin.jreader.controls;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A remote PDF: its URL and the folder it is cached in (its title is not kept). The unique id
 * (which names the cached file) is the lowercase hex MD5 of the URL, so the same URL always maps
 * to the same file.
 */
public class JRIssue {

    private final String remoteUrl;
    private final String cacheDir;
    private final String uniqueId;

    public JRIssue(String remoteUrl, String cacheDir, String title) {
        this.remoteUrl = remoteUrl;
        this.cacheDir = cacheDir;
        this.uniqueId = md5(remoteUrl);
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public String getUniqueid() {
        return uniqueId;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had):
 * downloads files over HTTP in priority order.
 */
package com.zalnolin.fmslib;

import android.os.Handler;
import android.os.Looper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Downloads a URL to a file. Requests wait in a queue ordered by priority (then by arrival) and
 * at most {@link #kConcurrentDownloads} run at once. The body is written to "destination.part"
 * and renamed when complete, so the destination exists only when fully downloaded. A request
 * for a destination that is already queued or downloading joins that download. The completion
 * Runnable, or the FMSRunnableExceptionHandler on failure, runs on the main thread.
 */
public class FMSDownloadManager {

    /**
     * Download priorities, lowest first.
     */
    public enum FMSDownloadPriority {
        /** Background work, e.g. thumbnails. */
        FMSDownloadPriorityDefault,
        /** Started by the user, the result is awaited soon. */
        FMSDownloadPriorityUserInitiated,
        /** The user is waiting on screen for it. */
        FMSDownloadPriorityUserInteractive
    }

    private static final int kConcurrentDownloads = 3;

    private static final OkHttpClient client = new OkHttpClient();
    private static final Object lock = new Object();
    private static final PriorityQueue<Download> queue = new PriorityQueue<>();
    /** Queued and running downloads by destination path. */
    private static final Map<String, Download> downloads = new HashMap<>();
    private static int runningWorkers;
    private static long nextSequence;

    private FMSDownloadManager() {
    }

    /**
     * Downloads url into destination (creating its folder), then runs onDone, or onError with the
     * exception (an IOException "HTTP code message" for a non-2xx answer). Both may be null and run
     * on the main thread.
     */
    public static void download(String url, File destination, FMSDownloadPriority priority,
                                Runnable onDone, FMSRunnableExceptionHandler onError) {
        synchronized (lock) {
            String key = destination.getAbsolutePath();
            Download download = downloads.get(key);
            if (download == null) {
                download = new Download(url, destination, priority, nextSequence++);
                downloads.put(key, download);
                queue.add(download);
            } else if (download.queued && priority.compareTo(download.priority) > 0) {
                queue.remove(download);
                download.priority = priority;
                queue.add(download);
            }
            download.onDone.add(onDone);
            download.onError.add(onError);

            if (runningWorkers < kConcurrentDownloads) {
                runningWorkers++;
                new Thread(FMSDownloadManager::work, "FMSDownloadManager").start();
            }
        }
    }

    /** A worker: takes downloads from the queue until it is empty. */
    private static void work() {
        while (true) {
            Download download;
            synchronized (lock) {
                download = queue.poll();
                if (download == null) {
                    runningWorkers--;
                    return;
                }
                download.queued = false;
            }

            Exception failure = null;
            try {
                fetch(download.url, download.destination);
            } catch (Exception e) {
                failure = e;
            }

            List<Runnable> onDone;
            List<FMSRunnableExceptionHandler> onError;
            synchronized (lock) {
                downloads.remove(download.destination.getAbsolutePath());
                onDone = download.onDone;
                onError = download.onError;
            }
            deliver(failure, onDone, onError);
        }
    }

    private static void fetch(String url, File destination) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        Response response = client.newCall(request).execute();
        File part = new File(destination.getPath() + ".part");
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + response.message());
            }
            File parent = destination.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                FMSFile.copy(in, out);
            }
            if (destination.exists()) {
                destination.delete();
            }
            if (!part.renameTo(destination)) {
                throw new IOException("Could not move the download to " + destination);
            }
        } finally {
            response.body().close();
            part.delete();
        }
    }

    private static void deliver(final Exception failure, final List<Runnable> onDone,
                                final List<FMSRunnableExceptionHandler> onError) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure == null) {
                for (Runnable runnable : onDone) {
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            } else {
                for (FMSRunnableExceptionHandler handler : onError) {
                    if (handler != null) {
                        handler.run(failure);
                    }
                }
            }
        });
    }

    /** One queued or running download and the callbacks waiting for it. */
    private static class Download implements Comparable<Download> {
        final String url;
        final File destination;
        final long sequence;
        FMSDownloadPriority priority;
        boolean queued = true;
        final List<Runnable> onDone = new ArrayList<>();
        final List<FMSRunnableExceptionHandler> onError = new ArrayList<>();

        Download(String url, File destination, FMSDownloadPriority priority, long sequence) {
            this.url = url;
            this.destination = destination;
            this.priority = priority;
            this.sequence = sequence;
        }

        /** Higher priority first, then first come first served. */
        @Override
        public int compareTo(Download other) {
            int byPriority = other.priority.compareTo(priority);
            return byPriority != 0 ? byPriority : Long.compare(sequence, other.sequence);
        }
    }
}

/*
 * Stand-in for the maker's library interface of the same name (its own source cannot be had):
 * the error callback of a download.
 */
package com.zalnolin.fmslib;

/**
 * Receives the exception that ended a piece of work (e.g. a download of FMSDownloadManager).
 */
public interface FMSRunnableExceptionHandler {
    void run(Exception exception);
}

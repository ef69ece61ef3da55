/*
 * Declares the calls page script can make on the object registered as its JavaScript bridge: form
 * actions, completion state, closing, and the callback that carries form data.
 */
package com.zalnolin.touchpoint.controls.forms;

import android.webkit.JavascriptInterface;

public interface JsInterface {
    @JavascriptInterface
    public void ready();
    @JavascriptInterface
    public void close();
    @JavascriptInterface
    public void preview();
    @JavascriptInterface
    public void email();
    @JavascriptInterface
    public void receiveFormJsonString(String jsonString);
    @JavascriptInterface
    public void print();
    @JavascriptInterface
    public void submit();
    @JavascriptInterface
    public void setComplete();
    @JavascriptInterface
    public void setIncomplete();
    @JavascriptInterface
    public void markDocumentAsComplete(String payload);
}

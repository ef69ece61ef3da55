package com.zalnolin.touchpoint.controls;

import android.content.Context;

import com.zalnolin.touchpoint.model.DocumentFileHelper;

/**
 * The actions on one library's documents. DocumentFactory creates one per library, with the
 * context and the library's file helper; no action is asked of it, so it keeps neither.
 */
public class DocumentActionManager {

    public DocumentActionManager(Context context, DocumentFileHelper fileHelper) {
    }
}

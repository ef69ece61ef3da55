package com.zalnolin.touchpoint.controls;

import android.content.Context;

import com.zalnolin.touchpoint.model.DocumentFileHelper;

/**
 * Holds what the actions on one library's documents work with: the context and the library's
 * file helper. DocumentFactory creates one per library.
 */
public class DocumentActionManager {

    private final Context mContext;
    private final DocumentFileHelper mFileHelper;

    public DocumentActionManager(Context context, DocumentFileHelper fileHelper) {
        mContext = context;
        mFileHelper = fileHelper;
    }
}

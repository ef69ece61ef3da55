package com.zalnolin.touchpoint.model.documents;

/**
 * Any other file ("type": "file"), e.g. an office document; its content is the file, shown through an online viewer when its MIME type allows.
 */
public class TPFileDocument extends TPDocument {
}

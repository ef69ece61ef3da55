package com.zalnolin.touchpoint.model.documents;

/**
 * An embedded document ("type": "embedded"); its content is a ZIP package with document.json and the HTML it names.
 */
public class TPEmbeddedDocument extends TPDocument {
}

package com.zalnolin.touchpoint.model.documents;

/**
 * A PDF document ("type": "pdf"); its content is the PDF file.
 */
public class TPPDFDocument extends TPDocument {
}

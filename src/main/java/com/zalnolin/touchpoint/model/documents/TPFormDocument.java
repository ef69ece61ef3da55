package com.zalnolin.touchpoint.model.documents;

/**
 * A form document ("type": "form"); its content is a ZIP package with form.html, form.json and form.pdf.
 */
public class TPFormDocument extends TPDocument {
}

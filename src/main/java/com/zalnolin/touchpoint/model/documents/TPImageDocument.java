package com.zalnolin.touchpoint.model.documents;

/**
 * An image document ("type": "image"); its content is the image file. A gallery category shows its image documents together.
 */
public class TPImageDocument extends TPDocument {
}

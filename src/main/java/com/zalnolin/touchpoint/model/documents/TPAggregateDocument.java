package com.zalnolin.touchpoint.model.documents;

/**
 * An aggregate document ("type": "aggregate"); its content is the JSON data file of its articles.
 */
public class TPAggregateDocument extends TPDocument {
}

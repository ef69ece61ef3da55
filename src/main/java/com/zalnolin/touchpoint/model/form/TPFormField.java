package com.zalnolin.touchpoint.model.form;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field of a form's form.json: {"name", "type" (text|checkbox|signature, default text),
 * "page" (1-based, default 1), "rect" ([x, y, width, height] in PDF points from the page's
 * bottom-left corner), "font-size" (default 10), "label" (default: the name)}.
 */
public class TPFormField {

    public static final String kTypeText = "text";
    public static final String kTypeCheckbox = "checkbox";
    public static final String kTypeSignature = "signature";

    private final String name;
    private final String type;
    private final int page;
    private final float[] rect = new float[4];
    private final float fontSize;
    private final String label;

    /**
     * "name" and a four-number "rect" are required.
     */
    public TPFormField(JSONObject json) throws JSONException {
        name = json.getString("name");
        type = json.optString("type", kTypeText);
        page = json.optInt("page", 1);

        JSONArray array = json.getJSONArray("rect");
        for (int i = 0; i < rect.length; i++) {
            rect[i] = (float) array.getDouble(i);
        }

        fontSize = (float) json.optDouble("font-size", 10);
        label = json.optString("label", name);
    }

    public String getName() { return name; }

    public String getType() { return type; }

    public int getPage() { return page; }

    /** x, y, width, height. */
    public float[] getRect() { return rect; }

    public float getFontSize() { return fontSize; }

    public String getLabel() { return label; }
}

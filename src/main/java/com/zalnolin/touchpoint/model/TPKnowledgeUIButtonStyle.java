/*
 * Turns a button-style JSON object into fixed colors, sizes and a font style resource, filling in
 * defaults for any missing key; the no-argument constructor gives the default look. The radius and
 * an explicit border width are converted from dp to pixels. The label size and the default border
 * width of 1 are kept as given.
 */
package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSUtils;
import com.zalnolin.touchpoint.R;

import org.json.JSONObject;

public class TPKnowledgeUIButtonStyle {
    private final int backgroundColor;
    private final int borderWidth;
    private final int radius;
    private final int labelFontWeight;
    private final int labelColor;
    private final int labelFontSize;
    private final int borderColor;

    public TPKnowledgeUIButtonStyle(){
        this(new JSONObject());
    }

    /**
     * Any weight name not listed, including misspellings, falls back to the regular style.
     */
    private int fontWeightFromString(String value){
        switch (value){
            case "thin":
                return R.style.tp_font_thin;
            case "light":
                return R.style.tp_font_light;
            case "regular":
                return R.style.tp_font_regular;
            case "medium":
                return R.style.tp_font_medium;
            case "bold":
                return R.style.tp_font_bold;
            case "black":
                return R.style.tp_font_black;
            default:
                return R.style.tp_font_regular;
        }
    }

    public int getLabelFontWeight() {
        return labelFontWeight;
    }

    public TPKnowledgeUIButtonStyle(JSONObject json){
        FMSApplication context = FMSApplication.getInstance();
        // Colors are parsed from web-style hex strings; the defaults are white background, black
        // label and grey border.
        backgroundColor = FMSUtils.webColor(json.optString("background", "#ffffff"));
        radius = FMSDevice.dpToPx(context, json.optInt("radius", 6));

        JSONObject labelJson = json.optJSONObject("label");
        if (labelJson != null) {
            labelColor = FMSUtils.webColor(labelJson.optString("color", "#000000"));
            // The label size is stored as given, with no dp conversion here.
            labelFontSize = labelJson.optInt("size", 20);
            labelFontWeight = fontWeightFromString(labelJson.optString("weight", "regular"));
        } else {
            labelColor = FMSUtils.webColor("#000000");
            labelFontSize = 20;
            labelFontWeight = R.style.tp_font_regular;
        }

        JSONObject borderJson = json.optJSONObject("border");
        if (borderJson != null) {
            borderColor = FMSUtils.webColor(borderJson.optString("color", "#c3c3c3"));
            // -1 means no width was given, so a JSON width of -1 is treated as missing. An
            // explicit width of 2 becomes dpToPx(2), while the fallback stays 1 pixel.
            int width = borderJson.optInt("width", -1);
            if (width != -1){
                borderWidth = FMSDevice.dpToPx(context, width);
            } else {
                borderWidth = 1;
            }
        } else {
            borderColor = FMSUtils.webColor("#c3c3c3");
            borderWidth = 1;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Stored as whole pixels and widened to float when read.
     */
    public float getRadius() {
        return radius;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public int getLabelFontSize() {
        return labelFontSize;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }
}

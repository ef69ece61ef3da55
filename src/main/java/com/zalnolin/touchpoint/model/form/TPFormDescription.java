package com.zalnolin.touchpoint.model.form;

import com.zalnolin.fmslib.FMSFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The description of a form package (its form.json): the form's fields, each placed on a page of
 * form.pdf. See TPFormField for the keys of a field.
 */
public class TPFormDescription {

    private final List<TPFormField> fields = new ArrayList<TPFormField>();

    /**
     * Reads the file at formJsonPath. A missing or unreadable file, or a bad field, is printed and
     * leaves the fields read so far (possibly none).
     */
    public TPFormDescription(String formJsonPath) {
        try {
            JSONObject json = new JSONObject(FMSFile.stringFromFile(new File(formJsonPath)));
            JSONArray array = json.getJSONArray("fields");
            for (int i = 0; i < array.length(); i++) {
                fields.add(new TPFormField(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All fields, in file order.
     */
    public List<TPFormField> getFields() {
        return fields;
    }

    /**
     * The fields the user signs, in file order.
     */
    public List<TPFormField> getSignatureFields() {
        List<TPFormField> signatureFields = new ArrayList<TPFormField>();
        for (TPFormField field : fields) {
            if (TPFormField.kTypeSignature.equals(field.getType())) {
                signatureFields.add(field);
            }
        }
        return signatureFields;
    }
}

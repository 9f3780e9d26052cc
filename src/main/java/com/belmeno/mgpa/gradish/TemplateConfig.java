/*
 * Reads the integer "template" field into templateId. A null object sets 0 and succeeds; a missing
 * or non-integer field returns false and leaves templateId unchanged.
 */
package com.belmeno.mgpa.gradish;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateConfig {
    public int templateId;

    public boolean parseTemplate(JSONObject json) {
        try {
            if (json == null) {
                templateId = 0;
                return true;
            }
            templateId = json.getInt("template");
        } catch (JSONException e) {//解析字段异常
            e.printStackTrace();
            return false;
        }
        return true;
    }

}

/*
 * Pairs a media id with a JSON object that each instance creates empty.
 */
package com.dorridor.classes;

import org.json.JSONObject;

public class ClassUpload {
    public String mediaId = "";
    public JSONObject jObjFile = new JSONObject();
}

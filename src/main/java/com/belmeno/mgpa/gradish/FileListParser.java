/*
 * Turns a cloud-provided JSON array of file entries into fileMap, a map from each predownload
 * directory to the list of file names under it.
 */
package com.belmeno.mgpa.gradish;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileListParser {
    private static final String FILE_LIST_TAG  = SdkConstants.NAME + "_checkFileList";

    public HashMap fileMap;
    /**
     * 解析云控的文件列表
     */
    public boolean parseFileList(JSONArray fileArr) {
        try {
            if (fileArr != null && fileArr.length() > 0) {
                // Each non-empty call replaces fileMap; a null or empty array returns false and
                // keeps the old map, while an exception returns false with this new map partly
                // filled.
                fileMap = new HashMap<String, ArrayList>();
                for (int i = 0; i < fileArr.length(); i++) {
                    JSONObject itemJson = fileArr.getJSONObject(i);
                    // Entries lacking either key are skipped; names are appended in order, so two
                    // entries under "a" named "x" and "y" give "a" mapped to ["x", "y"].
                    if (itemJson.has("predownDir") && itemJson.has("fileName")) {
                        String predownDir = itemJson.optString("predownDir");
                        String fileName = itemJson.optString("fileName");
                        if (predownDir != null && fileName != null) {
                            if (fileMap.containsKey(predownDir)) {
                                ArrayList fileList = (ArrayList) fileMap.get(predownDir);
                                fileList.add(fileName);
                            } else {
                                ArrayList newFileList = new ArrayList<String>();
                                newFileList.add(fileName);
                                fileMap.put(predownDir, newFileList);
                            }
                        }
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}

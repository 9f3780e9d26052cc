package com.rallaria.pandora.srp.ext;

import com.rallaria.pandora.srp.util.VideoUtil;

import java.io.File;

/**
 * Optional extension looked up by reflection for header/tail merges: hands the header or tail clip
 * on to the native merge, which fits it to the source video. A missing or empty clip is reported
 * as null, so the merge goes on with the other side only.
 */
public class VideoUtilExt {
    public static void transCoder(String videoPath, String refVideoPath, VideoUtil.OnTransCodeListener listener,
                                  boolean isHeader) {
        if (videoPath == null || videoPath.isEmpty() || !new File(videoPath).isFile()) {
            listener.onTransResult(null);
        } else {
            listener.onTransResult(videoPath);
        }
    }
}

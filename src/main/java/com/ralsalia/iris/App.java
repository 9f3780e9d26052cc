package com.ralsalia.iris;

import android.content.pm.ResolveInfo;

/**
 * Device flags of the display-enhancement part and the list item of its app choosers. The
 * program's Application is com.brataza.cad.Application, which starts this part.
 */
public class App {
    // Qualcomm builds drive the Pixelworks Iris chip; MediaTek builds use MiraVision. Set by the
    // program's start from Build.HARDWARE (MediaTek boards are named mtXXXX).
    public static boolean isQualcom = true;
    public static boolean IS_OLED = false;
    public static boolean IS_BOSTON = false;
    public static boolean isDebug = false;

    public static class IrisResolveInfo {
        private boolean checked;
        private final ResolveInfo resolveInfo;

        public IrisResolveInfo(boolean checked, ResolveInfo resolveInfo) {
            this.checked = checked;
            this.resolveInfo = resolveInfo;
        }

        public ResolveInfo getPackageInfo() {
            return resolveInfo;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }
}

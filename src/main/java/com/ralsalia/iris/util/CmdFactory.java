package com.ralsalia.iris.util;

import com.ralsalia.iris.App;

/**
 * Hands out the command sender of this device's display chip: 0 is the Qualcomm/Iris one, 1 the
 * MediaTek/MiraVision one. Both are singletons, set up once by init(Context) at the program's start.
 */
public class CmdFactory {

    public static CmdInterface getCMDer() {
        return getCMDerForce(App.isQualcom ? 0 : 1);
    }

    public static CmdInterface getCMDerForce(int type) {
        return type == 0 ? IrisCmdUtil.getInstance() : MiravisionCmdUtil.getInstance();
    }
}

// Stand-in for the kuaiyou ad SDK's factory of ad managers (an ad SDK, not served here).
package com.kuaiyou.open;

public class AdManager {
    /** What every request answers: the stand-in serves no ads. */
    static final String NO_FILL = "no fill";

    public static BannerManager createBannerAd() {
        return new BannerManager();
    }

    public static InstlManager createInstlAd() {
        return new InstlManager();
    }

    public static VideoManager createVideoAd() {
        return new VideoManager();
    }
}

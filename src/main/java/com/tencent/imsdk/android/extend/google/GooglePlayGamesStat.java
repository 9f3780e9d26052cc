package com.tencent.imsdk.android.extend.google;

import android.app.Activity;

import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.InnerStatImpl;
import com.tencent.imsdk.android.tools.SeqIdGenerator;

import java.util.Properties;

/**
 * Statistics of one Google Play Games call: its type, outcome, error codes and player.
 */
public class GooglePlayGamesStat {

    public static class Builder {
        private final Properties mProps = new Properties();

        public Builder(Activity activity) {
            mProps.put("seq_id", SeqIdGenerator.getInstance().getCurrentSeqId());
            mProps.put("network", String.valueOf(DeviceUtils.getNetworkTypeName(activity)));
        }

        public Builder setEventType(String eventType) {
            mProps.put("event_type", eventType);
            return this;
        }

        public Builder setResult(boolean success) {
            mProps.put("result", success ? "1" : "0");
            return this;
        }

        public Builder setErrorCode(int errorCode, int thirdErrorCode) {
            mProps.put("error_code", String.valueOf(errorCode));
            mProps.put("third_error_code", String.valueOf(thirdErrorCode));
            return this;
        }

        public Builder setPlayerId(String playerId) {
            mProps.put("player_id", String.valueOf(playerId));
            return this;
        }

        /** 1 for a sign-in found at init, 0 for a manual sign-in. */
        public Builder setPlayGamesStatus(int status) {
            mProps.put("pgs_status", String.valueOf(status));
            return this;
        }

        public void report() {
            InnerStatImpl.report("pgs", (Properties) mProps.clone());
        }
    }
}

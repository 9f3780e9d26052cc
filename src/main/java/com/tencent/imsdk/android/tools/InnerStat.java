package com.tencent.imsdk.android.tools;

import android.content.Context;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;

import java.util.Properties;

/**
 * Event statistics of one SDK module: wraps a result listener so that each result is reported
 * with the module's versions before it reaches the caller.
 */
public class InnerStat {
    private final Builder mBuilder;

    private InnerStat(Builder builder) {
        mBuilder = builder;
    }

    public static class Builder {
        private final Context mContext;
        private final String mSdkVersion;
        private final String mChannelSdkVersion;
        private String mExtraProp = "";

        public Builder(Context context, String sdkVersion, String channelSdkVersion) {
            mContext = context;
            mSdkVersion = sdkVersion;
            mChannelSdkVersion = channelSdkVersion;
        }

        /** Extra data sent with every later event. */
        public Builder setExtraProp(String extraProp) {
            mExtraProp = extraProp;
            return this;
        }

        public InnerStat create() {
            return new InnerStat(this);
        }
    }

    public <R extends IMSDKResult> IMSDKResultListener<R> proxyListener4EventReport(
            String channel, IMSDKResultListener<R> listener, String method, String seqId) {
        return result -> {
            Properties props = new Properties();
            props.put("channel", channel);
            props.put("method", method);
            props.put("seq_id", seqId);
            props.put("ret_code", String.valueOf(result.imsdkRetCode));
            props.put("ret_msg", String.valueOf(result.imsdkRetMsg));
            props.put("third_code", String.valueOf(result.thirdRetCode));
            props.put("third_msg", String.valueOf(result.thirdRetMsg));
            props.put("extra_prop", mBuilder.mExtraProp);
            props.put("sdk_version", mBuilder.mSdkVersion);
            props.put("channel_sdk_version", mBuilder.mChannelSdkVersion);
            props.put("network", String.valueOf(DeviceUtils.getNetworkTypeName(mBuilder.mContext)));
            InnerStatImpl.report("event", props);
            if (listener != null) {
                listener.onResult(result);
            }
        };
    }
}

/*
 * Handles super-resolution and frame-interpolation requests and returns a JSON result holding
 * code, msg and, on success, body. executeRequest clears the matching queue first, so a stale
 * reply is not taken as this request's answer. Each request checks the feature flag and the
 * parameter, then picks a path by bridge type: an asynchronous path that waits up to 500 ms on the
 * queue, or a synchronous read. The queues are only read in this class, so other code must offer
 * replies into them for the asynchronous path to succeed.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.model.DataRecorder;
import com.belmeno.mgpa.toolkit.util.StringUtil;
import com.belmeno.mgpa.vendor.VendorBridgeManager;
import com.belmeno.mgpa.vendor.VendorBridgeType;
import com.belmeno.mgpa.vendor.VendorKey;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class VendorRequest {
    /**
     * Each queue holds reply bodies as JSON strings for one feature, and pollFirst takes the
     * oldest one.
     */
    public static LinkedBlockingDeque frameInterpolationQueue = new LinkedBlockingDeque();
    public static LinkedBlockingDeque superResolutionQueue = new LinkedBlockingDeque();

    public static String executeRequest(VendorKey vendorKey, String param) {
        JSONObject result = new JSONObject();
        try {
            // These defaults survive only if a helper throws, since each helper returns a fresh
            // result that replaces this one. A VendorKey other than the two handled also returns
            // "run exception!" with its own code.
            result.put("code", vendorKey.getKey());
            result.putOpt("msg", "run exception!");
            switch (vendorKey) {
                case SuperResolution:
                    superResolutionQueue.clear();
                    result = requestSuperResolution(param);
                    break;
                case FrameInterpolation:
                    frameInterpolationQueue.clear();
                    result = requestFrameInterpolation(param);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static JSONObject requestSuperResolution(String param) throws InterruptedException, JSONException {
        JSONObject result = new JSONObject();
        result.put("code", VendorKey.SuperResolution.getKey());
        if (!DataRecorder.FeatureStatus.superResolution) {
            result.put("msg", "cloud config is closed!");
            return result;
        } else if (StringUtil.isEmpty(param)) {
            result.put("msg", "param is is null");
            return result;
        } else {
            VendorBridgeType type = VendorBridgeManager.getAvailableVendorBridgeType();
            boolean hasGetAsyncData = false;
            // Socket bridges always take the async path, passing message 12, the parameter and 50L
            // to MessageDispatcher.
            if (type == VendorBridgeType.VIVO_SOCKET || type == VendorBridgeType.KOGSOCKET || type == VendorBridgeType.SOCKET) {
                hasGetAsyncData = true;
                MessageDispatcher.getInstance().sendMessage(12, param, 50L);
            }
            // Binder bridges go async only when the parameter contains "setSwitchState". The msg
            // set here is always overwritten by the async outcome below.
            if ((type == VendorBridgeType.VIVO_BINDER || type == VendorBridgeType.VIVO_KOG_BINDER) && param.contains("setSwitchState")) {
                hasGetAsyncData = true;
                VendorSync.sendGameData(VendorKey.SuperResolution.getKey(), StringUtil.quoteJsonString(param));
                result.put("msg", "get result success!");
            }
            if (hasGetAsyncData) {
                // Blocks the caller for up to 500 ms, and null means no reply arrived in time. A
                // reply that is not a JSON object makes the constructor throw, so executeRequest
                // returns its default result.
                String body = (String) superResolutionQueue.pollFirst(500L, TimeUnit.MILLISECONDS);
                if (body == null) {
                    result.put("msg", "get result async fail");
                    return result;
                }
                result.put("msg", "get result async success!");
                result.put("body", new JSONObject(body));
                return result;
            }
            // Reached for other bridge types and for binder types without setSwitchState. The raw
            // reply is nested under the key's string name inside body.
            String body2 = VendorSync.getSystemData(VendorKey.SuperResolution, param);
            JSONObject body_json = new JSONObject();
            if (body2 == null) {
                result.put("msg", "get result sync fail");
                return result;
            }
            result.put("msg", "get result sync success!");
            body_json.put(VendorKey.SuperResolution.getKeyStr(), body2);
            result.put("body", body_json);
            return result;
        }
    }

    /**
     * Follows the same steps as requestSuperResolution, but with message 11, the
     * frame-interpolation flag and queue, and no interim msg on the binder path.
     */
    public static JSONObject requestFrameInterpolation(String param) throws InterruptedException, JSONException {
        JSONObject result = new JSONObject();
        result.put("code", VendorKey.FrameInterpolation.getKey());
        if (!DataRecorder.FeatureStatus.frameInterpolation) {
            result.put("msg", "cloud config is closed!");
            return result;
        } else if (StringUtil.isEmpty(param)) {
            result.put("msg", "param is is null");
            return result;
        } else {
            VendorBridgeType type = VendorBridgeManager.getAvailableVendorBridgeType();
            boolean hasGetAsyncData = false;
            if (type == VendorBridgeType.VIVO_SOCKET || type == VendorBridgeType.KOGSOCKET || type == VendorBridgeType.SOCKET) {
                hasGetAsyncData = true;
                MessageDispatcher.getInstance().sendMessage(11, param, 50L);
            }
            if ((type == VendorBridgeType.VIVO_BINDER || type == VendorBridgeType.VIVO_KOG_BINDER) && param.contains("setSwitchState")) {
                hasGetAsyncData = true;
                VendorSync.sendGameData(VendorKey.FrameInterpolation.getKey(), StringUtil.quoteJsonString(param));
            }
            if (hasGetAsyncData) {
                // Only executeRequest clears this queue beforehand, so a direct call to this
                // method may receive an older reply.
                String body = (String) frameInterpolationQueue.pollFirst(500L, TimeUnit.MILLISECONDS);
                if (body == null) {
                    result.put("msg", "get result async fail");
                    return result;
                }
                result.put("msg", "get result async success!");
                result.put("body", new JSONObject(body));
                return result;
            }
            String body2 = VendorSync.getSystemData(VendorKey.FrameInterpolation, param);
            JSONObject body_json = new JSONObject();
            if (body2 == null) {
                result.put("msg", "get result sync fail");
                return result;
            }
            result.put("msg", "get result sync success!");
            body_json.put(VendorKey.FrameInterpolation.getKeyStr(), body2);
            result.put("body", body_json);
            return result;
        }
    }
}

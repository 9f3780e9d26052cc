/*
 * Supplies one shared listener for the IM SDK's advanced message events through getInstance; its
 * setters and new-message callback have empty bodies, so calls to them change no state.
 */
package im.listener;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMMessage;

public class AdvancedMsgListenerHolder extends V2TIMAdvancedMsgListener {

    // Holds the shared instance, created when first requested.
    private abstract static class InstanceHolder {
        static AdvancedMsgListenerHolder instance = new AdvancedMsgListenerHolder();
    }

    /**
     * Every call returns the same object held by InstanceHolder.
     */
    public static AdvancedMsgListenerHolder getInstance() {
        return InstanceHolder.instance;
    }

    public void setTag(String tag) {
    }

    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onRecvNewMessage(V2TIMMessage newMsg) {
    }
}

package com.belmeno.mgpa.input.listener

import com.belmeno.mgpa.input.EventMonitorType

/**
 * [WindowEventMonitor] 负责监听和分发来自 Window 回调的事件，例如按键事件。
 * 它继承自 [BaseEventMonitor]。
 * @property windowInterceptor 窗口回调拦截器实例。
 */
class WindowEventMonitor(val windowInterceptor: WindowCallbackInterceptor) : BaseEventMonitor() {

    /**
     * 获取此监视器的类型。
     * @return [EventMonitorType.WINDOW_CALLBACK]。
     */
    override fun getMonitorType(): EventMonitorType {
        return EventMonitorType.WINDOW_CALLBACK
    }

    /**
     * 当监视器注册时调用。
     * 启用窗口拦截器的按键事件拦截。
     */
    override fun onRegister() {
        // Registering the monitor turns on key interception in the shared interceptor. It does not
        // install or remove the window callback.
        windowInterceptor.setKeyEventInterceptionEnabled(true)
    }

    /**
     * 当监视器注销时调用。
     * 禁用窗口拦截器的按键事件拦截。
     */
    override fun onUnregister() {
        // Unregistering only stops key interception. The interceptor stays installed and keeps
        // forwarding all callbacks until cleanup is called.
        windowInterceptor.setKeyEventInterceptionEnabled(false)
    }
}

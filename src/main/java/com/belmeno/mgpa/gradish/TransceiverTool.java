/*
 * Bridges to a task library that may or may not be bundled, reaching it only through reflection.
 * The singleton's constructor finds the library's package by its config VERSION field, then
 * fetches its TransceiverManager instance and VmpCallback class. Only when both are found does the
 * shared static available flag become true. Every public method does nothing while that flag is
 * false, and each reflective call is wrapped so a failure is logged or dropped rather than thrown.
 */
package com.belmeno.mgpa.gradish;

import android.content.Context;
import android.text.TextUtils;

import com.belmeno.mgpa.reflectinterface.ITransceiverCallback;
import com.belmeno.mgpa.toolkit.util.LogUtil;
import com.belmeno.mgpa.toolkit.util.Reflect;

public class TransceiverTool {
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a reference
     * before construction has finished.
     */
    private static volatile TransceiverTool instance = null;
    /**
     * Set only by loadTransceiver; stays false when no package is found or either lookup returns
     * null or throws.
     */
    private static boolean available = false;
    private String taskPackage = null;
    private String taskVersion = null;
    private Object taskManager = null;
    private Class callbackClass = null;

    private TransceiverTool() {
        loadTransceiver();
    }

    /**
     * Any Throwable, such as a missing class or field, is caught and turned into null, so callers
     * only need a null check.
     */
    private String readConfigField(String cls, String field) {
        try {
            String v = Reflect.onClass(cls).field(field).get();
            if (v != null) {
                return v;
            }
        } catch (Throwable tx) { }
        return null;
    }

    /**
     * The com.belmeno.tgpatask package is tried first; com.enq.transceiver is used only when the
     * first has no VERSION field.
     */
    private String findTaskPackage() {
        // Besides returning the package, a successful probe stores the version string in
        // taskVersion for later logging.
        String version = readConfigField("com.belmeno.tgpatask.transceivertool.constant.ConfigConsts", "VERSION");
        if (version != null) {
            taskVersion = version;
            LogUtil.debug("find task version with pkg: com.belmeno.tgpatask");
            return "com.belmeno.tgpatask";
        } else {
            version = readConfigField("com.enq.transceiver.transceivertool.constant.ConfigConsts", "VERSION");
            if (version != null) {
                taskVersion = version;
                LogUtil.debug("find task version with pkg: com.enq.transceiver");
                return "com.enq.transceiver";
            } else {
                LogUtil.error("can not find any task version in this project!");
            }
        }
        return null;
    }

    public static TransceiverTool getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // building an instance.
        if (instance == null) {
            synchronized (TransceiverTool.class) {
                if (instance == null) {
                    instance = new TransceiverTool();
                }
            }
        }
        return instance;
    }

    public void startTransceiver() {
        if(available) {
            try {
                Reflect.on(taskManager).call("start");
            } catch (Exception e) {
                LogUtil.error("Transceiver start invoke exception!",e);
            }
        }
    }

    public void stopTransceiver() {
        if(available) {
            try {
                Reflect.on(taskManager).call("stop");
            } catch (Exception e) {
                LogUtil.error("Transceiver stop invoke exception!",e);
            }
        }
    }

    private void loadTransceiver() {
        taskPackage = findTaskPackage();
        if (taskPackage != null) {
            try {
                // Both names are built from the found package, so the manager and callback class
                // always come from the same library.
                Object manager = Reflect.onClass(taskPackage + ".TransceiverManager").call("getInstance").get();
                Class callbackClass = (Class)Reflect.onClass(taskPackage + ".VmpCallback").get();
                // If either lookup is null, no field is set and available stays false, leaving
                // every public method a no-op.
                if(manager != null && callbackClass != null) {
                    LogUtil.print("TransceiverTool: get task public class success! pkg: " + taskPackage + " , version: " + taskVersion);
                    this.taskManager = manager;
                    this.callbackClass = callbackClass;
                    available = true;
                }
            } catch (Exception e) {
                LogUtil.error("TransceiverTool: get task public class failed! pkg: " + taskPackage);
            }
        }
    }

    /**
     * Unlike the other calls, a failure here is dropped without a log.
     */
    public void applyTaskConfig(String config) {
        if(available) {
            try {
                Reflect.on(taskManager).call("setTaskConfig", config);
            } catch (Exception e) {

            }
        }
    }

    public void callLocalTaskApi(String config) {
        if (available) {
            try {
                Reflect.on(taskManager).call("localTaskApi",  config);
            } catch (Exception e) {
                LogUtil.error("Transceiver localTaskApi invoke exception!");
            }
        }
    }

    /**
     * initBase is tried first with all five arguments. Only if it throws are the narrower calls
     * tried: init when deviceId is non-empty and initByXid when xid is non-empty, so both can run.
     * For example, an empty deviceId with a set xid leads only to initByXid.
     */
    public void initWithConfig(String deviceId, String xid, String secretId, Context context, String config) {
        if (available) {
            try {
                Reflect.on(taskManager).call("initBase", deviceId, xid, secretId, context, config);
            } catch (Exception ex) {
                if (!TextUtils.isEmpty(deviceId)) {
                    try {
                        Reflect.on(taskManager).call("init", deviceId, secretId, context);
                    } catch (Exception e) {

                    }
                }

                if (!TextUtils.isEmpty(xid)) {
                    try {
                        Reflect.on(taskManager).call("initByXid", xid, secretId, context);
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    public void callLocalTaskTapd(String config) {
        if (available) {
            try {
                Reflect.on(taskManager).call("localTaskTapd", config);
            } catch (Exception e) {
                LogUtil.error("Transceiver localTaskTapd invoke exception!");
            }
        }
    }

    public void registerCallback(ITransceiverCallback callback) {
        if (available) {
            try {
                // The caller's callback is wrapped in a forwarding object and passed through
                // as(...) with the library's VmpCallback class, so the library is handed an object
                // of the type it expects. A ClassNotFoundException from Class.forName is caught
                // below.
                Object innerCallback = Reflect.on(new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String content) {
                        return callback.notifySystemInfo(content);
                    }
                }).as(Class.forName(taskPackage + ".VmpCallback"));
                Reflect.on(taskManager).call("registerCallback", innerCallback);
            } catch (Exception ex) {
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }

    /**
     * Same wrapping as registerCallback, but the callback goes with this one localTaskApi call
     * instead of being registered.
     */
    public void callLocalTaskApiWithCallback(String config, ITransceiverCallback callback) {
        if (available) {
            try {
                Object innerCallback = Reflect.on(new ITransceiverCallback() {
                    @Override
                    public int notifySystemInfo(String content) {
                        return callback.notifySystemInfo(content);
                    }
                }).as(Class.forName(taskPackage + ".VmpCallback"));
                Reflect.on(taskManager).call("localTaskApi", config, innerCallback);
            } catch (Exception ex) {
                LogUtil.error("Transceiver registerCallback invoke exception!");
            }
        }
    }
}

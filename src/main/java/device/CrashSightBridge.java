/*
 * Calls into an optional crash-report library by reflection, so this code runs whether or not that
 * library is on the classpath. One method reads the library's backend device id; the other pushes
 * trace, session and match ids into it. Reflection failures are logged and swallowed rather than
 * thrown.
 */
package device;

import com.tencent.hawk.bridge.HawkLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CrashSightBridge {
    /**
     * Returns "" when the class or method is absent or the call fails, logging each case at debug
     * level. The static method is invoked with a null receiver.
     */
    public static String fetchDeviceId() {
        try {
            Class<?> crashReportClass = Class.forName("com.uqm.crashsight.crashreport.CrashReport");
            Method method = crashReportClass.getMethod("getBackendDeviceId", new Class[0]);
            return (String) method.invoke(null, new Object[0]);
        } catch (ClassNotFoundException e) {
            String message = e.getMessage();
            HawkLogger.d("GetCSDeviceId: " + message);
        } catch (NoSuchMethodException e2) {
            String message = e2.getMessage();
            HawkLogger.d("GetCSDeviceId: " + message);
        } catch (IllegalAccessException e3) {
            String message = e3.getMessage();
            HawkLogger.d("GetCSDeviceId: " + message);
        } catch (InvocationTargetException e4) {
            String message = e4.getMessage();
            HawkLogger.d("GetCSDeviceId: " + message);
        }
        return "";
    }

    public static void setUuids(String traceUuid, String sessionUuid, String matchUuid) {
        try {
            Class<?> crashReportClass = Class.forName("com.uqm.crashsight.crashreport.CrashReport");
            Method setTraceUuid = crashReportClass.getMethod("setTraceUUID", String.class);
            Method setSessionUuid = crashReportClass.getMethod("setSessionUUID", String.class);
            Method setMatchUuid = crashReportClass.getMethod("setMatchUUID", String.class);
            // All three methods are resolved before any is invoked, so if one is missing, none of
            // the ids is set. If a later call fails, the ids set by earlier calls stay in place.
            setTraceUuid.invoke(null, traceUuid);
            setSessionUuid.invoke(null, sessionUuid);
            setMatchUuid.invoke(null, matchUuid);
        } catch (ClassNotFoundException e) {
            String message = e.getMessage();
            HawkLogger.i("set uuid error: " + message);
        } catch (NoSuchMethodException e2) {
            String message = e2.getMessage();
            HawkLogger.i("set uuid error: " + message);
        } catch (IllegalAccessException e3) {
            String message = e3.getMessage();
            HawkLogger.i("set uuid error: " + message);
        } catch (InvocationTargetException e4) {
            String message = e4.getMessage();
            HawkLogger.i("set uuid error: " + message);
        } catch (Exception e5) {
            String message = e5.getMessage();
            HawkLogger.i("set uuid error: " + message);
        }
    }
}

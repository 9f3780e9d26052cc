// Stand-in for the phone maker's framework addition ActivityManager.ActivityStatusObserver and
// ActivityManager.register/unregisterActivityStatusObserver, which AOSP and android-all lack. The
// system reports each resumed activity to the registered observers; on this host whoever plays
// the system calls dispatchResumedActivityChanged.
package tct.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface ActivityStatusObserver {
    List<ActivityStatusObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    void onResumedActivityChanged(String pkg, String cls, int uid);

    static void registerActivityStatusObserver(ActivityStatusObserver observer) {
        OBSERVERS.add(observer);
    }

    static void unregisterActivityStatusObserver(ActivityStatusObserver observer) {
        OBSERVERS.remove(observer);
    }

    static void dispatchResumedActivityChanged(String pkg, String cls, int uid) {
        for (ActivityStatusObserver observer : OBSERVERS) {
            observer.onResumedActivityChanged(pkg, cls, uid);
        }
    }
}

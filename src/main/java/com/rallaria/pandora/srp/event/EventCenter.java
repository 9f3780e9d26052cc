package com.rallaria.pandora.srp.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus: observers register for event codes of a source and are called on the UI
 * thread.
 */
public class EventCenter {
    private static final Handler sUIHandler = new Handler(Looper.getMainLooper());
    private static final List<Registration> sRegistrations = new CopyOnWriteArrayList<>();

    private static final class Registration {
        final Observer observer;
        final EventSource source;
        final int what;

        Registration(Observer observer, EventSource source, int what) {
            this.observer = observer;
            this.source = source;
            this.what = what;
        }
    }

    public static void addUIObserver(Observer observer, String source, int... whats) {
        EventSource eventSource = new EventSource(source);
        for (int what : whats) {
            if (find(observer, eventSource, what) == null) {
                sRegistrations.add(new Registration(observer, eventSource, what));
            }
        }
    }

    public static void removeObserver(Observer observer, EventSource source, int... whats) {
        for (int what : whats) {
            Registration registration = find(observer, source, what);
            if (registration != null) {
                sRegistrations.remove(registration);
            }
        }
    }

    public static void notify(EventSource source, int what, Event.EventRank rank, Object... params) {
        final Event event = new Event(source, what, rank, params);
        final List<Observer> targets = new ArrayList<>();
        for (Registration registration : sRegistrations) {
            if (registration.what == what && registration.source.equals(source)) {
                targets.add(registration.observer);
            }
        }
        for (final Observer observer : targets) {
            sUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onNotify(event);
                }
            });
        }
    }

    private static Registration find(Observer observer, EventSource source, int what) {
        for (Registration registration : sRegistrations) {
            if (registration.observer == observer && registration.what == what && registration.source.equals(source)) {
                return registration;
            }
        }
        return null;
    }
}

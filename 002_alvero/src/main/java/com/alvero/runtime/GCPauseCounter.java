/*
 * Records how long each garbage collection takes, as samples of a method-call counter named "GC
 * Pause", using the JVM's collector notifications. setupGCDurationCounter walks the garbage
 * collector MXBeans and loads the notification info class through the first emitting bean's class
 * loader. It then registers one shared counter as listener on every bean that emits notifications.
 * handleNotification keeps only GC notifications, converts their user data reflectively and passes
 * the collection duration with the info object to update. getDetail turns such an info object into
 * "name (cause)".
 */
package com.alvero.runtime;

import com.sun.management.GcInfo;
import com.alvero.probes.MethodCallCounter;
import com.alvero.probes.ReflectionUtil;
import com.alvero.util.Asserts;
import com.alvero.util.Util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

public final class GCPauseCounter extends MethodCallCounter implements NotificationListener {
    public static final String COUNTER_NAME = "GC Pause";
    static final String FAKE_CLASS_NAME = "_not_a_probe_class";
    private static Class ourGarbageCollectionNotificationInfoClass = null;

    public GCPauseCounter() {
        super(COUNTER_NAME);
    }

    /**
     * Builds the detail text by calling getGcName and getGcCause reflectively on an info object
     * like the one handleNotification passes to update; for example, name "Copy" and cause
     * "Allocation Failure" give "Copy (Allocation Failure)". A null name yields null, while a null
     * cause is still concatenated as "null".
     */
    public String getDetail(Object info) {
        if (info == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        } else {
            String gcName = ReflectionUtil.callMethod0String(info, "getGcName");
            if (gcName == null) {
                return null;
            } else {
                String gcCause = ReflectionUtil.callMethod0String(info, "getGcCause");
                return gcName + " (" + gcCause + ")";
            }
        }
    }

    public void handleNotification(Notification notification, Object handback) {
        // The listener is registered without a filter, so every notification type reaches this
        // method and non-GC types are dropped here.
        if (!"com.sun.management.gc.notification".equals(notification.getType())) {
            return;
        }

        // The info class is resolved in setupGCDurationCounter before any listener is registered,
        // so a null here means the handler was reached without that setup.
        if (ourGarbageCollectionNotificationInfoClass == null) {
            Asserts.fail();
        }

        // Calls the static from(CompositeData) factory reflectively, with no target instance, to
        // turn the notification's user data into an info object; if no object comes back, the
        // event is ignored.
        Object info = ReflectionUtil.callMethod1(ourGarbageCollectionNotificationInfoClass, null, "from:(Ljavax/management/openmbean/CompositeData;)Lcom/sun/management/GarbageCollectionNotificationInfo;", notification.getUserData(), null);
        if (info == null) {
            return;
        }

        Object gcInfo = ReflectionUtil.callMethod0(info, "getGcInfo:()Lcom/sun/management/GcInfo;");
        // The instanceof test also rejects a null result, so only a real GcInfo reaches the cast
        // below.
        if (!(gcInfo instanceof GcInfo)) {
            return;
        }

        // GcInfo.getDuration is in milliseconds; the info object is kept with the sample so
        // getDetail can label it later.
        this.update(((GcInfo)gcInfo).getDuration(), info);
    }

    public static GCPauseCounter setupGCDurationCounter() {
        GCPauseCounter counter = null;

        // Any Throwable during discovery, class loading or registration is logged with its stack
        // trace and turns the result into null.
        try {
            List beans = ManagementFactory.getGarbageCollectorMXBeans();
            Iterator iterator = beans.iterator();

            while(iterator.hasNext()) {
                GarbageCollectorMXBean bean = (GarbageCollectorMXBean)iterator.next();
                if (bean instanceof NotificationEmitter) {
                    // The class is loaded once, without running its initializer, from the class
                    // loader of the first bean that emits notifications.
                    if (ourGarbageCollectionNotificationInfoClass == null) {
                        ourGarbageCollectionNotificationInfoClass = Class.forName("com.sun.management.GarbageCollectionNotificationInfo", false, bean.getClass().getClassLoader());
                    }

                    NotificationEmitter emitter = (NotificationEmitter)bean;
                    // One counter instance is created lazily and shared across all collectors, so
                    // pauses from every collector go into the same counter.
                    if (counter == null) {
                        counter = new GCPauseCounter();
                    }

                    emitter.addNotificationListener(counter, null, null);
                    Callback.messageToLogFile("GCPauseCounter: installed to " + bean.getName());
                }
            }
        } catch (Throwable e) {
            Callback.messageToLogFile("GCPauseCounter: not available: " + Util.stackTraceToString(e));
            return null;
        }

        // Reached with null when no collector bean emits notifications; the caller then gets null,
        // as on failure.
        if (counter == null) {
            Callback.messageToLogFile("GCPauseCounter: not available");
        }

        return counter;
    }
}

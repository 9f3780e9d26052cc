/*
 * Finds the activity that is currently resumed by reading the platform's internal activity records
 * through reflection, and reports its class name. findResumedActivity walks the ActivityThread
 * record map and returns the first record whose paused flag is false. getCurrentClassName wraps
 * that lookup and stores the answer in the shared public currentClassName field.
 */
package device;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

public abstract class ActivityHelper {
    public static String currentClassName = "";

    /**
     * Any reflection failure, such as a renamed hidden field, is printed and gives null; a map
     * with no unpaused record also gives null.
     */
    private static Activity findResumedActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread", new Class[0]).invoke(null, new Object[0]);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            for (Object activityRecord : ((Map) activitiesField.get(activityThread)).values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getCurrentClassName() {
        Activity activity = findResumedActivity();
        // Reset before the check so that a failed lookup reports "NA" rather than the name from
        // the previous call.
        currentClassName = "NA";
        if (activity != null && activity.getComponentName() != null) {
            currentClassName = activity.getComponentName().getClassName();
        }
        return currentClassName;
    }
}

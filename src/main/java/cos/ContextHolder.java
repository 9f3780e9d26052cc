package cos;

import android.content.Context;

import java.util.Map;

/**
 * Keeps the first Context passed to init, for the SDK parts that have none of their own; later
 * calls with another Context are ignored.
 */
public class ContextHolder {
    private static ContextHolder instance = null;
    protected Context context = null;
    public Map extras = null;

    private ContextHolder(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized, so two threads calling first at the same moment could each create an
     * instance.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new ContextHolder(context);
        }

    }

    public static Context getContext() {
        return instance == null ? null : instance.context;
    }
}

/*
 * Tracks open activities on a static stack of ActivityHandler entries, so other code can ask which
 * activity class is on top and whether it has been stopped. onActivityCreated pushes a VISIABLE
 * entry. onActivityDestroyed removes the entry holding that exact instance, wherever it sits.
 * onActivityStoped marks the top entry IDLE, with a timestamp, when its class name matches. The
 * query methods compare package-qualified class names against the top entry only.
 */
package stuff.Utils;

import android.app.Activity;

import java.util.Stack;

public class ActivityStateHandler {

    public enum ActivityState {
        VISIABLE,
        IDLE
    }

    /**
     * Mutable record of one activity, its state, and the epoch-millisecond time it was last
     * stopped (0 until then).
     */
    public static class ActivityHandler {
        public ActivityState state;
        public Activity activity;
        public long idleTime;

        public ActivityState getState() {
            return state;
        }

        public void setState(ActivityState state) {
            this.state = state;
        }

        public Activity getActivity() {
            return activity;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public long getIdleTime() {
            return idleTime;
        }

        public void setIdleTime(long idleTime) {
            this.idleTime = idleTime;
        }
    }


    /**
     * Returns true for any input and changes no state.
     */
    public static boolean onActivityResume(Activity a, boolean appBackgroundState){
        return true;
    }

    /**
     * Shared process-wide; index 0 holds the oldest entry, and peek returns the newest.
     */
    public static Stack<ActivityHandler> activityStack = new Stack<>();

    /**
     * @param a activity that was just created
     */
    public static void onActivityCreated(Activity a) {

        ActivityHandler activityHandler = new ActivityHandler();
        activityHandler.setActivity(a);
        activityHandler.setState(ActivityState.VISIABLE);
        activityStack.push(activityHandler);
    }


    /**
     * @param a activity that was just destroyed
     */
    public static void onActivityDestroyed(Activity a) {

        // Matches by instance and removes the entry holding the destroyed activity, so the
        // right one goes when several activities of one class are open.
        if (!activityStack.isEmpty()) {
            for (int i = 0; i < activityStack.size(); i++) {
                if (activityStack.get(i).getActivity() == a) {
                    activityStack.remove(i);
                    break;
                }
            }


        }
    }

    public static void onActivityStoped(Activity a) {

        if (!activityStack.isEmpty()) {
            // Matches by class name, not instance, so a stop from another activity of the top
            // one's class still marks the top entry; stops of other classes are ignored.
            if (activityStack.peek().activity.getClass().getName().equals(a.getClass().getName())) {
                activityStack.peek().state = ActivityState.IDLE;
                activityStack.peek().idleTime = System.currentTimeMillis();
            }
        }
    }


    public static boolean isActivityOnTop(String activityName) {

        if (!activityStack.isEmpty()) {
            // Compares against getClass().getName(), so callers must pass the package-qualified
            // name.
            if (activityStack.peek().activity.getClass().getName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUserExitBackground(String activityName) {

        if (!activityStack.isEmpty()) {
            // True only after onActivityStoped has marked the matching top entry IDLE; an empty
            // stack gives false.
            if (activityStack.peek().activity.getClass().getName().equals(activityName) && activityStack.peek().state == ActivityState.IDLE){
                return true;
            }
        }

        return false;
    }


}

/*
 * Starts activities for a source activity, either from a ready Intent or from a class name
 * resolved under the source's package. Both activity paths call LifecycleHelper.ensureReady before
 * handing a LaunchTask to LifecycleHelper.startTask, and that order must be kept. A named class
 * that is not an Activity is instead instantiated, and its runIntent methods are invoked with the
 * source.
 */
package fast.iraqian;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Static launcher utility for starting activities.

public final class ActivityLauncher {

    public static void launchIntent(final Activity source, final Intent intent) {
        LifecycleHelper.ensureReady();
        LifecycleHelper.startTask(source, new LaunchTask(source, intent));
    }

    public static void launchByClassName(final Activity source, final String packageSuffix, final String activityLabel) {
        // The suffix is appended after a dot, so package "com.x" with suffix "ui.Main" gives
        // "com.x.ui.Main". activityLabel is not read.
        final String fullName = source.getPackageName() + "." + packageSuffix;
        try {
            final Class<?> cls = Class.forName(fullName);
            if (Activity.class.isAssignableFrom(cls)) {
                final Intent intent = new Intent(source, cls);
                // With CLEAR_TOP, if the activity already exists in the task, the activities above
                // it are finished instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LifecycleHelper.ensureReady();
                LifecycleHelper.startTask(source, new LaunchTask(source, intent));
            } else {
                // Non-activity classes are run through their "runIntent" method
                final Object instance = cls.newInstance();
                // Each declared method named runIntent is invoked with the source as its only
                // argument, and an exception thrown inside one is swallowed before the loop moves
                // on.
                for (final Method method : cls.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            method.invoke(instance, source);
                        } catch (final InvocationTargetException ignored) { }
                    }
                }
            }
        } catch (final ClassNotFoundException e) {
            // An unknown class is ignored; nothing is launched and no exception
            // escapes.
        } catch (final InstantiationException | IllegalAccessException ignored) { }
    }
}

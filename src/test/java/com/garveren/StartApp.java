/*
 * Follows the app's start-up from the launcher intent through every activity it starts in turn,
 * then reports the showing dialog's texts or the activity left in front.
 */
package com.garveren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app with Robolectric as the Android host: `mvn -q test -Dtest=StartApp`. Surefire's
 * plain run skips it. It does the host's part only: the device's shared storage, the launcher's
 * start of the manifest's launcher activity, the start of each activity the app asks for, and
 * the main looper. It prints the app's log and what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The app's log lines go to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Registers external storage so getObbDir has somewhere to resolve.
        ShadowEnvironment.addExternalDir("sdcard");

        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity front = null;
        // Each pass takes the next intent the app started, so the loop ends once a setup leaves no
        // start pending; an intent that nothing resolves is reported, and continue still fetches
        // the next one.
        for (Intent next = launch; next != null; next = shadowOf(app).getNextStartedActivity()) {
            ResolveInfo target = app.getPackageManager().resolveActivity(next, 0);
            if (target == null) {
                System.out.println("No activity on this device handles " + next);
                continue;
            }
            // Making the intent explicit hands the built activity the intent a device would
            // deliver.
            next.setClassName(target.activityInfo.packageName, target.activityInfo.name);
            front = Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), next)
                    .setup().get();
            // Runs work the activity queued on the main looper, which can include its next start,
            // before the loop looks for one.
            shadowOf(Looper.getMainLooper()).idle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== The open dialog ==");
            System.out.print(ImportActivityTest.texts(dialog.getWindow().getDecorView()));
        } else {
            System.out.println("== In front: " + front.getClass().getSimpleName()
                    + (front.isFinishing() ? " (finishing)" : "") + " ==");
        }
    }
}

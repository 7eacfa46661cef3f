/*
 * Launches EF2Activity under Robolectric with a temporary folder registered as the device's
 * external storage. It then checks the files left in the OBB folder's base subfolder, the fatal
 * panel, the window flags and orientation, and the engine arguments. Every test starts from an
 * empty base because TemporaryFolder is new for each test. resetLogGate clears LogGate's static
 * state after each test, so a launch never sees what an earlier one left. The file helpers come
 * from ImportActivityTest.
 */
package com.garveren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.garveren.ImportActivityTest.read;
import static com.garveren.ImportActivityTest.write;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** EF2Activity as ImportActivity starts it. None is destroyed: onDestroy ends the process. */
@RunWith(RobolectricTestRunner.class)
public class EF2ActivityTest {

    /**
     * The pack bundled in the app's assets under base/; bundledPak reads that copy to compare byte
     * for byte with what the activity unpacks.
     */
    private static final String PAK = "zpak-android.pk3";

    @Rule public TemporaryFolder device = new TemporaryFolder();

    private File base;

    @Before
    public void sharedStorage() {
        // Registering the folder as external storage lets getObbDir resolve beneath it;
        // ShadowEnvironment.reset undoes this, which is how the failure test removes OBB storage.
        ShadowEnvironment.addExternalDir(device.getRoot().getPath());
        base = new File(RuntimeEnvironment.getApplication().getObbDir(), "base");
    }

    @After
    public void resetLogGate() throws Exception {
        // Reflection reaches the private static sArmed and sets it to null; the debug-property
        // test also calls this between its own launches, so each launch sees the property as
        // overridden just before it.
        Field armed = LogGate.class.getDeclaredField("sArmed");
        armed.setAccessible(true);
        armed.set(null, null);
    }

    @Test
    public void bundledFilesAreUnpackedOncePerVersion() throws IOException {
        base.mkdirs();
        // A file the app does not bundle must survive the unpack untouched.
        write(new File(base, "keep.txt"), "mine");
        launch();
        assertArrayEquals(bundledPak(), Files.readAllBytes(new File(base, PAK).toPath()));
        // .assets_version records the versionCode the files were unpacked for, 1 in this test
        // build.
        assertEquals("1", read(new File(base, ".assets_version")));
        assertEquals("mine", read(new File(base, "keep.txt")));

        // With the recorded version already matching, a deleted pak is not restored, which shows
        // the second launch copies nothing.
        new File(base, PAK).delete();
        launch();
        assertFalse("same versionCode: nothing copied", new File(base, PAK).exists());

        // A different recorded version, 41, forces a fresh unpack that overwrites the old pak and
        // writes 1 back.
        write(new File(base, ".assets_version"), "41");
        write(new File(base, PAK), "old pak");
        launch();
        assertArrayEquals(bundledPak(), Files.readAllBytes(new File(base, PAK).toPath()));
        assertEquals("1", read(new File(base, ".assets_version")));
    }

    @Test
    public void aFailedUnpackGoesOnOnlyWithThePakInPlace() throws Exception {
        // A directory sitting on the pak's .tmp path makes the unpack fail; with an earlier pak
        // still in place the launch carries on with no dialog.
        new File(base, PAK + ".tmp/x").mkdirs();
        write(new File(base, PAK), "earlier pak");
        write(new File(base, "autoexec.cfg"), "stale");
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse("stale configs go on the failure path too", new File(base, "autoexec.cfg").exists());

        // Without the pak the same failure is fatal: the panel names the cause and the missing
        // file, and loadLibraries then throws the same message so the engine cannot start.
        new File(base, PAK).delete();
        EF2Activity failed = launch();
        String text = fatalPanelText();
        assertTrue(text.contains("Extracting bundled game files failed ("));
        assertTrue(text.contains(" and zpak-android.pk3 is missing from " + base + "."));
        try {
            failed.loadLibraries();
            fail("the libraries loaded after a failed setup");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Extracting bundled game files failed"));
        }

        // With external storage dropped, the panel reports the OBB directory instead.
        ShadowEnvironment.reset();
        launch();
        assertTrue(fatalPanelText().contains("Cannot access the app's OBB storage directory"));
    }

    @Test
    public void staleConfigsAreDeletedAndDirectoriesLeftAlone() throws IOException {
        // A directory named like a config is kept, and config.cfg, which holds the renderer
        // choice, survives; the other listed files go, including the two under global beside the
        // directory.
        new File(base, "global/default.cfg").mkdirs();
        for (String name : new String[] {"android_defaults.cfg", "autoexec.cfg", "ef2-launcher.cfg",
                "global/defaultcontrols.cfg", "global/defaultoptions.cfg", "config.cfg"}) {
            write(new File(base, name), "stale");
        }
        launch();
        assertArrayEquals(new String[] {"default.cfg"}, new File(base, "global").list());
        assertTrue(new File(base, "global/default.cfg").isDirectory());
        assertFalse(new File(base, "android_defaults.cfg").exists());
        assertFalse(new File(base, "autoexec.cfg").exists());
        assertFalse(new File(base, "ef2-launcher.cfg").exists());
        assertEquals("stale", read(new File(base, "config.cfg")));
    }

    @Test
    public void theGameRunsFullscreenInLandscape() {
        // Cleared first, so the assert after launch proves the launch set it.
        SDLActivity.mFullscreenModeActive = false;
        EF2Activity activity = launch();
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking with the same flags checks that all six are set, whatever other bits the decor
        // view carries.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(SDLActivity.mFullscreenModeActive);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // The engine's own request with portrait dimensions and a Portrait hint still leaves
        // sensor landscape in force.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.setOrientationBis(1080, 1920, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void theDebugPropertyBuildsTheEngineCommandLine() throws Exception {
        assertArrayEquals(new String[0], launch().getArguments());

        resetLogGate();
        // Only key=value pairs with both sides present pass, trimmed: r_mode=3 and " developer = 2
        // " become +set pairs; log.tag.x=1, junk, =1 and a= are dropped. With the property on,
        // qa_probe 1 and logfile 3 come first.
        ShadowSystemProperties.override("log.tag.ProvenanceEF2",
                "r_mode=3,log.tag.x=1,junk,=1,a=, developer = 2 ");
        assertArrayEquals(new String[] {"+set", "qa_probe", "1", "+set", "logfile", "3",
                "+set", "r_mode", "3", "+set", "developer", "2"}, launch().getArguments());

        resetLogGate();
        // FALSE turns the debug arguments off, the fixed qa_probe and logfile pairs included.
        ShadowSystemProperties.override("log.tag.ProvenanceEF2", "FALSE");
        assertArrayEquals(new String[0], launch().getArguments());
    }

    private static EF2Activity launch() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(EF2Activity.class).setup().get();
    }

    private static String fatalPanelText() {
        // The latest dialog must be the showing, non-cancelable panel; its text is every
        // TextView's text, each followed by a newline.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertFalse(shadowOf(panel).isCancelable());
        return ImportActivityTest.texts(panel.getWindow().getDecorView());
    }

    private static byte[] bundledPak() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("base/" + PAK)) {
            return in.readAllBytes();
        }
    }
}

/*
 * Drives ImportActivity under Robolectric. The activity shows a dialog listing the game files
 * still missing from the OBB base folder and keeps the renderer radio in step with config.cfg. It
 * opens the system document picker and copies the picked documents on a thread named
 * ef2-pak-import. Once every required file is present it starts EF2Activity and finishes. Picker,
 * a content provider over the downloads folder, plays the picker's side, and answer waits for the
 * copy thread and the main looper before the dialog is read. The static write, read and texts
 * helpers are shared with EF2ActivityTest and StartApp.
 */
package com.garveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {

    /**
     * The required packs, in the order the dialog lists them when missing; gamex86.dll is required
     * too and always listed after them.
     */
    private static final String[] PAKS = {
        "pak0.pk3", "pak10.pk3", "pak15.pk3", "pak16.pk3",
        "pak20.pk3", "pak30.pk3", "pak31.pk3", "pak32.pk3", "locpak1.pk3",
    };

    /**
     * device backs the external storage and so the OBB base folder; downloads is the folder the
     * fake picker serves documents from.
     */
    @Rule public TemporaryFolder device = new TemporaryFolder();
    @Rule public TemporaryFolder downloads = new TemporaryFolder();

    private File base;

    @Before
    public void sharedStorage() {
        ShadowEnvironment.addExternalDir(device.getRoot().getPath());
        base = new File(RuntimeEnvironment.getApplication().getObbDir(), "base");
    }

    @Test
    public void startShowsTheImportDialogUntilTheGameFilesAreInBase() throws IOException {
        ImportActivity empty = launch();
        String text = dialogText();
        // An empty base lists every required pak and the DLL, and no game start is requested.
        for (String name : PAKS) assertTrue(name, text.contains(name));
        assertTrue(text.contains("gamex86.dll"));
        assertNull(shadowOf(empty).getNextStartedActivity());

        base.mkdirs();
        for (String name : PAKS) write(new File(base, name), "pak " + name);
        // pak0 is emptied while everything else is valid, so exactly one file fails the check.
        write(new File(base, "pak0.pk3"), "");
        write(new File(base, "gamex86.dll"), dll(4096));
        assertFalse("an empty pak is missing", launch().isFinishing());

        write(new File(base, "pak0.pk3"), "pak");
        // 4095 bytes is one under the accepted 4096; next, 4096 bytes whose first two are XX
        // instead of MZ.
        write(new File(base, "gamex86.dll"), dll(4095));
        assertFalse("a DLL under 4 KB is missing", launch().isFinishing());
        write(new File(base, "gamex86.dll"), "XX" + dll(4096).substring(2));
        assertFalse("a DLL without MZ is missing", launch().isFinishing());

        write(new File(base, "gamex86.dll"), dll(4096));
        // With every file valid, the activity finishes and starts EF2Activity straight from the
        // launch.
        ImportActivity ready = launch();
        assertTrue(ready.isFinishing());
        assertEquals(EF2Activity.class.getName(),
                shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rendererRadioFollowsConfigCfgAndWritesItBack() throws IOException {
        launch();
        assertTrue("no config.cfg: vulkan", radio(R.id.import_renderer_vulkan).isChecked());
        // Choosing gles3 with no config.cfg creates the file with a single LF-terminated line.
        radio(R.id.import_renderer_gles3).performClick();
        assertEquals("seta cl_renderer \"gles3\"\n", read(new File(base, "config.cfg")));

        // An existing config without a trailing newline gets one before the appended line.
        write(new File(base, "config.cfg"), "seta r_mode 3");
        launch();
        radio(R.id.import_renderer_gles3).performClick();
        assertEquals("seta r_mode 3\nseta cl_renderer \"gles3\"\n", read(new File(base, "config.cfg")));

        // Every cl_renderer row, whatever its set/seta case or trailing comment, is rewritten in
        // place with the new value; CRLF endings and the final unterminated row are kept and other
        // rows untouched. The last such row, gles3, decides which radio starts checked.
        write(new File(base, "config.cfg"), "set cl_renderer opengl\r\nseta cl_renderer \"gles3\"\r\n"
                + "seta r_mode 3\r\nSETA cl_renderer gles3 // note\r\nbind x \"quit\"");
        launch();
        assertTrue("the last row wins", radio(R.id.import_renderer_gles3).isChecked());
        radio(R.id.import_renderer_vulkan).performClick();
        assertEquals("seta cl_renderer \"vulkan\"\r\nseta cl_renderer \"vulkan\"\r\n"
                + "seta r_mode 3\r\nseta cl_renderer \"vulkan\"\r\nbind x \"quit\"",
                read(new File(base, "config.cfg")));

        // opengl is none of the radio's values, so the vulkan default is checked.
        write(new File(base, "config.cfg"), "seta cl_renderer \"opengl\"\n");
        launch();
        assertTrue("an unknown value: vulkan", radio(R.id.import_renderer_vulkan).isChecked());
    }

    @Test
    public void aFailedRendererWriteRebuildsTheDialogWithTheError() throws IOException {
        launch();
        // A directory on the temp path makes the save fail; the rebuilt dialog shows the error and
        // keeps gles3 checked, and config.cfg is never created.
        new File(base, "config.cfg.tmp/x").mkdirs();
        radio(R.id.import_renderer_gles3).performClick();
        assertTrue(dialogText().startsWith("Could not save the renderer choice ("));
        assertTrue(radio(R.id.import_renderer_gles3).isChecked());
        assertFalse(new File(base, "config.cfg").exists());
    }

    @Test
    public void selectedGameFilesAreCopiedIntoBaseAndTheGameStarts() throws Exception {
        ImportActivity activity = launch();
        // Select asks for any openable documents, several at once, through ACTION_OPEN_DOCUMENT.
        dialogView(R.id.import_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // All required paks plus the DLL make one complete pick.
        String[] names = Arrays.copyOf(PAKS, PAKS.length + 1);
        names[PAKS.length] = "gamex86.dll";
        answer(activity, pick, picked(names));

        assertTrue(activity.isFinishing());
        assertEquals(EF2Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        for (String name : PAKS) assertEquals("pak " + name, read(new File(base, name)));
        assertEquals(dll(4096), read(new File(base, "gamex86.dll")));
        // The copy writes through a .tmp file, which must not be left behind.
        assertFalse(new File(base, "gamex86.dll.tmp").exists());
    }

    @Test
    public void importErrorsBringTheDialogBack() throws Exception {
        ImportActivity activity = launch();
        dialogView(R.id.import_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();

        // A single document returned as data rather than clip data is still copied; the dialog
        // then lists what is missing in PAKS order, the DLL last.
        answer(activity, pick, new Intent().setData(picked("pak0.pk3").getClipData().getItemAt(0).getUri()));
        assertEquals("pak pak0.pk3", read(new File(base, "pak0.pk3")));
        assertTrue(dialogText().startsWith("Still missing: pak10.pk3, pak15.pk3, pak16.pk3, pak20.pk3,"
                + " pak30.pk3, pak31.pk3, pak32.pk3, locpak1.pk3, gamex86.dll.\n"));

        // A cancel, and an OK whose intent carries neither data nor clip data, both give the
        // no-selection message.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(dialogText().startsWith("No files were selected.\n"));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertTrue(dialogText().startsWith("No files were selected.\n"));

        // absent.pk3 has no file, so opening it throws; pak10 before it was copied and pak15 after
        // it was not, so copying stops at the first failure and the activity stays open.
        answer(activity, pick, picked("pak10.pk3", "absent.pk3", "pak15.pk3"));
        assertTrue(dialogText().startsWith("Failed to copy absent.pk3: java.io.FileNotFoundException"));
        assertEquals("pak pak10.pk3", read(new File(base, "pak10.pk3")));
        assertFalse(new File(base, "absent.pk3").exists());
        assertFalse(new File(base, "pak15.pk3").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void optionalMapPaksAreListedApart() throws IOException {
        base.mkdirs();
        // pak50.pk3 alone makes the dialog list the rest of its optional group, indented under
        // OPTIONAL, without pak50 itself; with all five present the section goes away.
        write(new File(base, "pak50.pk3"), "pak");
        launch();
        String text = dialogText();
        assertTrue(text.contains("OPTIONAL"));
        assertTrue(text.contains("    locpak50.pk3, ctf_tartirus.pk3, ctf_vor2.pk3, dm_ctf_voy1.pk3,"
                + " hm_ctf_exigent.pk3\n"));
        assertFalse(text.contains(" pak50.pk3"));

        for (String name : new String[] {"locpak50.pk3", "ctf_tartirus.pk3", "ctf_vor2.pk3",
                "dm_ctf_voy1.pk3", "hm_ctf_exigent.pk3"}) {
            write(new File(base, name), "pak");
        }
        launch();
        assertFalse(dialogText().contains("OPTIONAL"));
    }

    @Test
    public void quitClosesTheImportScreen() {
        ImportActivity activity = launch();
        dialogView(R.id.import_quit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fatalPanelWithoutStorageOrPicker() {
        // With checkActivities on, starting an intent that no activity resolves fails, as on a
        // device without a document picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ImportActivity activity = launch();
        dialogView(R.id.import_select).performClick();
        assertTrue(dialogText().contains("No document picker available on this device"));
        assertFatalPanelQuits(activity);

        // With external storage removed, the launch itself shows the OBB-storage panel.
        ShadowEnvironment.reset();
        activity = launch();
        assertTrue(dialogText().contains("Cannot access the app's OBB storage directory"));
        assertFatalPanelQuits(activity);
    }

    private static void assertFatalPanelQuits(Activity activity) {
        // The panel must be showing and non-cancelable, and the activity is not finishing until
        // the panel's first button is clicked.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertFalse(shadowOf(panel).isCancelable());
        assertFalse(activity.isFinishing());
        find(panel.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(activity.isFinishing());
    }

    private static ImportActivity launch() {
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // Runs any work queued on the main looper during start before the test reads the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The picker's answer, then the copy thread's end and the work it posts. */
    private static void answer(Activity activity, ShadowActivity.IntentForResult pick, Intent data)
            throws InterruptedException {
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        // Right after the result, the progress dialog already reads Starting…, before the copy has
        // been waited for.
        assertEquals("Starting\u2026", ((TextView) dialogView(R.id.import_progress_message)).getText().toString());
        // The copy thread is found by name and joined; a thread that has already ended is not in
        // the map and needs no wait. Idling afterwards runs what it posted back to the main
        // looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ef2-pak-import")) t.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Documents in the picker's folder, as the picker hands them back. */
    private Intent picked(String... names) throws IOException {
        // Picker reads its folder from this static field each time a document is opened.
        Picker.dir = downloads.getRoot();
        Robolectric.setupContentProvider(Picker.class, Picker.AUTHORITY);
        ClipData clip = null;
        for (String name : names) {
            // Names starting with absent get a URI but no file, so opening them fails.
            if (!name.startsWith("absent")) {
                write(new File(Picker.dir, name), name.endsWith(".dll") ? dll(4096) : "pak " + name);
            }
            ClipData.Item item = new ClipData.Item(Uri.parse("content://" + Picker.AUTHORITY + "/" + name));
            if (clip == null) clip = new ClipData("picked", new String[] {"*/*"}, item);
            else clip.addItem(item);
        }
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    /** The picker's documents: a display name with a folder in front, and the file's bytes. */
    public static class Picker extends ContentProvider {
        static final String AUTHORITY = "picker";
        static File dir;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            // The display name carries a Download/ folder, yet the tests find each copy in base
            // under the bare file name.
            cursor.addRow(new Object[] {"Download/" + uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // ParcelFileDescriptor.open throws FileNotFoundException for a file that does not
            // exist, which gives the absent case its error.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Fixed defaults; the tests only query names and open files.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findViewById gives null when the id is not in this dialog, which dialogText uses to tell
        // the fatal panel from the import dialog.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private static RadioButton radio(int id) {
        return (RadioButton) dialogView(id);
    }

    /** The open dialog's first text: the import body, or the fatal panel's message. */
    private static String dialogText() {
        View body = dialogView(R.id.import_body);
        if (body != null) return ((TextView) body).getText().toString();
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static String texts(View view) {
        // Depth first, each TextView's text followed by a newline; Buttons are TextViews, so their
        // labels appear too, and other views add nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is tried first, then its children depth first; null when nothing
        // matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String dll(int size) {
        // M, Z, then x up to size chars; written as ISO-8859-1 that is exactly size bytes, so
        // dll(4096) is a 4096-byte file starting with MZ.
        char[] bytes = new char[size];
        Arrays.fill(bytes, 'x');
        bytes[0] = 'M';
        bytes[1] = 'Z';
        return new String(bytes);
    }

    static void write(File file, String text) throws IOException {
        // ISO-8859-1 maps each char up to 255 to one byte and back, so write and read round-trip
        // exactly and a file's length equals its string's length.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}

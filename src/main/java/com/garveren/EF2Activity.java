package com.garveren;

import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

/**
 * The GarveRen host Activity. On launch the APK's asset tree under <code>base/</code> is
 * copied into the app's OBB directory, where the engine reads its game files. Extraction is
 * gated by a marker file holding the versionCode, so an upgrade re-extracts.
 */
public class EF2Activity extends SDLActivity {

    private static final String TAG = "ProvenanceEF2";

    /** The game directory, inside the OBB directory and in the APK assets. */
    private static final String GAME_DIR = "base";

    /** Extraction marker in the game directory: the last extracted versionCode. */
    private static final String VERSION_MARKER = ".assets_version";

    /** Config files left in the game directory by earlier installs; deleted on every launch. */
    private static final String[] STALE_BASE_FILES = {
        "android_defaults.cfg",
        "autoexec.cfg",
        "ef2-launcher.cfg",
        "global/default.cfg",
        "global/defaultcontrols.cfg",
        "global/defaultoptions.cfg",
    };

    /**
     * A fatal setup failure. It is set before {@code super.onCreate}, shown in a dialog, and
     * thrown from {@link #loadLibraries()} so the native libraries are never loaded.
     */
    private String mFatalError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            File obbDir = getObbDir();
            if (obbDir == null) {
                mFatalError = "Cannot access the app's OBB storage directory (shared storage unavailable).";
            } else {
                // The result of mkdirs is ignored; a directory that cannot be created shows up
                // later as an extraction IOException.
                obbDir.mkdirs();
                File gameDir = new File(obbDir, GAME_DIR);
                try {
                    extractAssetsIfNeeded(gameDir);
                } catch (Exception e) {
                    Log.w(TAG, "asset extraction failed; checking for an existing install", e);
                    // Continue only if the required pak from an earlier extraction is still there.
                    String missing = missingBundledAsset(gameDir);
                    if (missing == null) {
                        Log.w(TAG, "continuing with the bundled assets already present in " + gameDir);
                    } else {
                        mFatalError = "Extracting bundled game files failed (" + e + ")"
                                + " and " + missing + " is missing from " + gameDir + ".";
                    }
                }
                // Runs after extraction, on the failure path too.
                migrateStaleConfigs(gameDir);
            }
        } catch (Exception e) {
            Log.e(TAG, "OBB setup failed", e);
            mFatalError = "Preparing the game data directory failed: " + e;
        }

        // Setup has to finish before this call, because loadLibraries() checks mFatalError and
        // must see its final value.
        super.onCreate(savedInstanceState);
        applyImmersiveMode();

        if (mFatalError != null) {
            UiPanel.error(this, "GarveRen error", mFatalError + "\n\nThe game cannot start.");
        }
    }

    /**
     * Hide the status and navigation bars (sticky immersive, fullscreen) and mark SDL's
     * fullscreen mode as active.
     */
    private void applyImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Window flags are applied on top of the system UI flags so SDL's own fullscreen handling
        // agrees with them.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        SDLActivity.mFullscreenModeActive = true;
    }

    /** Always request sensor landscape, whatever orientation SDL asks for. */
    @Override
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // w, h, resizable and hint are ignored.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * With logging off, the stock arguments. With logging on, set the probe and logfile cvars
     * and pass each name=value pair from {@link LogGate#value()} as a {@code +set}; names
     * starting with {@code log.tag} are skipped.
     */
    @Override
    protected String[] getArguments() {
        if (!LogGate.on()) {
            return super.getArguments();
        }
        // Each cvar becomes three arguments: "+set", its name and its value.
        List<String> args = new ArrayList<>();
        args.add("+set"); args.add("qa_probe"); args.add("1");
        args.add("+set"); args.add("logfile"); args.add("3");
        // Comma-separated name=value pairs.
        String cvarPairs = LogGate.value();
        if (cvarPairs != null) {
            for (String token : cvarPairs.split(",")) {
                int eq = token.indexOf('=');
                // This skips tokens with no '=' (eq is -1), an empty name ("=1", eq is 0) and an
                // empty value ("a="). For example, "r_mode=3,log.tag=x,junk" yields only "+set
                // r_mode 3".
                if (eq <= 0 || eq == token.length() - 1) continue;
                String name = token.substring(0, eq).trim();
                String val = token.substring(eq + 1).trim();
                // log.tag entries are never forwarded to the engine.
                if (name.startsWith("log.tag")) {
                    continue;
                }
                args.add("+set"); args.add(name); args.add(val);
            }
        }
        return args.toArray(new String[0]);
    }

    /** If setup failed, throw instead of loading the native libraries. */
    @Override
    public void loadLibraries() {
        if (mFatalError != null) {
            throw new RuntimeException(mFatalError);
        }
        super.loadLibraries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Exit the process so the next launch starts cold.
        System.exit(0);
    }

    private int apkVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Without a version the marker is neither trusted nor written: -1 means extract every launch.
            Log.w(TAG, "could not read versionCode", e);
            return -1;
        }
    }

    private void extractAssetsIfNeeded(File gameDir) throws IOException {
        int version = apkVersionCode();
        File marker = new File(gameDir, VERSION_MARKER);
        // Only a positive versionCode is compared, so -1 never matches and extraction runs every
        // time. With versionCode 42, a marker reading "42" skips the copy; a marker reading "41"
        // left by the previous install copies again.
        if (version > 0 && marker.isFile() && String.valueOf(version).equals(readSmallFile(marker))) {
            if (LogGate.on()) Log.i(TAG, "assets already extracted for versionCode " + version);
            return;
        }
        // The copy overwrites files already in the game directory and deletes none. The marker is
        // written only after the whole tree has copied.
        copyAssetDir(getAssets(), GAME_DIR, gameDir);
        // A write failure is not fatal: the assets are extracted and the next launch re-extracts.
        if (version > 0) {
            try {
                writeSmallFile(marker, String.valueOf(version));
            } catch (IOException e) {
                Log.w(TAG, "could not write the extraction marker " + marker
                        + " (assets are extracted; the next launch will re-extract)", e);
            }
        }
    }

    /** Returns the name of the required pak if it is missing or empty in the game directory, else null. */
    private static String missingBundledAsset(File gameDir) {
        File zpak = new File(gameDir, "zpak-android.pk3");
        // A zero-length pak counts as missing, the same as an absent one.
        return (zpak.isFile() && zpak.length() != 0) ? null : "zpak-android.pk3";
    }

    /** The marker is a tiny "versionCode" text file: an empty or unreadable one reads as "". */
    private static String readSmallFile(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[64];
            // There is a single read of at most 64 bytes, which is enough for a decimal
            // versionCode. The trim lets a marker with a trailing newline still match.
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n, StandardCharsets.UTF_8).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void writeSmallFile(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Recursive asset copy: a path that lists children is a directory, anything else is
     * copied as a file.
     */
    private void copyAssetDir(AssetManager am, String assetPath, File destDir) throws IOException {
        String[] children = am.list(assetPath);
        // AssetManager.list returns no children for a file. An empty asset directory also lists
        // none, so it takes the file branch.
        if (children != null && children.length != 0) {
            destDir.mkdirs();
            for (String name : children) {
                // Asset paths always use '/' as the separator.
                copyAssetDir(am, assetPath + "/" + name, new File(destDir, name));
            }
        } else {
            copyAssetFile(am, assetPath, destDir);
        }
    }

    /**
     * Deletes the stale config files that are present. A failed delete is only logged, and
     * a directory at one of those paths is left alone.
     */
    private void migrateStaleConfigs(File gameDir) {
        for (String relative : STALE_BASE_FILES) {
            File stale = new File(gameDir, relative);
            if (!stale.exists()) continue;
            if (stale.isDirectory()) {
                Log.w(TAG, "stale config " + stale
                        + " is a directory; leaving it alone");
            } else if (stale.delete()) {
                if (LogGate.on()) Log.i(TAG, "migration: removed stale config " + stale);
            } else {
                Log.w(TAG, "migration: could not remove stale config " + stale);
            }
        }
    }

    private void copyAssetFile(AssetManager am, String assetName, File destFile) throws IOException {
        // Copy through a temp file and rename on success, so an interrupted copy never leaves
        // a partial file at the destination.
        File temp = new File(destFile.getParentFile(), destFile.getName() + ".tmp");
        boolean completed = false;
        try (InputStream in = am.open(assetName);
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buf = new byte[64 * 1024];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
            // This is set only after every byte has been written. On any exception the temp file
            // is deleted and the exception propagates.
            completed = true;
        } finally {
            if (!completed) {
                temp.delete();
            }
        }
        // Replace whatever is already at the destination.
        if (destFile.exists() && !destFile.delete()) {
            temp.delete();
            throw new IOException("could not replace " + destFile);
        }
        if (!temp.renameTo(destFile)) {
            temp.delete();
            throw new IOException("could not rename " + temp + " -> " + destFile);
        }
        if (LogGate.on()) Log.i(TAG, "extracted " + assetName + " -> " + destFile);
    }

}

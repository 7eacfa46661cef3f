/*
 * Stand-in for SDL's Android Java layer. The real class loads and runs the native game engine;
 * neither SDL nor the engine is part of this project. This plain stand-in carries only the
 * members that EF2Activity uses, loads no native library and runs no engine.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

public class SDLActivity extends Activity {

    private static final String TAG = "SDL";

    /** Whether the engine's window is in fullscreen mode. */
    public static boolean mFullscreenModeActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // loadLibraries has an empty body here, unlike SDL's, which loads the native libraries
            // and can throw when one fails to load.
            loadLibraries();
        } catch (Throwable t) {
            // The engine is not started when its libraries did not load.
            Log.e(TAG, "the native libraries were not loaded: " + t.getMessage());
            return;
        }
        Log.i(TAG, "engine command line: " + Arrays.toString(getArguments()));
        // The engine window's orientation request.
        setOrientationBis(0, 0, false, "");
    }

    /** Loads the native libraries: there are none here. */
    public void loadLibraries() {
    }

    /** The engine's command line: the stock one is empty. */
    protected String[] getArguments() {
        return new String[0];
    }

    /** The engine's orientation request. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
    }
}

/*
 * Builds and shows an error dialog in code: a scrollable dark panel with a title, a message and a
 * Quit button that dismisses the dialog and then finishes the calling activity. The dialog
 * window's own background is made transparent so only the panel color shows, and spacing is
 * converted from dp using the activity's display density.
 */
package com.garveren;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class UiPanel
{
    /** Panel surface: mostly opaque dark gray. */
    private static final int PANEL = 0xF01B1B22;
    /** Title and button text: white. */
    private static final int TITLE = 0xFFFFFFFF;
    /** Body text: light gray. */
    private static final int BODY = 0xFFD8D8DE;
    /** Button fill: dark gray. */
    private static final int BUTTON = 0xFF3A3F48;

    private UiPanel() {}

    /**
     * Returns the dialog already showing; because it is not cancelable, back or outside touches do
     * not close it and Quit is the only exit.
     */
    static Dialog error(final Activity a, final String title, final String msg)
    {
        // A ScrollView holds a single child, so the title, body and button all sit in one vertical
        // column, and long messages stay reachable.
        ScrollView root = new ScrollView(a);
        root.setBackgroundColor(PANEL);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(a, 18);
        col.setPadding(pad, pad, pad, pad);
        root.addView(col);

        TextView titleView = new TextView(a);
        titleView.setTextColor(TITLE);
        titleView.setTextSize(18);
        titleView.setText(title);
        col.addView(titleView);

        TextView body = new TextView(a);
        body.setTextColor(BODY);
        body.setTextSize(14);
        body.setText(msg);
        col.addView(body);

        Button quit = new Button(a);
        quit.setText("Quit");
        quit.setTextColor(TITLE);
        quit.setBackgroundColor(BUTTON);
        LinearLayout.LayoutParams quitLp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        quitLp.topMargin = dp(a, 14);
        quitLp.gravity = Gravity.END;
        col.addView(quit, quitLp);

        Dialog error = new Dialog(a);
        // The panel is dismissed before the activity finishes, so its window does not leak.
        quit.setOnClickListener(view -> { error.dismiss(); a.finish(); });
        error.requestWindowFeature(Window.FEATURE_NO_TITLE);
        error.setContentView(root);
        error.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        error.setCancelable(false);
        error.show();
        return error;
    }

    private static int dp(Activity a, int value)
    {
        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5, which rounds to 50
        // px.
        return Math.round(value * metrics.density);
    }
}

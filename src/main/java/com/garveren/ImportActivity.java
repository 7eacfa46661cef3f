package com.garveren;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImportActivity extends Activity
{
    /**
     * Renderer choice lives in this file under base/, beside the paks, and is rewritten through
     * config.cfg.tmp.
     */
    private static final String CONFIG_FILE = "config.cfg";

    // The renderer CVar and its two values; vulkan is the default.
    private static final String RENDERER_CVAR = "cl_renderer";
    private static final String RENDERER_VULKAN = "vulkan";
    private static final String RENDERER_GLES3 = "gles3";
    /**
     * Order matters: rendererIndex returns positions in this array, and the dialog treats index 1
     * as gles3 and everything else as vulkan.
     */
    private static final String[] RENDERER_VALUES =
            { RENDERER_VULKAN, RENDERER_GLES3 };
    private static final int REQUEST_PICK_PAKS = 42;

    private static final String TAG = "ProvenanceEF2";

    /** On-disk name of the game DLL; it must be present in base/ beside the paks. */
    private static final String REQUIRED_DLL = "gamex86.dll";
    /** On-disk names of the game .pk3s that must be present in base/. */
    private static final String[] REQUIRED_PAKS = {
            "pak0.pk3",   "pak10.pk3",  "pak15.pk3",  "pak16.pk3",
            "pak20.pk3",  "pak30.pk3",  "pak31.pk3",  "pak32.pk3",  "locpak1.pk3",
    };
    /** Optional map paks. NOT required -- the campaign does not need them -- so they are
     *  listed apart in the dialog and do not gate missingList()/allRequiredPresent(). */
    private static final String[] OPTIONAL_PAKS = {
            "pak50.pk3",    "locpak50.pk3",
            "ctf_tartirus.pk3", "ctf_vor2.pk3", "dm_ctf_voy1.pk3",
            "hm_ctf_exigent.pk3",
    };

    private File mBaseDir;   // <ObbDir>/base, where we copy files
    private Dialog mImportDialog;
    /** The renderer chosen in the import dialog -- written to the config.cfg row
     *  the instant the radio flips (chooseRenderer). */
    private String mRendererChoice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Null when shared storage is unavailable; nothing can be imported or launched then, so
        // only the fatal panel is shown.
        File obb = getObbDir();
        if (obb == null)
        {
            showFatal("Cannot access the app's OBB storage directory (shared storage unavailable). The game cannot run.");
            return;
        }
        mBaseDir = new File(obb, "base");
        // Result ignored; a failed mkdirs surfaces later as missing files or a failed copy.
        mBaseDir.mkdirs();

        // Already imported on an earlier run: skip the dialog entirely.
        if (allRequiredPresent())
        {
            launchGame();
            return;
        }
        showImportDialog(null);
    }

    // the paks + the DLL are present and each .pk3 is a non-empty file.
    private boolean allRequiredPresent()
    {
        // Same checks as missingList, so "Still missing" is empty exactly when this is true.
        return allPaksPresent() && dllPresent();
    }

    /** The required .pk3s are present (the DLL is checked separately). */
    private boolean allPaksPresent()
    {
        for (String p : REQUIRED_PAKS)
        {
            File f = new File(mBaseDir, p);
            // zero-byte is a partial copy -- do not let it count present
            if (!f.isFile() || f.length() == 0) return false;
        }
        return true;
    }

    /** gamex86.dll is present, at least 4 KB, and starts with the "MZ" header
     *  of a Windows executable. */
    private boolean dllPresent()
    {
        // 4 * 1024 = 4096 bytes; the size check runs before the file is opened.
        final long gameDllMinSize = 4 * 1024; // 4 KB sanity: real DLL, not empty/stub

        File d = new File(mBaseDir, REQUIRED_DLL);
        if (!d.isFile() || d.length() < gameDllMinSize) return false;
        InputStream in = null;
        try
        {
            in = new FileInputStream(d);
            // The size check guarantees at least two bytes, so neither read returns -1 here.
            int b0 = in.read(), b1 = in.read();
            return b0 == 'M' && b1 == 'Z';
        }
        catch (Exception e) { return false; }
        finally { try { if (in != null) in.close(); } catch (Exception ignore) {} }
    }

    /** Human list of what is missing, for the import dialog (paks first, then the
     *  DLL if it is absent or not valid). */
    private String missingList()
    {
        StringBuilder sb = new StringBuilder();
        // Uses the same non-empty rule as allPaksPresent; keep the two in step.
        for (String p : REQUIRED_PAKS)
        {
            File f = new File(mBaseDir, p);
            if (!f.isFile() || f.length() == 0)
            {
                if (sb.length() > 0) sb.append(", ");
                sb.append(p);
            }
        }
        if (!dllPresent())
        {
            if (sb.length() > 0) sb.append(", ");
            sb.append(REQUIRED_DLL);
        }
        return sb.toString();
    }

    /** Human list of the MISSING OPTIONAL map paks, for a non-blocking note in the
     *  import dialog. Empty when none are missing. */
    private String optionalMissingList()
    {
        StringBuilder sb = new StringBuilder();
        for (String p : OPTIONAL_PAKS)
        {
            File f = new File(mBaseDir, p);
            if (!f.isFile() || f.length() == 0)
            {
                if (sb.length() > 0) sb.append(", ");
                sb.append(p);
            }
        }
        return sb.toString();
    }

    /** Start the game activity and close this one. */
    private void launchGame()
    {
        startActivity(new Intent(this, EF2Activity.class));
        // Finished so Back from the game does not return to the import screen.
        finish();
    }

    /** The import dialog's window goes with the activity, whichever way it finishes. */
    @Override
    protected void onDestroy()
    {
        if (mImportDialog != null) mImportDialog.dismiss();
        super.onDestroy();
    }

    /** The cl_renderer CVar row "seta cl_renderer \"<value>\"". */
    private static String rendererRow(String value)
    {
        return "seta cl_renderer \"" + value + "\"";
    }

    /** Index into RENDERER_VALUES for a value, defaulting to vulkan. */
    private static int rendererIndex(String v)
    {
        for (int i = 0; i < RENDERER_VALUES.length; i++)
            if (RENDERER_VALUES[i].equalsIgnoreCase(v)) return i;
        // Unknown values and null both fall through to index 0, because equalsIgnoreCase(null) is
        // false.
        return 0; // vulkan
    }

    /** The cl_renderer value in the on-disk config.cfg row. Default vulkan when
     *  the file / row is absent or unreadable. */
    private String readRendererChoice()
    {
        File f = new File(mBaseDir, CONFIG_FILE);
        if (!f.isFile()) return RENDERER_VULKAN;
        String chosen = null;
        try
        {
            // ISO-8859-1 maps each byte to exactly one char, so arbitrary bytes survive the round
            // trip through String.
            String text = new String(readAll(f), StandardCharsets.ISO_8859_1);
            for (String line : configLines(text))
            {
                String v = rendererRowValue(line);
                if (v != null) chosen = v; // take the LAST occurrence, like a cfg exec
            }
        }
        catch (Exception e)
        {
            // A read failure is only logged; whatever was parsed before it is kept, otherwise
            // vulkan.
            Log.w(TAG, "could not read " + f, e);
        }
        return chosen != null ? chosen : RENDERER_VULKAN;
    }

    /** Set cl_renderer in the on-disk config.cfg: replace the cl_renderer row in
     *  place (or append it if missing). All other bytes are preserved: the line
     *  split keeps every \r\n / \n / trailing-newline exactly. Written to a temp
     *  file, synced, then renamed over the original. */
    private void writeRendererChoice(String value) throws IOException
    {
        File f = new File(mBaseDir, CONFIG_FILE);
        byte[] existing;
        if (f.isFile())
        {
            existing = readAll(f);
        }
        else
        {
            existing = new byte[0];
        }

        // Same byte-to-char mapping as readRendererChoice; the write below uses it too, so
        // untouched lines come back byte for byte.
        String text = new String(existing, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder(text.length() + 64);
        boolean replaced = false;
        // Every matching row is rewritten, not just the first, so all copies agree and the
        // last-wins read sees the new value.
        for (String line : configLines(text))
        {
            // keep the EOL, replace ONLY the cl_renderer row
            String eol = lineTerminator(line);
            // The whole line is replaced by the bare row, so anything else on it (a trailing ";"
            // command or "//" note) is not kept.
            if (rendererRowValue(line.substring(0, line.length() - eol.length())) != null)
            {
                out.append(rendererRow(value)).append(eol);
                replaced = true;
            }
            else
            {
                out.append(line); // a complete line, terminator included -- verbatim
            }
        }
        if (!replaced)
        {
            // No cl_renderer row anywhere: append the plain row.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            out.append(rendererRow(value)).append('\n');
        }

        // Written beside the target so renameTo stays within one directory.
        File tmp = new File(mBaseDir, CONFIG_FILE + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        try
        {
            fos.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
            fos.flush();
            // fsync the temp file so the data is on storage before the rename makes it visible.
            fos.getFD().sync();
        }
        finally
        {
            fos.close();
        }
        // On failure the old config.cfg is left as it was and the temp file is removed.
        if (!tmp.renameTo(f))
        {
            tmp.delete();
            throw new IOException("could not replace " + f);
        }
        if (LogGate.on()) Log.i(TAG, "renderer row -> " + value + " in " + f);
    }

    /** Split text into lines that keep their original terminator (CRLF stays CRLF,
     *  a missing final newline stays missing); rejoining them reproduces the input. */
    private static List<String> configLines(String text)
    {
        // Splits on '\n' only; a lone '\r' stays inside its line. "a\r\nb" gives ["a\r\n", "b"];
        // empty text gives no lines.
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
            {
                lines.add(text.substring(start, i + 1));
                start = i + 1;
            }
        }
        // Keeps a final unterminated line as its own element with no terminator.
        if (start < text.length()) lines.add(text.substring(start));
        return lines;
    }

    /** The line terminator a configLines() element ends with ("\r\n", "\n", or "" for a final unterminated line). */
    private static String lineTerminator(String line)
    {
        if (line.endsWith("\r\n")) return "\r\n";
        if (line.endsWith("\n")) return "\n";
        return "";
    }

    /** The value of a "set* cl_renderer <value>" line, or null if the line is not one. */
    private static String rendererRowValue(String line)
    {
        List<String> t = configTokens(line);
        // Fewer than three tokens (blank, comment-only or "set cl_renderer") is not a renderer
        // row.
        if (t.size() < 3) return null;
        if (!t.get(1).equalsIgnoreCase(RENDERER_CVAR)) return null;
        // Any command starting with "set" counts (set, seta, ...), compared case-insensitively;
        // for "seta cl_renderer \"gles3\"" this returns gles3.
        if (!t.get(0).toLowerCase(Locale.US).startsWith("set")) return null;
        return t.get(2);
    }

    /** The first three whitespace-/;-delimited tokens of a .cfg line; quoted
        tokens lose their quotes and a // comment ends the line. */
    private static List<String> configTokens(String line)
    {
        List<String> tok = new ArrayList<>();
        int i = 0, n = line.length();
        // Stops after three tokens; the rest of the line is never scanned.
        while (i < n && tok.size() < 3)
        {
            char c = line.charAt(i);
            // ';' separates like whitespace, so "seta;cl_renderer;gles3" also yields three tokens.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == ';') { i++; continue; }
            // "//" starts a comment only at the start of a token; inside an unquoted token such as
            // a//b it is kept.
            if (c == '/' && i + 1 < n && line.charAt(i + 1) == '/') break;  // // comment to EOL
            StringBuilder tokb = new StringBuilder();
            if (c == '"')
            {
                i++;
                while (i < n && line.charAt(i) != '"') tokb.append(line.charAt(i++));
                if (i < n) i++; // closing quote
            }
            else
            {
                while (i < n)
                {
                    char d = line.charAt(i);
                    // A quote ends an unquoted token and opens the next one.
                    if (d == ' ' || d == '\t' || d == '\r' || d == '\n' || d == ';' || d == '"') break;
                    tokb.append(d);
                    i++;
                }
            }
            tok.add(tokb.toString());
        }
        return tok;
    }

    /** Read a file fully to a byte array. */
    private static byte[] readAll(File f) throws IOException
    {
        FileInputStream in = new FileInputStream(f);
        try
        {
            // Only the starting buffer size; the loop reads to EOF whatever the length turns out
            // to be.
            ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.max(1L, f.length()));
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) != -1) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
        finally { in.close(); }
    }

    /** Radio-button handler: persist the renderer choice the instant the radio
     *  flips and record it in mRendererChoice. Runs on the UI thread. */
    private void chooseRenderer(String value)
    {
        // Set before the write, so if the write fails the rebuilt dialog still shows the chosen
        // radio even though the file was not changed.
        mRendererChoice = value;
        try
        {
            writeRendererChoice(value);
        }
        catch (Exception e)
        {
            Log.e(TAG, "could not write the renderer row", e);
            // Rebuilds the dialog with the error line at the top; the listener is attached after
            // preselection there, so this does not trigger another write.
            showImportDialog("Could not save the renderer choice (" + e + ").");
        }
    }

    private void showImportDialog(String errorLine)
    {
        // A copy can end after this activity was destroyed and recreated (e.g. on rotation); a
        // destroyed activity can no longer show a window.
        if (isDestroyed()) return;
        // Only one import dialog at a time; each call replaces the previous one.
        if (mImportDialog != null) { mImportDialog.dismiss(); mImportDialog = null; }

        // Load the renderer choice from the on-disk config.cfg row the first time
        // the dialog is built; the radio flips below write straight back to that row.
        if (mRendererChoice == null) mRendererChoice = readRendererChoice();

        View root = getLayoutInflater().inflate(R.layout.import_dialog, null);
        TextView body = root.findViewById(R.id.import_body);
        String miss = optionalMissingList();
        // The OPTIONAL map paks get a short non-blocking note.
        String note = miss.isEmpty() ? ""
                : "\nThe multiplayer map paks and patch paks below are OPTIONAL -- the campaign"
                        + " does not need them. Copy them too only if you want the multiplayer maps:\n\n"
                        + "    " + miss + "\n\n";
        String text =
                (errorLine != null ? errorLine + "\n\n" : "")
                        + "Star Trek: Elite Force II needs the game data from your retail copy of the game.\n\n"
                        + "Copy these ten files out of the retail \"base\" folder to somewhere this picker can reach"
                        + " (e.g. Downloads) -- together they are about 1 GB -- then tap \"Select game files\" and pick all of them.\n\n"
                        + "    pak0.pk3  pak10.pk3  pak15.pk3  pak16.pk3\n"
                        + "    pak20.pk3  pak30.pk3  pak31.pk3  pak32.pk3\n"
                        + "    locpak1.pk3  " + REQUIRED_DLL + note;
        body.setText(text);

        // Renderer radio; preselect from the on-disk row.
        RadioButton rbVulkan = root.findViewById(R.id.import_renderer_vulkan);
        RadioButton rbGles3 = root.findViewById(R.id.import_renderer_gles3);
        (rendererIndex(mRendererChoice) == 1 ? rbGles3 : rbVulkan).setChecked(true);
        RadioGroup rg = root.findViewById(R.id.import_renderer_group);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                chooseRenderer(checkedId == R.id.import_renderer_gles3
                        ? RENDERER_GLES3 : RENDERER_VULKAN);
            }
        });

        root.findViewById(R.id.import_select).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { openPicker(); }
        });
        root.findViewById(R.id.import_quit).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) { finish(); }
        });

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back cannot dismiss it; the only ways out are Select or Quit.
        dialog.setCancelable(false);
        mImportDialog = dialog;
        dialog.show();
    }

    /** Fatal error with a Quit button. */
    private void showFatal(String msg)
    {
        UiPanel.error(this, "Error", msg);
    }

    private void openPicker()
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Multiple selection -- the picker's read grant lets us COPY
        // each selected file into base/.
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try
        {
            startActivityForResult(i, REQUEST_PICK_PAKS);
        }
        catch (Exception e)
        {
            // No activity handles ACTION_OPEN_DOCUMENT; the fatal panel's Quit is the only way on.
            showFatal("No document picker available on this device: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel or no data brings the import dialog back with a note rather than leaving an empty
        // screen.
        if (requestCode != REQUEST_PICK_PAKS) return;
        if (resultCode != RESULT_OK || data == null)
        {
            showImportDialog("No files were selected.");
            return;
        }
        Uri[] uris;
        if (data.getClipData() != null)
        {
            uris = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < uris.length; i++)
                uris[i] = data.getClipData().getItemAt(i).getUri();
        }
        else
        {
            if (data.getData() == null) { showImportDialog("No files were selected."); return; }
            uris = new Uri[] { data.getData() };
        }
        copyPickedFiles(uris);
    }

    private void copyPickedFiles(final Uri[] uris)
    {
        // Modal progress dialog so the large copy does not look hung.
        View progView = getLayoutInflater().inflate(R.layout.import_progress, null);
        final TextView msgView = progView.findViewById(R.id.import_progress_message);
        msgView.setText("Starting\u2026");
        final Dialog progress = new Dialog(this);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(progView);
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progress.setCancelable(false);
        progress.show();

        // Every picked document is copied into base/ under its display name, whether or not it is
        // one of the listed files.
        final int total = uris.length;
        // The copy runs off the UI thread because it can be about 1 GB.
        new Thread(new Runnable()
        {
            public void run()
            {
                int n = 0;
                String errorLine = null;
                for (Uri u : uris)
                {
                    String name = displayName(u);
                    // Unnamed documents are skipped and not counted, so the shown count can end
                    // below total.
                    if (name == null) { Log.w(TAG, "skipping document with unknown name: " + u); continue; }
                    setProgressText(progress, msgView, "Copying " + name + " ("
                            + (++n) + "/" + total + ")\u2026\n"
                            + "The two largest are ~185 MB each; this can take a while.");
                    try
                    {
                        copyDocument(u, new File(mBaseDir, name), progress, msgView, name);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "failed to import " + name, e);
                        errorLine = "Failed to copy " + name + ": " + e;
                        // Stops at the first failure; files already copied stay in base/ and count
                        // on the next attempt.
                        break;
                    }
                }

                final String fErr = errorLine;
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // The dialog/activity may have been torn down --
                        // guard both before touching UI.
                        try { progress.dismiss(); } catch (Exception ignore) {}
                        // The activity was closed during the copy: touch no more UI.
                        if (isFinishing()) return;
                        if (fErr != null)
                        {
                            showImportDialog(fErr);
                            return;
                        }
                        // Re-checked from disk, so files from earlier imports count as well.
                        if (allRequiredPresent())
                        {
                            launchGame();
                        }
                        else
                        {
                            showImportDialog("Still missing: " + missingList() + ".");
                        }
                    }
                });
            }
        }, "ef2-pak-import").start();
    }

    /** Update the progress dialog's message on the UI thread and re-apply the
     *  dialog's WRAP_CONTENT layout so it resizes to the new text. */
    private void setProgressText(final Dialog d, final TextView tv, final String s)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // Updates that arrive after the dialog is dismissed are dropped.
                if (d.isShowing()) {
                    tv.setText(s);
                    // Without re-applying WRAP_CONTENT the dialog keeps its old size and can clip
                    // the longer text.
                    d.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }

    /** Resolve the picked document's basename via OpenableColumns.DISPLAY_NAME. */
    private String displayName(Uri u)
    {
        Cursor c = null;
        try
        {
            c = getContentResolver().query(u, null, null, null, null);
            if (c != null && c.moveToFirst())
            {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0)
                {
                    String n = c.getString(idx);
                    // getName keeps only the last path segment, so the copy lands directly in
                    // base/.
                    if (n != null) return new File(n).getName(); // strip any path noise
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "could not query display name for " + u, e);
        }
        finally
        {
            if (c != null) c.close();
        }
        return null;
    }

    /** Stream the Uri's bytes -> a temp file beside dst -> rename over dst.
     *  The temp file is deleted if the copy fails. */
    private void copyDocument(Uri src, File dst, final Dialog progress,
                              final TextView msgView, final String name) throws Exception
    {
        ContentResolver cr = getContentResolver();
        // Named "<name>.tmp" in base/, so a half-written copy never carries a required file name.
        File tmp = new File(dst.getParentFile(), dst.getName() + ".tmp");

        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try
        {
            in = cr.openInputStream(src);
            if (in == null) throw new IOException("could not open " + src);
            out = new FileOutputStream(tmp);

            byte[] buf = new byte[1024 * 1024]; // 1 MB chunks
            int r;
            long copied = 0;
            // Report roughly every 32 MB so the label advances without hammering
            // the UI thread.
            long nextTick = 32L * 1024 * 1024;
            while ((r = in.read(buf)) != -1)
            {
                out.write(buf, 0, r);
                copied += r;
                // Reports about every 32 MB: the first at 32 MB; after a report at 33 MB the next
                // comes at 65 MB.
                if (copied - nextTick >= 0)
                {
                    nextTick = copied + 32L * 1024 * 1024;
                    setProgressText(progress, msgView, "Copying " + name + "\u2026\n"
                            + (copied / (1024 * 1024)) + " MB written");
                }
            }
            out.flush();
            // Set only after every byte is written and flushed; otherwise finally removes the temp
            // file and the exception propagates.
            ok = true;
        }
        finally
        {
            if (in != null) try { in.close(); } catch (Exception ig) {}
            if (out != null) try { out.close(); } catch (Exception ig) {}
            if (!ok) tmp.delete();
        }

        // Swap the freshly written temp into place: delete any old file, then rename.
        if (dst.exists() && !dst.delete())
        {
            tmp.delete();
            throw new IOException("could not replace " + dst);
        }
        if (!tmp.renameTo(dst))
        {
            tmp.delete();
            throw new IOException("could not rename " + tmp + " -> " + dst);
        }
        if (LogGate.on()) Log.i(TAG, "imported " + dst + " (" + dst.length() + " bytes)");
    }
}

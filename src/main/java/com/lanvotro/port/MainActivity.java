/*
 * Prepares the process for the Unity player and hosts Android-side services that the native side
 * reaches through static native methods and static entry points. onCreate sets environment
 * variables (app folders, the APK path, the highest refresh rate, the unpacked pipeline-state
 * folder) before super.onCreate starts the player. After that it begins watching gamepads, calls
 * and lifecycle changes and forwards them to native code. The static `current` field lets the
 * static entry points (shareFile, manageSaves, requestRefresh) find the live activity and post
 * their work to its UI thread. The saves manager is a chain of dialogs guarded by `savesBusy`: a
 * folder picker, then background scanning or export, then slot choice, staging and a process
 * restart.
 */
package com.lanvotro.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import io.avm.r7.s;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/** The game's activity: prepares the environment for the game and hosts the saves manager. */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Log tag for every message here except those from shareFile, which log under "CotL".
     */
    private static final String TAG = "cotl-java";

    // Where the game's saves live on the computer - for the hint
    private static final String PC_SAVES =
        "%USERPROFILE%\\AppData\\LocalLow\\Massive Monster\\Cult Of The Lamb\\saves";

    /**
     * Native hooks into the GPU facade; each Java caller wraps them in try/catch, so a missing
     * native symbol is logged instead of crashing.
     */
    private static native void nativeGpuEvent(boolean on, String scene);
    private static native void nativeCall(boolean inCall);
    private static native void nativePads(String pads);
    native private static void nativeLifecycle(boolean paused);
    /**
     * Set in onCreate before super.onCreate, so static entry points called during startup already
     * find the activity. It is cleared in onDestroy only if it still points to this instance, so
     * an older activity's teardown cannot erase a newer one. Readers copy it into a local once and
     * do nothing when it is null.
     */
    private static volatile MainActivity current;
    
    /**
     * Every environment step sits in one try block, and any failure is only logged. The player
     * still starts, but every variable after the failing step stays unset.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // set before super.onCreate, so the game and the GPU facade see these from the start
        try {
            File files = getFilesDir();
            Os.setenv("COTL_FILES", files.getAbsolutePath(), true);
            File extFiles = getExternalFilesDir(null);
            // External storage can be unavailable, in which case COTL_EXTFILES is simply not set.
            if (extFiles != null) Os.setenv("COTL_EXTFILES", extFiles.getAbsolutePath(), true);
            // the path of our own .apk, for the native side
            Os.setenv("COTL_APK", getApplicationInfo().sourceDir, true);

            Os.setenv("MONO_REFLECTION_SERIALIZER", "yes", true);

            // a tester's build: the report's folder reaches the native side through the environment
            if (BuildConfig.COTL_TEST) displayReport = Report.start(this);

            // Publishes COTL_MAX_REFRESH before the player starts; see maxRefreshRate.
            maxRefreshRate();

            // the pipeline states bundled with the game
            pipelineStates(files);

            // left over from older builds
            File stale = new File(files, "UnityFramework");
            // A failed delete is only logged; startup goes on.
            if (stale.exists() && !stale.delete()) Log.w(TAG, "cannot delete " + stale);

            // Saves.apply returns a message to log, or null when it has nothing to report.
            String note = Saves.apply(this);
            if (note != null) Log.i(TAG, note);
        } catch (Throwable t) {
            Log.e(TAG, "cannot prepare the game", t);
        }
        // Assigned before super.onCreate so that calls made while the player initialises can
        // already reach this instance.
        current = this;
        super.onCreate(savedInstanceState);
        s.g(this);
        // Needs the activity to be created, because it registers with the input service and pushes
        // the first pad list.
        watchPads();
        // displayReport is non-null only in a tester's build where Report.start succeeded; all
        // display and GPU watching keys off it.
        if (displayReport != null) {
            DisplayWatch.start(this, displayReport);
            GpuWatch.start(this, displayReport);
        }
        if (BuildConfig.COTL_DIAG) frameDiag();
    }

    /** Passes a GPU event on to the facade. */
    static void gpuEvent(boolean begin, String scene) {
        nativeGpuEvent(begin, scene);
    }

    // cycles through the frame diagnosis modes, one a minute
    private static final String[] DIAG_MODES = {
        "1 из 3: как обычно",
        "2 из 3: кадр показывается только готовым",
        "3 из 3: видеочип делает всё строго по очереди",
    };
    /**
     * Starts at -1 so the first run, posted immediately, advances it to mode 0.
     */
    private int diagMode = -1;

    /**
     * Runs on the main looper and reposts itself every 60000 ms, so the mode goes 0, 1, 2, 0 and
     * so on, one step a minute. Each step tells native code the index and shows a long toast
     * naming it.
     */
    private void frameDiag() {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override public void run() {
                // The modulo wraps the index back to 0 after the last of the three modes.
                diagMode = (diagMode + 1) % DIAG_MODES.length;
                try { nativeFrameDiag(diagMode); }
                catch (Throwable t) { Log.w(TAG, "cannot set the frame diagnosis mode", t); }
                Log.i(TAG, "framediag: mode " + DIAG_MODES[diagMode]);
                Toast.makeText(MainActivity.this,
                        "Диагностика, режим " + DIAG_MODES[diagMode],
                        Toast.LENGTH_LONG).show();
                // Reposting the same Runnable keeps a single timer chain alive; nothing here stops
                // it.
                h.postDelayed(this, 60000);
            }
        });
    }
    private static native void nativeFrameDiag(int mode);

    // the gamepads are watched by the activity, so pads attached while the game runs are seen too
    private android.hardware.input.InputManager.InputDeviceListener padListener;

    /**
     * Every added, removed or changed input device triggers a full resend of the pad list, so the
     * native side always gets a complete snapshot rather than deltas. The initial sendPads covers
     * pads that were attached before registration.
     */
    private void watchPads() {
        try {
            android.hardware.input.InputManager im =
                (android.hardware.input.InputManager) getSystemService(INPUT_SERVICE);
            // Without an input service no listener is registered, so onDestroy finds padListener
            // null and skips unregistering.
            if (im == null) return;
            padListener = new android.hardware.input.InputManager.InputDeviceListener() {
                public void onInputDeviceAdded(int id)   { sendPads(); }
                public void onInputDeviceRemoved(int id) { sendPads(); }
                public void onInputDeviceChanged(int id) { sendPads(); }
            };
            im.registerInputDeviceListener(padListener, new Handler(Looper.getMainLooper()));
            sendPads();
            logControllers();
        } catch (Throwable t) {
            Log.w(TAG, "cannot watch the gamepads", t);
        }
    }

    /**
     * Builds, for example, "Wireless Controller\t1\n" for a pad that reports both A and B. An
     * empty string is sent when no pads are attached.
     */
    private static void sendPads() {
        // one line per pad: its name, a tab and whether it has both the A and the B button
        StringBuilder s = new StringBuilder();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            // Devices that fail pad() or have no name are left out entirely.
            if (!pad(d) || d.getName() == null) continue;
            // hasKeys answers in the order the key codes are given, so ab[0] is A and ab[1] is B.
            boolean[] ab = d.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
            // Tabs and newlines inside the name become spaces, so a name cannot break the
            // tab-and-newline line format.
            s.append(d.getName().replace('\t', ' ').replace('\n', ' '))
                .append('\t').append(ab[0] && ab[1] ? '1' : '0').append('\n');
        }
        try { nativePads(s.toString()); }
        catch (Throwable t) { Log.w(TAG, "cannot tell the facade about the gamepads", t); }
    }

    /**
     * onPause calls this before super.onPause and onResume after super.onResume, so native code
     * hears of the pause before the player pauses and of the resume only after it has resumed.
     */
    private static void lifecycle(boolean paused) {
        try { nativeLifecycle(paused); }
        catch (Throwable t) { Log.w(TAG, "cannot tell the facade about the lifecycle", t); }
    }

    // A phone call interrupts the game's sound
    private android.media.AudioManager audio;
    /**
     * The last call state reported to native code; checkCall only forwards changes.
     */
    private boolean inCall;
    /**
     * Holds whichever listener watchCalls registered, typed as Object because its class depends on
     * the API level. onDestroy casts it back using the same level test.
     */
    private Object modeListener;

    native private static void nativeBleat();

    /**
     * Reads the current audio mode and maps it to in-call or not. Native code is told only when
     * the answer changes, so repeated callbacks in the same mode cost nothing.
     */
    private void checkCall() {
        if (audio == null) return;
        int mode = audio.getMode();
        // ringing, a call, a voice or video chat, call screening
        boolean now = mode == android.media.AudioManager.MODE_IN_CALL
            || mode == android.media.AudioManager.MODE_IN_COMMUNICATION
            || mode == android.media.AudioManager.MODE_RINGTONE
            || (Build.VERSION.SDK_INT >= 30
                && mode == android.media.AudioManager.MODE_CALL_SCREENING);
        // No change since the last report, so nothing is logged or sent.
        if (now == inCall) return;
        inCall = now;
        Log.i(TAG, "audio mode " + mode + (now
            ? ": a call - the game's sound is interrupted" : ": the call is over"));
        try { nativeCall(now); }
        catch (Throwable t) { Log.w(TAG, "cannot tell the facade about the call", t); }
    }

    /**
     * From API 31 on, a mode-change listener fires directly. Earlier levels have no such listener,
     * so any playback configuration change is used as the cue to re-read the mode.
     */
    private void watchCalls() {
        audio = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        if (Build.VERSION.SDK_INT >= 31) {
            android.media.AudioManager.OnModeChangedListener l = mode -> checkCall();
            audio.addOnModeChangedListener(getMainExecutor(), l);
            modeListener = l;
        } else {
            android.media.AudioManager.AudioPlaybackCallback l =
                new android.media.AudioManager.AudioPlaybackCallback() {
                    public void onPlaybackConfigChanged(
                        java.util.List<android.media.AudioPlaybackConfiguration> configs) {
                        checkCall();
                    }
                };
            audio.registerAudioPlaybackCallback(l, new Handler(Looper.getMainLooper()));
            modeListener = l;
        }
    }

    @Override
    protected void onPause() {
        // Reported before super.onPause, so the native side learns of the pause while the player
        // is still running.
        lifecycle(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported after super.onResume, once the player has resumed.
        lifecycle(false);
        // the call watch starts with the first resume
        if (audio == null) watchCalls();
        // Re-checked on every resume, because mode changes that happen while the activity is
        // paused may not have been seen.
        checkCall();
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        if (displayReport != null) DisplayWatch.focus(has);
        super.onWindowFocusChanged(has);
    }

    @Override
    public void onTopResumedActivityChanged(boolean topResumed) {
        if (displayReport != null) DisplayWatch.topResumed(topResumed);
        super.onTopResumedActivityChanged(topResumed);
    }

    @Override
    public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams params) {
        if (displayReport != null) DisplayWatch.attributes(params);
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        if (displayReport != null) DisplayWatch.configuration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /** The screenshot callback exists from API 34 on, so it is kept as a plain Object */
    private Object captureCallback;
    // where the display watch writes its report; without one the watch stays off
    private File displayReport;

    @Override
    protected void onStart() {
        super.onStart();
        // The captureCallback == null test keeps repeated onStart calls from registering a second
        // callback. A registration failure is written into the display report rather than the log.
        if (displayReport != null && Build.VERSION.SDK_INT >= 34 && captureCallback == null) {
            try {
                android.app.Activity.ScreenCaptureCallback cb = DisplayWatch::screenshot;
                registerScreenCaptureCallback(getMainExecutor(), cb);
                captureCallback = cb;
            } catch (Throwable t) {
                DisplayWatch.event("screenshot callback: cannot register (" + t + ")");
            }
        }
    }

    @Override
    protected void onStop() {
        // Unregisters in onStop and nulls the field, so the next onStart registers afresh.
        if (captureCallback != null && Build.VERSION.SDK_INT >= 34) {
            try { unregisterScreenCaptureCallback(
                (Activity.ScreenCaptureCallback) captureCallback); }
            catch (Throwable t) { Log.w(TAG, "screenshot callback", t); }
            captureCallback = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The API level test picks the same listener type that watchCalls registered, so the cast
        // matches.
        if (audio != null && modeListener != null) {
            if (Build.VERSION.SDK_INT >= 31) audio.removeOnModeChangedListener(
                (android.media.AudioManager.OnModeChangedListener) modeListener);
            else audio.unregisterAudioPlaybackCallback(
                (android.media.AudioManager.AudioPlaybackCallback) modeListener);
        }
        if (padListener != null) {
            android.hardware.input.InputManager im =
                (android.hardware.input.InputManager) getSystemService(INPUT_SERVICE);
            if (im != null) im.unregisterInputDeviceListener(padListener);
        }
        // Only clears the static reference if no newer activity has replaced it.
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Shares a file (or just a text, when data is null) through the system's chooser. */
    static boolean shareFile(byte[] data, String type, String name, String text) {
        // Callable from any thread. With no live activity it returns false without writing
        // anything. It returns true as soon as the chooser is posted to the UI thread, before the
        // chooser has actually opened.
        MainActivity a = current;
        if (a == null) return false;
        Uri uri;
        if (data == null) {
            uri = null;                        // a text only: there is no file to write
        } else {
            try {
                File dir = new File(a.getCacheDir(), "share");
                // older exports out of the way: the folder's name is the same all the time and
                // would otherwise gather one file for every export ever made
                File[] old = dir.listFiles();
                // Individual delete failures are ignored; the export goes on.
                if (old != null) for (File f : old) f.delete();
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                // The name argument becomes the extension: "zip" gives "cotl-<millis>.zip". The
                // millisecond stamp keeps names unique between calls.
                String file = "cotl-" + System.currentTimeMillis() + "." + name;
                try (java.io.FileOutputStream out =
                    new java.io.FileOutputStream(new File(dir, file))) {
                    out.write(data);
                }
                // The content URI ends in the file's name, so it addresses the file just written
                // into the cache's share folder.
                uri = Uri.parse("content://com.lanvotro.port.share/" + file);
            } catch (Exception e) {
                Log.w("CotL", "share: the file could not be written", e);
                return false;
            }
        }
        // For a text-only share no stream, clip or grant is attached, only EXTRA_TEXT if the text
        // is non-empty.
        Intent send = new Intent(Intent.ACTION_SEND).setType(type);
        if (uri != null) {
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // the read grant also travels with the clip data
            send.setClipData(ClipData.newRawUri(null, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (text != null && !text.isEmpty()) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        // A null title leaves the chooser's title to the system. Starting it on the UI thread
        // means a missing chooser is only logged, after true has already been returned.
        Intent chooser = Intent.createChooser(send, null);
        a.runOnUiThread(() -> {
            try { a.startActivity(chooser); }
            catch (Exception e) { Log.w("CotL", "share: no chooser", e); }
        });
        return true;
    }

    /** The saves manager, in the game's language (a language tag) with the game's number of slots. */
    static void manageSaves(String lang, int slots) {
        MainActivity a = current;
        if (a == null) return;
        // Callable from any thread; the dialog is built on the UI thread. Nothing happens when no
        // activity is live.
        a.runOnUiThread(() -> a.savesWindow(lang, slots));
    }

    /** 0 or less = the highest rate, anything else the rate in frames per second. */
    static void requestRefresh(int hz) {
        MainActivity a = current;
        if (a == null) return;
        // Posts the mode change to the UI thread because it changes window attributes. Nothing
        // happens when no activity is live.
        a.runOnUiThread(() -> a.applyRefresh(hz));
    }

    /**
     * With modes of 60, 90 and 120 Hz: hz 30 picks 60 (the slowest exact multiple); hz 40 picks
     * 120 (60/40 and 90/40 are not whole numbers); hz 144 picks 120 (nothing reaches 143.5 Hz, so
     * it falls back to the fastest); hz 0 picks 120.
     */
    private void applyRefresh(int hz) {
        // prefers the slowest mode whose rate is a multiple of the requested one, then the
        // slowest fast enough, then the fastest
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode cur = d.getMode();
            android.view.Display.Mode best = null;
            android.view.Display.Mode fast = null;
            android.view.Display.Mode all = null;
            // Only modes at the current physical resolution are considered, so a rate change never
            // changes the resolution.
            for (android.view.Display.Mode m : d.getSupportedModes()) {
                // only modes in the current resolution
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                 || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                float rate = m.getRefreshRate();
                // `all` tracks the fastest mode regardless of the request; it is the fallback and
                // the answer for hz of 0 or less.
                if (all == null || rate > all.getRefreshRate()) all = m;
                // A mode must reach max(hz, 60) minus 0.5 Hz to count as fast enough, so a 59.94
                // Hz panel still counts as 60. A request below 60 is still served at 60 Hz or
                // more.
                if (hz > 0 && rate < Math.max(hz, 60) - 0.5f) continue;
                if (fast == null || rate < fast.getRefreshRate()) fast = m;
                if (hz > 0) {
                    float r = rate / hz;
                    // Allows a 0.02 error on the ratio: 59.94 / 30 = 1.998, which rounds to 2, so
                    // it counts as a multiple of 30.
                    if (Math.abs(r - Math.round(r)) < 0.02f
                        && (best == null || rate < best.getRefreshRate())) best = m;
                }
            }
            android.view.Display.Mode target = hz > 0
                ? (best != null ? best : fast != null ? fast : all) : all;
            if (target == null) return;
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Skips setAttributes, and its log line, when the window already prefers this mode.
            if (lp.preferredDisplayModeId == target.getModeId()) return;
            lp.preferredDisplayModeId = target.getModeId();
            getWindow().setAttributes(lp);
            Log.i(TAG, "screen: " + (hz > 0 ? hz + " fps" : "highest")
                + " - display mode " + target.getModeId()
                + " (" + target.getRefreshRate() + " Hz, was " + d.getRefreshRate() + " Hz)");
        } catch (Throwable t) {
            Log.w(TAG, "cannot set the display mode", t);
        }
    }

    /**
     * Loaded by savesWindow from a context configured with the game's locale. Every later dialog
     * reads its strings through text(), so those dialogs cannot run before savesWindow.
     */
    private Resources words;   // the game's own language, see savesWindow()
    private boolean rtl;       // the reading direction of the window, as written down explicitly
    /**
     * The game's slot count, stored by savesWindow and later used to size the slot list and find
     * saves.
     */
    private int savesSlots;

    /**
     * With no arguments the resource string is returned as is, without format processing. With
     * arguments, they fill the string's format placeholders.
     */
    private String text(int id, Object... args) {
        return args.length == 0 ? words.getString(id) : words.getString(id, args);
    }

    // the system's device-default dialog theme
    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    /**
     * Every saves dialog goes through here, so the right-to-left direction is applied to all of
     * them. The dialog is created first because its window exists only after create().
     */
    private AlertDialog show(AlertDialog.Builder b) {
        AlertDialog d = b.create();
        if (rtl && d.getWindow() != null) {
            // set explicitly: the activity's context keeps the system's language, not the game's
            d.getWindow().getDecorView().setLayoutDirection(
                android.view.View.LAYOUT_DIRECTION_RTL);
        }
        d.show();
        return d;
    }

    /**
     * Returns at once while an earlier saves flow is still open. Otherwise it loads strings and
     * layout direction for the given language tag and shows the entry dialog.
     */
    private void savesWindow(String lang, int slots) {
        if (savesBusy) return;
        // the window speaks the game's language, not the system's
        java.util.Locale locale = java.util.Locale.forLanguageTag(lang);
        android.content.res.Configuration cfg =
            new android.content.res.Configuration(getResources().getConfiguration());
        cfg.setLocale(locale);
        words = createConfigurationContext(cfg).getResources();
        // The direction comes from the locale itself; for example, an Arabic tag gives
        // right-to-left.
        int dir = android.text.TextUtils.getLayoutDirectionFromLocale(locale);
        rtl = dir == android.view.View.LAYOUT_DIRECTION_RTL;
        savesSlots = slots;
        Log.i(TAG, "saves: the window, language " + lang + ", " + slots + " slots");
        show(dialog()
            .setTitle(text(R.string.saves_title))
            .setMessage(text(R.string.saves_help, PC_SAVES, Saves.keptShown(this)))
            .setPositiveButton(text(R.string.saves_import),
                (d, w) -> pickFolder(REQ_SAVES_IN))
            .setNeutralButton(text(R.string.saves_export),
                (d, w) -> pickFolder(REQ_SAVES_OUT))
            .setNegativeButton(text(R.string.saves_cancel), null));
    }

    /**
     * Request codes that let onActivityResult tell import from export and ignore every other
     * result.
     */
    private static final int REQ_SAVES_IN = 7202, REQ_SAVES_OUT = 7203;

    // one picker serves both directions - importing reads the folder, exporting writes into it
    private void pickFolder(int code) {
        // Marks the flow busy before the picker opens; every later step, or this failure path, is
        // responsible for clearing it. Export additionally asks for a write grant.
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | (code == REQ_SAVES_OUT ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
            savesBusy = true;
            startActivityForResult(i, code);
        } catch (Throwable t) {
            savesBusy = false;
            Log.w(TAG, "saves: the folder picker did not open", t);
            show(dialog()
                .setMessage(text(R.string.saves_picker_failed))
                .setPositiveButton(text(R.string.saves_ok), null));
        }
    }

    // guards the saves flow against re-entry: the picker and its threads run on their own,
    // and the manager must not answer a second request until the first is settled
    private volatile boolean savesBusy;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes are passed to super and otherwise ignored.
        if (req != REQ_SAVES_IN && req != REQ_SAVES_OUT) return;
        // the dialogs need the words savesWindow() loads
        if (words == null) return;
        // A cancelled picker or an empty result ends the flow and frees the manager for the next
        // request.
        android.net.Uri folder = res == RESULT_OK && data != null ? data.getData() : null;
        if (folder == null) { savesBusy = false; return; }
        // Export works on its own thread and clears savesBusy when it finishes.
        if (req == REQ_SAVES_OUT) { savesExport(folder); return; }
        // A non-cancelable progress dialog stays up until the scan thread posts its result back to
        // the UI thread.
        AlertDialog working = show(dialog()
            .setMessage(text(R.string.saves_working))
            .setCancelable(false));
        new Thread(() -> {
            String error = null;
            List<Saves.Candidate> found = null;
            try {
                // Finds the saves under the picked folder for the game's slot count, then converts
                // each one on this thread, so the slow reading happens off the UI thread.
                found = Saves.candidates(Saves.find(this, Saves.top(folder), savesSlots));
                // convert ahead, while the window spins, so unreadable saves are known before anyone is asked
                for (Saves.Candidate c : found) {
                    Saves.convert(this, c, MainActivity::nativeConvertSave);
                    Log.i(TAG, "saves: found " + c.slot.node.name
                        + (c.meta != null ? " + " + c.meta.node.name : "")
                        + (c.error != null ? " - cannot be read: " + c.error : ""));
                }
            } catch (Throwable t) {
                // A null exception message becomes the string "null" rather than a null dialog
                // message.
                error = String.valueOf(t.getMessage());
                Log.w(TAG, "saves: the folder could not be read", t);
            }
            final String err = error;
            final List<Saves.Candidate> list = found;
            runOnUiThread(() -> {
                working.dismiss();
                // When there is an error, `list` is null; the || short-circuits, so isEmpty is
                // only called on a real list. One candidate skips straight to slot choice; several
                // are listed first.
                if (err != null || list.isEmpty()) {
                    savesBusy = false;
                    show(dialog()
                        .setTitle(text(R.string.saves_none_title))
                        .setMessage(err != null ? err : text(R.string.saves_none))
                        .setPositiveButton(text(R.string.saves_ok), null));
                } else if (list.size() == 1) {
                    savesPickSlot(list.get(0));
                } else {
                    savesPickSave(list);
                }
            });
        }, "cotl-saves").start();
    }

    // day, cult name and play time as hours:minutes
    private String describe(Saves.Info info) {
        // Shows "?" when there is no info to describe.
        if (info == null) return "?";
        StringBuilder s = new StringBuilder(text(R.string.saves_day, info.day));
        if (info.cult != null && !info.cult.trim().isEmpty())
            s.append(" · ").append(info.cult.trim());
        // The play time is treated as seconds and rounded to whole minutes: 5430 gives 90.5, which
        // rounds to 91 and prints as "1:31".
        long mins = Math.round(info.playTime / 60.0);
        s.append(" · ").append(mins / 60).append(':')
            .append(String.format(java.util.Locale.US, "%02d", mins % 60));
        return s.toString();
    }

    private String describe(Saves.Candidate c) {
        // Labels the cell as a backup or a slot, followed either by the read error from conversion
        // or by the meta file's description.
        String cell = text(c.backup() ? R.string.saves_backup : R.string.saves_slot, c.shown());
        return cell + " · " + (c.error != null
            ? text(R.string.saves_unreadable, c.error)
            : describe(Saves.info(c.metaFile)));
    }

    private void savesPickSave(List<Saves.Candidate> list) {
        // The list shows one line per candidate, in the order the scan returned them. Tapping a
        // line moves on to slot choice, while Cancel or back ends the flow.
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) items[i] = describe(list.get(i));
        show(dialog()
            .setTitle(text(R.string.saves_pick_save))
            .setItems(items, (d, w) -> savesPickSlot(list.get(w)))
            .setNegativeButton(text(R.string.saves_cancel), (d, w) -> savesBusy = false)
            .setOnCancelListener(d -> savesBusy = false));
    }

    // the slots are shown counted from one
    private void savesPickSlot(Saves.Candidate chosen) {
        // A candidate that failed to convert cannot be imported; its error is shown and the flow
        // ends.
        if (chosen.error != null) {
            savesBusy = false;
            show(dialog()
                .setTitle(text(R.string.saves_failed_title))
                .setMessage(describe(chosen))
                .setPositiveButton(text(R.string.saves_ok), null));
            return;
        }
        java.io.File root = Saves.root(this);
        // Slots are indexed from 0 internally but labelled from 1, so slot_0 shows as slot 1. Each
        // line describes the slot's current content, or marks it empty.
        String[] items = new String[savesSlots];
        for (int i = 0; i < items.length; i++) {
            Saves.Info info = Saves.slotInfo(root, i);
            items[i] = text(R.string.saves_slot, i + 1) + " · "
                + (info != null ? describe(info) : text(R.string.saves_slot_empty));
        }
        show(dialog()
            .setTitle(text(R.string.saves_pick_slot))
            .setItems(items, (d, w) -> savesConfirm(chosen, w))
            .setNegativeButton(text(R.string.saves_cancel), (d, w) -> savesBusy = false)
            .setOnCancelListener(d -> savesBusy = false));
    }

    private void savesConfirm(Saves.Candidate s, int slot) {
        java.io.File root = Saves.root(this);
        // The shown slot number is slot + 1; the index passed on to savesImport stays zero-based.
        String warn = text(R.string.saves_into, describe(s), slot + 1);
        // When the slot is occupied, an extra paragraph names where the kept copy is shown.
        if (Saves.taken(root, slot)) {
            warn += "\n\n" + text(R.string.saves_kept, slot + 1, Saves.keptShown(this));
        }
        show(dialog()
            .setTitle(text(R.string.saves_confirm_title))
            .setMessage(warn)
            .setPositiveButton(text(R.string.saves_import),
                (d, w) -> savesImport(s, slot))
            .setNegativeButton(text(R.string.saves_cancel), (d, w) -> savesBusy = false)
            .setOnCancelListener(d -> savesBusy = false));
    }

    /**
     * Stages the converted slot bytes as "slot_<n>" and, when there is a meta file, "meta_<n>",
     * using the zero-based index. Success can only be confirmed by restarting; failure shows the
     * error.
     */
    private void savesImport(Saves.Candidate s, int slot) {
        String error = null;
        try {
            java.util.List<String> names = new java.util.ArrayList<>();
            java.util.List<byte[]> files = new java.util.ArrayList<>();
            names.add("slot_" + slot);
            files.add(s.slotFile);
            if (s.metaFile != null) { names.add("meta_" + slot); files.add(s.metaFile); }
            Saves.stage(this, names, files);
            Log.i(TAG, "saves: " + s.slot.node.name
                + (s.meta != null ? " + " + s.meta.node.name : "") + " -> slot_" + slot);
        } catch (Throwable t) {
            error = String.valueOf(t.getMessage());
            Log.w(TAG, "saves: import failed", t);
        }
        // Cleared before any dialog is shown, on both paths, so a new saves request is accepted
        // again.
        savesBusy = false;
        if (error != null) {
            show(dialog()
                .setTitle(text(R.string.saves_failed_title))
                .setMessage(error)
                .setPositiveButton(text(R.string.saves_ok), null));
            return;
        }
        // Non-cancelable, so the only way out is the restart button.
        show(dialog()
            .setTitle(text(R.string.saves_imported_title))
            .setMessage(text(R.string.saves_imported))
            .setCancelable(false)
            .setPositiveButton(text(R.string.saves_restart),
                (d, w) -> restartGame()));
    }

    /**
     * Passed as method references into Saves.convert for import and Saves.export for export.
     */
    private native static byte[] nativeConvertSave(byte[] blob, boolean meta);
    private native static byte[] nativeSaveToMessagePack(byte[] blob, boolean meta);

    /**
     * Works on a background thread. It creates a new time-stamped folder inside the picked tree,
     * writes the saves into it, and reports success or failure in a dialog on the UI thread,
     * clearing savesBusy there.
     */
    private void savesExport(android.net.Uri tree) {
        new Thread(() -> {
            boolean ok = false;
            String text;
            try {
                java.io.File root = Saves.root(this);
                if (root == null || !root.isDirectory())
                    throw new java.io.IOException(text(R.string.saves_empty));
                // The tree URI from the picker is not a document itself; this builds the document
                // URI of its root, under which the new folder is created.
                android.net.Uri folder = android.provider.DocumentsContract.buildDocumentUriUsingTree(
                    tree, android.provider.DocumentsContract.getTreeDocumentId(tree));
                String name = "Cult of the Lamb saves " + Saves.stamp();
                android.net.Uri dir = android.provider.DocumentsContract.createDocument(
                    getContentResolver(), folder, android.provider.DocumentsContract.Document.MIME_TYPE_DIR, name);
                if (dir == null) throw new java.io.IOException("cannot make " + name);
                int wrote = Saves.export(this, root, dir, MainActivity::nativeSaveToMessagePack);
                // An export that wrote nothing removes its empty folder and is reported as having
                // no saves.
                if (wrote == 0) {
                    android.provider.DocumentsContract.deleteDocument(getContentResolver(), dir);
                    throw new java.io.IOException(text(R.string.saves_empty));
                }
                text = text(R.string.saves_exported, name, PC_SAVES);
                Log.i(TAG, "saves: exported " + wrote + " files into " + name);
                ok = true;
            } catch (Throwable t) {
                text = String.valueOf(t.getMessage());
                Log.w(TAG, "saves: export failed", t);
            }
            final boolean done = ok;
            final String body = text;
            runOnUiThread(() -> {
                savesBusy = false;
                show(dialog()
                    .setTitle(text(done ? R.string.saves_exported_title
                        : R.string.saves_export_failed_title))
                    .setMessage(body)
                    .setPositiveButton(text(R.string.saves_ok), null));
            });
        }, "cotl-saves").start();
    }
    
    // The game reads its save on start, so an import takes a restart:
    // RestartActivity gets our pid and this process ends shortly after.
    private void restartGame() {
        // Passes this process's id to RestartActivity in a new task, then kills this process from
        // a separate thread.
        Log.i(TAG, "saves: restarting for the import");
        Intent i = new Intent(this, RestartActivity.class);
        i.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        new Thread(() -> {
            // The 600 ms pause gives startActivity time to hand the intent off before the process
            // dies.
            try { Thread.sleep(600); } catch (InterruptedException ignored) { }
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "cotl-restart").start();
    }

    /**
     * Starts from the current rate and takes the highest rate among modes at the current
     * resolution. For example, a best rate of 119.88 Hz is published as "120".
     */
    private void maxRefreshRate() {
        try {
            android.view.Display d = getWindowManager().getDefaultDisplay();
            android.view.Display.Mode cur = d.getMode();
            float hz = d.getRefreshRate();
            for (android.view.Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                 && m.getPhysicalHeight() == cur.getPhysicalHeight())
                    hz = Math.max(hz, m.getRefreshRate());
            }
            Os.setenv("COTL_MAX_REFRESH", Integer.toString(Math.round(hz)), true);
            Log.i(TAG, "screen: up to " + hz + " Hz");
        } catch (Throwable t) {
            Log.w(TAG, "cannot read the screen's refresh rates", t);
        }
    }

    /** A gamepad, a joystick or a d-pad. */
    private static boolean pad(InputDevice d) {
        // The masks are compared for equality because each source constant includes its class
        // bits, so a device must have all of them, not just one shared bit.
        if (d == null) return false;
        int s = d.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (s & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    // logs every pad with its axes
    private void logControllers() {
        // Diagnostics only: one log line per pad, with each axis as NAME[min..max] and vendor and
        // product in four-digit hex.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (!pad(d)) continue;
            StringBuilder axes = new StringBuilder();
            for (InputDevice.MotionRange range : d.getMotionRanges()) {
                axes.append(' ').append(MotionEvent.axisToString(range.getAxis()))
                    .append(String.format("[%.1f..%.1f]", range.getMin(), range.getMax()));
            }
            Log.i(TAG, String.format(
                "controller: id %d '%s' vendor %04x product %04x sources %08x keyboard %d, axes:%s",
                id, d.getName(), d.getVendorId(), d.getProductId(), d.getSources(),
                d.getKeyboardType(), axes));
        }
    }

    // A quick two-finger tap that does not move calls nativeBleat().
    private int tapSlop = -1;
    private long tapDown;
    private boolean tapOk, tapTwo;
    private final int[] tapId = new int[2];
    private final float[] tapX = new float[2], tapY = new float[2];

    /**
     * The tap counts only if a second finger lands within 150 ms of the first, no finger drifts
     * more than twice the touch slop, and the last finger lifts within 400 ms of the first touch.
     * For example, fingers at 0 ms and 80 ms, lifted at 300 ms without moving, call nativeBleat.
     */
    private void bleatGesture(MotionEvent e) {
        int act = e.getActionMasked();
        // Computed lazily on the first event, because it needs the activity's context.
        if (tapSlop < 0) tapSlop = 2 * android.view.ViewConfiguration.get(this).getScaledTouchSlop();
        // Each new first finger resets the gesture state.
        if (act == MotionEvent.ACTION_DOWN) {
            tapDown = e.getEventTime();
            tapOk = true;
            tapTwo = false;
            tapId[0] = e.getPointerId(0);
            tapX[0] = e.getX(0);
            tapY[0] = e.getY(0);
        } else if (act == MotionEvent.ACTION_POINTER_DOWN) {
            // Fails the tap on a third finger, on a second finger that arrives after 150 ms, or
            // when the pointer count is not exactly 2.
            int i = e.getActionIndex();
            // only a second finger, soon after the first, counts; a third finger is no tap
            if (tapTwo || e.getPointerCount() != 2
                || e.getEventTime() - tapDown > 150) { tapOk = false; return; }
            tapTwo = true;
            tapId[1] = e.getPointerId(i);
            tapX[1] = e.getX(i);
            tapY[1] = e.getY(i);
        } else if (act == MotionEvent.ACTION_MOVE && tapOk) {
            // a pan or a pinch must not count
            for (int k = 0; k < (tapTwo ? 2 : 1); k++) {
                int idx = e.findPointerIndex(tapId[k]);
                // A pointer that is no longer in the event is skipped rather than failing the tap.
                if (idx < 0) continue;
                if (Math.abs(e.getX(idx) - tapX[k]) > tapSlop
                    || Math.abs(e.getY(idx) - tapY[k]) > tapSlop) tapOk = false;
            }
        } else if (act == MotionEvent.ACTION_UP) {
            // ACTION_UP is the last finger leaving, so the timing runs from the first touch to the
            // final lift. A missing native symbol is swallowed.
            if (tapOk && tapTwo && e.getEventTime() - tapDown <= 400) {
                try { nativeBleat(); } catch (UnsatisfiedLinkError ignored) { }
            }
            // Cleared after every gesture, so a stray MOVE cannot revive it.
            tapOk = false;
        } else if (act == MotionEvent.ACTION_CANCEL) tapOk = false;
    }

    /**
     * While the display watch runs, volume up restores the surface and volume down is the tester's
     * mark, instead of changing the volume.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only volume keys, and only while the display watch runs, are taken over; every other key
        // goes to the player unchanged.
        int key = ev.getKeyCode();
        if (displayReport != null
            && (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Both the press and the release are consumed, so the volume does not change. Only the
            // first press, not its repeats, restores the surface or marks.
            if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
                if (key == KeyEvent.KEYCODE_VOLUME_UP) DisplayWatch.restoreSurface();
                else GpuWatch.mark();
            }
            return true;
        }
        return super.dispatchKeyEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // The gesture only observes; the event always reaches the player as well.
        bleatGesture(e);
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        return super.dispatchGenericMotionEvent(e);
    }

    // unpacks the pipeline states bundled in the assets' "pso" folder, again whenever the .apk
    // is newer than what is already unpacked
    private void pipelineStates(File files) {
        // Unpacks only when the assets' "pso" folder has entries and index.txt is missing or older
        // than the APK's modification time. The old contents are cleared before copying, so files
        // dropped from a newer APK do not linger.
        try {
            File gsc = new File(files, "pso");
            File index = new File(gsc, "index.txt");
            long apkTime = new File(getApplicationInfo().sourceDir).lastModified();
            String[] assets = getAssets().list("pso");
            if (assets != null && assets.length > 0
                && !(index.exists() && index.lastModified() >= apkTime)) {
                // what is already unpacked must not outlive the .apk it came from
                File[] old = gsc.listFiles();
                if (old != null) for (File f : old) f.delete();
                gsc.mkdirs();
                byte[] buf = new byte[65536];
                for (String name : assets) {
                    try (InputStream in = getAssets().open("pso/" + name);
                         FileOutputStream out = new FileOutputStream(new File(gsc, name))) {
                        // Copies in 64 KiB chunks until read reports end of stream.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                }
            }
            // The folder is advertised only when index.txt exists after unpacking, so native code
            // never gets a folder without an index.
            if (index.exists()) Os.setenv("COTL_GSC_DIR", gsc.getAbsolutePath(), true);

            // left over from older builds
            new File(files, "pso.graphicsstate").delete();
            getExternalFilesDir(null);
            File cache = getExternalCacheDir();
            // Without external cache storage, COTL_PSO_CACHE stays unset.
            if (cache != null)
                Os.setenv("COTL_PSO_CACHE",
                          new File(cache, "vulkan_pso_cache.bin").getAbsolutePath(), true);
        } catch (Exception e) {
            Log.w(TAG, "cannot set up the pipeline warm-up", e);
        }
    }
}

/*
 * Records GPU diagnostics for the running game into text files in one directory. start or
 * startMarks must run first: they set the directory, activity and background handler that every
 * other method uses, and mark and shot return early while the handler is null. start runs three
 * things: a logcat follower thread, a two-second stats loop and a 15-second screenshot loop.
 * startMarks runs only the stats loop. Screenshots are taken on the UI thread with PixelCopy, then
 * analysed and appended as Base64 JPEG by keep on the handler thread.
 */
package com.lanvotro.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Watches the GPU around the game: GPU trouble in this app's logcat, GPU stats from sysfs,
 *  screenshots and the tester's marks, all written into files in the given directory. */
final class GpuWatch {

    private static final String TAG = "cotl-java";
    /**
     * Used with find, so a match anywhere in a logcat line counts; startLogcat narrows these broad
     * hits with exclusions and a second word list.
     */
    private static final Pattern FAULT = Pattern.compile(
        "kgsl|KGSL|errno 71|GPU fault|gpu fault|GPU hang|gpu hang|page fault|pagefault"
        + "|VK_ERROR_DEVICE_LOST|DEVICE_LOST|device lost|context lost"
        + "|PVR|pvrsrv|PowerVR|Mali|mali_|GPU reset|gpu reset|adreno|Adreno.*(error|fail)|IOCTL");

    /**
     * Set by start or startMarks and read from the UI, handler and logcat threads; calling start
     * again replaces them and starts another handler thread.
     */
    private static File sDir;
    private static Activity sActivity;
    private static Handler sH;
    /**
     * Counters for the whole process; sShots goes up only for copies that reach keep with success.
     */
    private static int sMarks;
    private static int sShots;
    /**
     * elapsedRealtime of the last fault-triggered shot; starting at 0 lets the first fault shoot
     * at once, since uptime is then far past 3 s.
     */
    private static long sFaultShotAt;

    private GpuWatch() {}

    /** Full watch: logcat faults, GPU stats and a screenshot every 15 s. */
    static void start(Activity activity, File dir) {
        // Without a directory nothing starts, so sH stays null and mark and shot do nothing.
        if (dir == null) return;
        sDir = dir;
        sActivity = activity;
        HandlerThread t = new HandlerThread("cotl-gpuwatch");
        t.start();
        sH = new Handler(t.getLooper());
        // sH must exist before startStats, which posts its loop onto it.
        startLogcat();
        startStats(activity.getApplicationContext());
        // The first periodic shot comes 15 s after start; it then reposts itself on the same
        // handler, so the shots repeat until that thread's looper ends.
        sH.postDelayed(new Runnable() {
            @Override public void run() {
                shot("every 15 s");
                sH.postDelayed(this, 15000);
            }
        }, 15000);
    }

    /** Lighter watch: GPU stats every two seconds and the tester's marks.
     *  No logcat and no periodic screenshots. */
    static void startMarks(Activity activity, File dir) {
        if (dir == null) return;
        sDir = dir;
        sActivity = activity;
        HandlerThread t = new HandlerThread("cotl-gpuwatch");
        t.start();
        sH = new Handler(t.getLooper());
        startStats(activity.getApplicationContext());
    }

    /** The tester tapped the button: mark the moment in the logs and take a screenshot. */
    static void mark() {
        // A mark made before any start is dropped, toast included.
        if (sH == null) return;
        // Numbered from 1; the same number goes to the native log, the display log and the shot
        // name, so the three can be matched.
        int n = ++sMarks;
        event(false, "tester's mark " + n);
        DisplayWatch.event("tester's mark " + n);
        shot("tester's mark " + n);
        android.widget.Toast.makeText(sActivity, "Отметка " + n + " записана",
            android.widget.Toast.LENGTH_SHORT).show();
    }

    /** An event marker into the native log. */
    private static void event(boolean gpu, String txt) {
        try {
            // Catching Throwable means any failure of the native call, errors included, is only
            // logged.
            MainActivity.gpuEvent(gpu, txt);
        } catch (Throwable t) {
            Log.w(TAG, "gpuwatch: native event", t);
        }
    }

    private static void write(String file, String line) {
        // Append mode, with the writer opened and closed on each call, so the logcat, UI and
        // handler threads each use their own writer.
        try (FileWriter fw = new FileWriter(new File(sDir, file), true)) {
            fw.write(line);
        } catch (Exception e) {
            Log.w(TAG, "gpuwatch: cannot write " + file, e);
        }
    }

    private static String stamp() {
        // Time of day plus seconds since boot, e.g. "14:03:07 +5321.4 s".
        return String.format(Locale.US, "%tT +%.1f s",
            System.currentTimeMillis(), SystemClock.elapsedRealtime() / 1000d);
    }

    /** The first SurfaceView in the view tree. */
    static SurfaceView findSurface(View v) {
        // Depth-first over children in index order, returning the first SurfaceView reached.
        if (v instanceof SurfaceView) return (SurfaceView) v;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                SurfaceView s = findSurface(vg.getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    /** Copies the game surface and the whole window, 480 px wide, into shots.txt. */
    static void shot(String name) {
        if (sH == null || sActivity == null) return;
        sActivity.runOnUiThread(() -> {
            try {
                SurfaceView sv = findSurface(sActivity.getWindow().getDecorView());
                // A missing, zero-width or invalid surface gets a note instead of a copy; a zero
                // width would also divide by zero below.
                if (sv == null || sv.getWidth() <= 0 || !sv.getHolder().getSurface().isValid()) {
                    write("shots.txt", "shot " + stamp() + " (" + name + "): no surface\n");
                    return;
                }
                final int w = 480;
                // Keeps the surface aspect ratio at 480 wide: a 2400x1080 surface gives
                // 480*1080/2400 = 216 rows; max keeps the height at least 1.
                final int h = Math.max(1, w * sv.getHeight() / sv.getWidth());
                // Two copies: the game surface alone and the whole window over it.
                Bitmap a = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // One timestamp shared by both copies, so their two lines in shots.txt pair up.
                String at = stamp();
                // PixelCopy delivers the result on sH, and keep is queued there too, so pixel
                // analysis and file writing stay off the UI thread.
                PixelCopy.request(sv, a, r -> sH.post(() -> keep(a, r, name, at, false)), sH);
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                PixelCopy.request(sActivity.getWindow(), b,
                    r -> sH.post(() -> keep(b, r, "window over the game, " + name, at, true)), sH);
            } catch (Throwable t) {
                write("shots.txt", "shot " + stamp() + " (" + name + "): " + t + "\n");
            }
        });
    }

    private static void keep(Bitmap bmp, int result, String name, String when, boolean whole) {
        if (result != PixelCopy.SUCCESS) {
            write("shots.txt", "shot " + when + " (" + name + "): PixelCopy " + result + "\n");
            return;
        }
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int n = width * height;
        int[] px = new int[n];
        bmp.getPixels(px, 0, width, 0, 0, width, height);
        long lum = 0, alpha = 0;
        int dark = 0, notOpaque = 0, opaqueDark = 0;
        for (int i = 0; i < n; i++) {
            int c = px[i];
            int a = (c >>> 24) & 0xff;
            // Integer luma of about 0.3R + 0.6G + 0.1B: white gives (765+1530+255)/10 = 255, pure
            // red gives 765/10 = 76.
            int l = (((c >> 16) & 0xff) * 3 + ((c >> 8) & 0xff) * 6 + (c & 0xff)) / 10;
            lum += l;
            alpha += a;
            // A luma under 8 counts as dark and an alpha under 250 as not opaque; the percentages
            // are taken over all n pixels.
            if (l < 8) dark++;
            if (a < 250) notOpaque++;
            if (a >= 250 && l < 8) opaqueDark++;
            // Paint the see-through pixels of the window copy bright pink.
            if (whole && a < 128) px[i] = 0xFFFF00FF;
        }
        // Only the window copy is written back, after the loop, so the statistics above use the
        // original alpha and the pink appears only in the JPEG.
        if (whole) bmp.setPixels(px, 0, width, 0, 0, width, height);
        // The alpha figures share one line with the brightness; the BLACK flag below is set only
        // for the surface copy, when its mean luma is under 3.
        String how = String.format(Locale.US,
            ", alpha %.1f, not opaque %.1f%%, opaque and dark %.1f%%",
            (double) alpha / n, 100.0 * notOpaque / n, 100.0 * opaqueDark / n);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // JPEG keeps no alpha, so see-through areas of the window copy survive only as the pink
        // paint.
        bmp.compress(Bitmap.CompressFormat.JPEG, 55, jpg);
        bmp.recycle();
        // The JPEG goes into the text file as Base64.
        write("shots.txt", String.format(Locale.US,
            "shot %d %s (%s): %dx%d brightness %.1f dark %.0f%%%s%s\njpeg %s\n",
            ++sShots, when, name, width, height,
            (double) lum / n, 100.0 * dark / n,
            how, ((double) lum / n < 3 && !whole) ? "  BLACK" : "",
            android.util.Base64.encodeToString(jpg.toByteArray(), android.util.Base64.NO_WRAP)));
    }

    /** Follows this app's logcat and keeps the lines that look like GPU trouble. */
    private static void startLogcat() {
        // Runs on its own thread, not sH, because readLine blocks for as long as logcat keeps
        // running.
        Thread t = new Thread(() -> {
            try {
                // -T 1: only new lines, and only this process.
                Process p = Runtime.getRuntime().exec(new String[]{
                    "logcat", "-v", "threadtime", "-T", "1", "--pid=" + android.os.Process.myPid()});
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                int lines = 0;
                boolean told = false;
                while ((line = r.readLine()) != null) {
                    // Lines with this app's own tags and validation messages are dropped; event()
                    // logs under cotl-java, so without this its own warnings could feed back in.
                    if (!FAULT.matcher(line).find()
                        || line.contains(" cotl") || line.contains("VALIDATION")
                        || line.contains("cotl-java")) continue;
                    // At most 2000 lines go to gpu-events.txt; later matches still trigger events
                    // and shots.
                    if (lines++ < 2000) write("gpu-events.txt", line + "\n");
                    // A narrower test than FAULT: a line that only names a GPU driver is recorded
                    // but does not count as trouble.
                    boolean bad = line.contains("errno") || line.contains("fault")
                        || line.contains("hang") || line.contains("LOST") || line.contains("lost")
                        || line.contains("reset") || line.contains("IOCTL");
                    // Only the first trouble goes into the native log.
                    if (bad && !told) { told = true; event(true, "logcat: " + line.trim()); }
                    // A screenshot on trouble, at most once every three seconds.
                    if (bad && SystemClock.elapsedRealtime() - sFaultShotAt > 3000) {
                        sFaultShotAt = SystemClock.elapsedRealtime();
                        shot("GPU fault in logcat");
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "gpuwatch: logcat", e);
            }
        }, "cotl-gpulogcat");
        // Daemon, so the follower does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Null means the file could not be opened or read, and "" means it was read but was empty;
     * startStats relies on this difference.
     */
    private static String readLine(String path) {
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String s = r.readLine();
            return s == null ? "" : s.trim();
        } catch (Exception e) {
            return null;
        }
    }

    // GPU sysfs nodes: label and path, in pairs.
    private static final String[] STATS = {
        "kgsl_busy%",     "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
        "kgsl_busy",      "/sys/class/kgsl/kgsl-3d0/gpubusy",
        "kgsl_clk",       "/sys/class/kgsl/kgsl-3d0/gpuclk",
        "kgsl_freq",      "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
        "kgsl_temp",      "/sys/class/kgsl/kgsl-3d0/temp",
        "kgsl_pwrlevel",  "/sys/class/kgsl/kgsl-3d0/default_pwrlevel",
        "kgsl_throttle",  "/sys/class/kgsl/kgsl-3d0/throttling",
        "gpu_busy",       "/sys/kernel/gpu/gpu_busy",
        "gpu_clock",      "/sys/kernel/gpu/gpu_clock",
        "gpu_freq",       "/sys/kernel/gpu/gpu_freq",
        "gpu_mem",        "/sys/kernel/gpu/gpu_mem",
        "mali_util",      "/sys/class/misc/mali0/device/utilization",
        "mali_clk",       "/sys/class/misc/mali0/device/clock",
        "ged_load",       "/sys/kernel/ged/hal/gpu_utilization",
        "ged_freq",       "/sys/kernel/ged/hal/current_freqency",
        "pvr_freq",       "/sys/class/devfreq/13000000.mali/cur_freq",
    };

    private static void startStats(Context app) {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Each node is probed once here; a node unreadable at start is not read later, even if it
        // becomes readable.
        final boolean[] ok = new boolean[STATS.length / 2];
        StringBuilder avail = new StringBuilder("readable:");
        for (int i = 0; i < ok.length; i++) {
            ok[i] = readLine(STATS[i * 2 + 1]) != null;
            if (ok[i]) avail.append(' ').append(STATS[i * 2]);
        }
        write("gpu-stats.txt", avail + "  (the rest the system does not let an app read)\n");
        sH.post(new Runnable() {
            @Override public void run() {
                StringBuilder sb = new StringBuilder(stamp());
                for (int i = 0; i < ok.length; i++)
                    if (ok[i]) sb.append("  ").append(STATS[i * 2])
                                 .append('=').append(readLine(STATS[i * 2 + 1]));
                // getCurrentThermalStatus needs API 29 and getThermalHeadroom needs API 30; the
                // headroom forecast asks for 0 s ahead.
                if (Build.VERSION.SDK_INT >= 29 && pm != null)
                    sb.append("  thermal=").append(pm.getCurrentThermalStatus());
                if (Build.VERSION.SDK_INT >= 30 && pm != null)
                    sb.append(String.format(Locale.US, "  headroom=%.2f", pm.getThermalHeadroom(0)));
                // With a null receiver this only returns the last sticky battery broadcast;
                // EXTRA_TEMPERATURE is in tenths of a degree, so 312 prints 31.2C.
                Intent bat = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null)
                    sb.append(String.format(Locale.US, "  battery=%.1fC",
                        bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f));
                write("gpu-stats.txt", sb.append('\n').toString());
                // Reposting at the end spaces runs two seconds plus the time the reads take.
                sH.postDelayed(this, 2000);
            }
        });
    }
}

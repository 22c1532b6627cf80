package com.lanvotro.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The test report of one start of the game. The logs are written into a folder of their own; every
 * few seconds what each of them gained is added to one report file in Downloads/CotL Test, under a
 * header with the log's name. A report that an earlier start left unfinished is completed at the
 * next start.
 */
final class Report {

    private static final String TAG = "cotl-java";
    /**
     * Class-load time; the report's "+N s" headers count from here, so 12345 ms after it gives
     * "+12 s".
     */
    private static final long T0 = SystemClock.elapsedRealtime();
    //the files that come first in the report, in this order; the rest follow by name
    private static final List<String> ORDER = Arrays.asList(
            "README.txt", "device.txt", "cotl.log", "perf.txt", "memory.txt");

    private static File sDir;
    //the report in Downloads, null when it could not be made
    private static File sOut;
    //how far each log has already been added to the report
    private static final Map<String, Long> sDone = new HashMap<>();
    /**
     * Set by startMemory. collect runs only through posts to this handler, so sDone is read and
     * written on the report's thread alone.
     */
    private static Handler sHandler;
    /**
     * The logcat child process stays referenced here for the life of the game process.
     */
    private static Process sLogcat;

    private Report() {}

    /** Starts the report of this start of the game; returns its log folder, or null when none could be made. */
    static File start(Activity activity) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File external = activity.getExternalFilesDir(null);
        File root = new File(external != null ? external : activity.getFilesDir(), "reports");
        //reports an earlier start left unfinished are completed first
        finishEarlier(root);
        File dir = newFolder(root, stamp);
        if (dir == null) {
            Log.e(TAG, "report: no folder could be made");
            return null;
        }
        sDir = dir;
        //the report itself goes to Downloads; the log folder remembers where it is
        sOut = newFile(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "CotL Test"), "CotL-report-" + stamp);
        // .report marks the folder as unfinished. Its absence means finishEarlier skips the
        // folder.
        if (sOut != null) write(new File(dir, ".report"), sOut.getAbsolutePath());
        Log.i(TAG, "report: " + (sOut != null ? sOut : dir));
        //tell the native layer where to write its logs and what to record
        try {
            // With overwrite set, values left in the environment by anything earlier are replaced.
            Os.setenv("COTL_LOGDIR", dir.getAbsolutePath(), true);
            Os.setenv("COTL_VALIDATE", new File(dir, "vulkan-validation.txt").getAbsolutePath(), true);
            Os.setenv("COTL_GPUTRACE", "1", true);
            Os.setenv("COTL_PROBE", "1", true);
        } catch (Exception e) {
            Log.w(TAG, "report: cannot pass the folder", e);
        }
        write(new File(dir, "README.txt"), readme(dir));
        write(new File(dir, "device.txt"), device(activity));
        //this process's Android log, in the same folder
        try {
            // --pid keeps only this process. The tag "cotl" is silenced and every other tag is
            // kept down to verbose.
            sLogcat = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-v", "threadtime", "--pid=" + android.os.Process.myPid(),
                    "-f", new File(dir, "logcat.txt").getAbsolutePath(), "cotl:S", "*:V"});
        } catch (IOException e) {
            Log.w(TAG, "report: no logcat", e);
        }
        // Must come before the post below: startMemory creates the thread and sets sHandler, which
        // would otherwise still be null here.
        startMemory(activity);
        //every 5 s what each log gained is added to the report
        sHandler.post(new Runnable() {
            @Override public void run() {
                collect();
                sHandler.postDelayed(this, 5000);
            }
        });
        return dir;
    }

    /** Adds what the logs gained right now, without waiting for the next round. */
    static void flush() {
        if (sHandler != null) sHandler.post(Report::collect);
    }

    //adds what each log gained to the report and keeps in .done how far each one got, so that a
    //start after a crash can add the rest
    private static void collect() {
        File out = sOut;
        File folder = sDir;
        if (out == null || folder == null) return;
        // Appends to the report first and then records the new offsets, so a crash in between
        // repeats a chunk rather than losing it.
        appendNew(folder, out, sDone, "+" + (SystemClock.elapsedRealtime() - T0) / 1000 + " s");
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : sDone.entrySet()) sb.append(e.getKey()).append('\t')
                .append(e.getValue()).append('\n');
        //written to a new file and renamed, so .done is never half written
        File progress = new File(sDir, ".done"), progressNew = new File(sDir, ".done-new");
        // A leftover .done-new that cannot be deleted skips saving this round; .done keeps the
        // previous offsets.
        if (!progressNew.exists() || progressNew.delete()) {
            write(progressNew, sb.toString());
            if (!progressNew.renameTo(progress))
                Log.w(TAG, "report: cannot keep the progress in " + progress);
        }
    }

    /**
     * Files named in ORDER come first in that order. Every other file gets ORDER.size() and is
     * sorted by name after them.
     */
    private static int rank(File f) {
        int i = ORDER.indexOf(f.getName());
        return i < 0 ? ORDER.size() : i;
    }

    //the position just after the last line break between from and to
    private static long lineEnd(RandomAccessFile file, long from, long to) throws IOException {
        // Scans backwards in 64 KiB chunks. For example, from = 100 and to = 200000 reads
        // 134464..200000 first.
        byte[] b = new byte[65536];
        for (long end = to; end > from;) {
            int n = (int) Math.min(b.length, end - from);
            end -= n;
            file.seek(end);
            file.readFully(b, 0, n);
            for (int i = n - 1; i >= 0; i--) if (b[i] == '\n') return end + i + 1;
        }
        //no complete line yet
        return from;
    }

    /** Adds to out what each log of a directory gained since the last time, under its own header. */
    private static void appendNew(File dir, File out, Map<String, Long> done, String stamp) {
        appendNew(dir, out, done, stamp, false);
    }

    /** With finish set, everything is taken, also an unfinished last line. */
    private static void appendNew(File dir, File out, Map<String, Long> done, String stamp,
            boolean finish) {
        File[] files = dir.listFiles();
        if (files == null) return;
        List<File> logs = new ArrayList<>(Arrays.asList(files));
        logs.sort((a, b) -> rank(a) != rank(b) ? Integer.compare(rank(a), rank(b))
                : a.getName().compareTo(b.getName()));
        try (FileOutputStream o = new FileOutputStream(out, true)) {
            //skip the logs that have not grown
            for (File f : logs) {
                // Hidden files (.report, .done, .done-new, .write-test) are bookkeeping and never
                // go into the report.
                if (f.getName().startsWith(".") || !f.isFile()) continue;
                Long d = done.get(f.getName());
                long from = d != null ? d : 0;
                long len = f.length();
                // The value in done is a byte offset. A log that is no longer longer than that
                // offset is skipped, including one that shrank.
                if (len <= from) continue;
                try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                    //only up to the last line break, so a line still being written is not split
                    long avail = finish ? len : lineEnd(in, from, len);
                    if (avail <= from) continue;
                    // The header is written only when there is at least one byte to add.
                    o.write(("\n===== " + f.getName() + " (" + stamp + ") =====\n")
                            .getBytes(StandardCharsets.UTF_8));
                    in.seek(from);
                    byte[] b = new byte[65536];
                    long left = avail - from;
                    while (left > 0) {
                        int n = in.read(b, 0, (int) Math.min(b.length, left));
                        // Stops early if the file ends before avail. The offset recorded below
                        // then covers only what was really copied.
                        if (n <= 0) break;
                        o.write(b, 0, n);
                        left -= n;
                    }
                    // avail - left is the first byte not yet in the report; the next round starts
                    // there.
                    done.put(f.getName(), avail - left);
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "report: cannot add to " + out, e);
        }
    }

    /** Completes the reports that earlier starts left: what their logs gained after the last round. */
    private static void finishEarlier(File root) {
        File[] folders = root.listFiles();
        if (folders == null) return;
        for (File d : folders) {
            File where = new File(d, ".report");
            if (!where.isFile()) continue;
            try {
                // read adds a trailing line break, which trim removes from the stored path.
                File out = new File(read(where).trim());
                Map<String, Long> known = new HashMap<>();
                File progress = new File(d, ".done");
                if (progress.isFile())
                    for (String line : read(progress).split("\n")) {
                        String[] p = line.split("\t");
                        // An unparsable offset throws before .report is deleted, so this folder is
                        // tried again at the next start.
                        if (p.length == 2) known.put(p[0], Long.parseLong(p[1]));
                    }
                // If the report in Downloads is gone, nothing is added, but the folder is still
                // marked finished.
                if (out.isFile()) appendNew(d, out, known, "the rest, added at the next start", true);
                //marked finished, so it is not added to again
                if (!where.delete()) Log.w(TAG, "report: cannot mark " + d + " finished");
            } catch (Exception e) {
                Log.w(TAG, "report: cannot finish " + d, e);
            }
        }
    }

    private static String read(File f) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            // Line breaks are normalised to '\n' and the result always ends with one when the file
            // is not empty.
            for (String l; (l = r.readLine()) != null;) sb.append(l).append('\n');
        }
        return sb.toString();
    }

    private static File newFile(File dir, String stamp) {
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            // Tries stamp, stamp_2 up to stamp_99. createNewFile never takes an existing name, so
            // earlier reports are not overwritten.
            for (int i = 1; i < 100; i++) {
                File f = new File(dir, stamp + (i == 1 ? "" : "_" + i) + ".txt");
                if (f.createNewFile()) return f;
            }
        } catch (Exception e) {
            Log.w(TAG, "report: " + dir + " is not writable", e);
        }
        return null;
    }

    private static File newFolder(File root, String stamp) {
        try {
            if (!root.isDirectory() && !root.mkdirs()) return null;
            for (int i = 1; i < 100; i++) {
                File dir = new File(root, i == 1 ? stamp : stamp + "_" + i);
                if (dir.exists()) continue;
                // A failing mkdir gives up at once instead of trying the next name.
                if (!dir.mkdir()) return null;
                //a folder that can be made but not written to is of no use
                File test = new File(dir, ".write-test");
                try (FileWriter w = new FileWriter(test)) {
                    w.write("ok");
                }
                if (!test.delete()) Log.w(TAG, "report: cannot delete " + test);
                return dir;
            }
        } catch (Exception e) {
            Log.w(TAG, "report: " + root + " is not writable", e);
        }
        return null;
    }

    private static void write(File f, String s) {
        // Opens in append mode, so repeated writes to memory.txt add lines.
        try (FileWriter w = new FileWriter(f, true)) {
            w.write(s);
        } catch (IOException e) {
            Log.w(TAG, "report: cannot write " + f, e);
        }
    }

    private static String readme(File dir) {
        return "Cult of the Lamb (Android port) - test report of one start of the game\n"
                + "This file only grows: every few seconds what each log gained is added at its end, under a header with\n"
                + "the log's name and the seconds since the start. The logs themselves: " + dir + "\n\n"
                + "device.txt              the phone, Android, memory, screen, Vulkan, the build\n"
                + "cotl.log                the layer's log: loading, patches, C# exceptions (cxx: throw ...),\n"
                + "                        once a second the input probe (probe: ...) and the frame rate\n"
                + "logcat.txt              this process's Android log: Unity's messages and errors\n"
                + "vulkan-validation.txt   the Vulkan validation layer: every graphics error and warning\n"
                + "memory.txt              every 30 s: memory of the game (PSS, native, graphics, Java)\n"
                + "ui-N.txt                the screen's UI when it changed: every visible element, its shader, colour, texture\n"
                + "hang-N.txt              written when the game stops making frames: every thread's stack\n"
                + "gpu.log                 the GPU: device, driver, every shader, pipeline, render pass, image; stats every 5 s\n"
                + "gpu-fault-N.txt         the GPU faulted or hung: the last frames command by command, what the GPU finished\n"
                + "gpu-mark-N.txt          the tester pressed volume down: that frame command by command\n"
                + "gpu-events.txt          the driver's lines of logcat about the GPU\n"
                + "gpu-stats.txt           every 2 s: GPU load, clock, temperatures\n"
                + "shots.txt               the screen every 15 s, at a fault and at a mark (JPEG, base64; tools/shots.py), and the\n"
                + "                        window over it (its transparent parts magenta)\n"
                + "screen.txt              every second: what Android did with the presented frames (latched, on screen,\n"
                + "                        GPU-composed, ms after the present), the image's brightness and alpha, the window\n"
                + "screen-frames.txt       every presented frame's events from Android\n"
                + "display.txt             every second: the display, brightness, sensors, focus, the game's surface view,\n"
                + "                        vsync, CPU per thread; every change at once (volume up = the surface made again)\n";
    }

    private static String device(Activity activity) {
        StringBuilder s = new StringBuilder();
        s.append("time         ").append(new Date()).append('\n');
        s.append("device       ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" (").append(Build.DEVICE).append(", ").append(Build.HARDWARE).append(")\n");
        // The SoC fields exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31)
            s.append("soc          ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL)
                    .append('\n');
        s.append("android      ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT)
                .append(")\n");
        s.append("abi          ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n');
        // Printed in bytes, as sysconf returns it.
        s.append("page size    ").append(Os.sysconf(OsConstants._SC_PAGESIZE)).append('\n');
        //memory of the whole device, and the Java heap limit of the app
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        // Shifting by 20 turns bytes into whole MB, rounded down.
        s.append("memory       total ").append(mi.totalMem >> 20)
                .append(" MB, available ").append(mi.availMem >> 20)
                .append(" MB, low-memory threshold ").append(mi.threshold >> 20)
                .append(" MB, app limit ").append(am.getLargeMemoryClass()).append(" MB (Java)\n");
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, so this is the full panel size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        s.append("screen       ").append(dm.widthPixels).append('x').append(dm.heightPixels)
                .append(", ").append(dm.densityDpi).append(" dpi, ")
                .append(activity.getWindowManager().getDefaultDisplay().getRefreshRate()).append(" Hz\n");
        PackageManager pm = activity.getPackageManager();
        for (FeatureInfo f : pm.getSystemAvailableFeatures()) {
            if (f.name == null) continue;
            //the version is packed as major << 22 | minor << 12 | patch
            if (f.name.equals("android.hardware.vulkan.version"))
                s.append("vulkan       ").append(f.version >> 22).append('.')
                        .append((f.version >> 12) & 1023).append('\n');
            if (f.name.equals("android.hardware.vulkan.level"))
                s.append("vulkan level ").append(f.version).append('\n');
        }
        try {
            s.append("app          ").append(pm.getPackageInfo(activity.getPackageName(), 0).versionName)
                    .append(", test build\n");
        } catch (PackageManager.NameNotFoundException e) {
            s.append("app          ?\n");
        }
        return s.toString();
    }

    //every 30 s a line of the game's memory, with the highest PSS so far; also starts the report's thread
    private static void startMemory(Activity activity) {
        // Both this memory runnable and collect run on this thread, so they never overlap.
        HandlerThread t = new HandlerThread("cotl-report");
        t.start();
        Handler h = new Handler(t.getLooper());
        sHandler = h;
        File out = new File(sDir, "memory.txt");
        long start = SystemClock.elapsedRealtime();
        write(out, "seconds  pss_MB  native_heap_MB  graphics_MB  java_heap_MB  rss_MB\n");
        h.post(new Runnable() {
            // Kept in the runnable, so the peak spans every 30 s sample of this start.
            long peak;
            @Override public void run() {
                Debug.MemoryInfo mi = new Debug.MemoryInfo();
                Debug.getMemoryInfo(mi); //PSS: the share that is really spent, what the system counts
                // getTotalPss is in kB; dividing by 1024 gives MB.
                long pss = mi.getTotalPss() / 1024;
                peak = Math.max(peak, pss);
                // The stat is in kB and may be absent, which prints "?".
                String gfx = mi.getMemoryStat("summary.graphics");
                //the game's RSS from /proc/self/status
                String rss = rss();
                // Used Java heap: what the heap holds minus its free part.
                long java = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 20;
                write(out, String.format(Locale.US, "%7d  %6d  %14d  %11s  %12d  %6s   peak pss %d\n",
                        (SystemClock.elapsedRealtime() - start) / 1000, pss,
                        Debug.getNativeHeapAllocatedSize() >> 20,
                        gfx != null ? Long.toString(Long.parseLong(gfx) / 1024) : "?",
                        java, rss, peak));
                h.postDelayed(this, 30000);
            }
        });
    }

    //a lighter memory log from /proc/self/smaps_rollup, with the thermal status and the battery temperature
    private static void startMemoryLight(Activity activity, Handler h, File out, long start) {
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        Context app = activity.getApplicationContext();
        write(out, "seconds  pss_MB  rss_MB  native_heap_MB  swap_pss_MB  thermal(0 none..6 shutdown)  battery_C\n");
        h.post(new Runnable() {
            @Override public void run() {
                long[] r = rollup();
                // The thermal status exists only from API 29; -1 stands for not available.
                int th = (Build.VERSION.SDK_INT >= 29 && pm != null) ? pm.getCurrentThermalStatus() : -1;
                // A null receiver only returns the sticky battery intent; nothing stays
                // registered.
                Intent bat = app.registerReceiver(null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // The extra is in tenths of a degree: 312 gives 31.2 °C. Without the intent the
                // value is -1.
                float temp = bat != null ? bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : -1;
                write(out, String.format(Locale.US, "%7d  %6d  %6d  %14d  %11d  %26d  %9.1f\n",
                        (SystemClock.elapsedRealtime() - start) / 1000, r[0] >> 10, r[1] >> 10,
                        Debug.getNativeHeapAllocatedSize() >> 20, r[2] >> 10, th, temp));
                h.postDelayed(this, 30000);
            }
        });
    }

    private static long[] rollup() {
        long[] kb = {0, 0, 0}; //Pss, Rss, SwapPss in kB
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/smaps_rollup"))) {
            for (String l; (l = r.readLine()) != null;) {
                // Keeps only the digits, so "Pss:   1234 kB" gives 1234.
                String n = l.replaceAll("[^0-9]", "");
                if (n.isEmpty()) continue;
                if (l.startsWith("Pss:")) kb[0] = Long.parseLong(n);
                else if (l.startsWith("Rss:")) kb[1] = Long.parseLong(n);
                else if (l.startsWith("SwapPss:")) kb[2] = Long.parseLong(n);
            }
        } catch (Exception e) { /* not readable: what was read so far, else zeros */ }
        return kb;
    }

    //the resident set size in MB from /proc/self/status, or "?" when it cannot be read
    private static String rss() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String l; (l = r.readLine()) != null;)
                if (l.startsWith("VmRSS:"))
                    return Long.toString(Long.parseLong(l.replaceAll("[^0-9]", "")) / 1024);
        } catch (Exception e) { /* not readable */ }
        return "?";
    }

}

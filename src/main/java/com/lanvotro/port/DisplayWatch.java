/*
 * Keeps a running text log of the display's and the game window's state in display.txt inside the
 * directory passed to start. start opens one background HandlerThread and hangs the watchers on
 * it: display add/remove/change, screen and power broadcasts, settings observers, light and
 * proximity sensors, a per-frame Choreographer callback and window frame metrics. The display,
 * broadcast, settings, proximity and surface watchers log a stamped line at once through event,
 * while vsync, frame metrics and light only feed values into the summary. Once a second, second()
 * joins counters reset under lock, view state read on the UI thread and per-thread CPU time from
 * /proc into one line. Calls made before start are dropped, since event needs logFile and
 * restoreSurface needs activity.
 */
package com.lanvotro.port;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * DisplayWatch: раз в секунду пишет в display.txt состояние дисплея, окна,
 * surface игры, vsync и потоков; каждое изменение пишет сразу.
 */
final class DisplayWatch {
    private static final String TAG = "cotl-java";
    /**
     * Target of every write; stays null until start runs, and event drops lines while it is null.
     */
    private static File logFile;
    /**
     * Set once by start; every view, window and content-resolver read goes through it, so those
     * paths assume start has run.
     */
    private static Activity activity;
    private static PowerManager powerManager;
    private static DisplayManager displayManager;
    /**
     * Guards the vsync and window-draw counters, which the frame callbacks add to and second()
     * reads and zeroes as one step.
     */
    private static final Object lock = new Object();
    /**
     * SurfaceView that already has the holder callback, so watchViews adds it only once per
     * surface instance.
     */
    private static SurfaceView watched;
    /** Прошлое время CPU (тики) по tid потока. */
    private static final Map<Integer, long[]> cpuTimes = new HashMap<>();

    private DisplayWatch() {}

    static void start(Activity app, File dir) {
        // Does nothing when dir is null or handler is already set, so a second call neither opens
        // another thread nor doubles the listeners.
        if (dir == null || handler != null) return;
        logFile = new File(dir, "display.txt");
        activity = app;

        // The listeners and the one-second task run on this thread's looper, away from the UI
        // thread.
        HandlerThread thread = new HandlerThread("cotl-display");
        thread.start();
        handler = new Handler(thread.getLooper());

        Context ctx = app.getApplicationContext();
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        displayManager = (DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE);

        event("display watch: once a second the display, the window, the game's surface, vsync" +
                " and the threads; every change at once. Volume up = the game's surface made again");
        // The order matters: startup and the watchers after it read activity and pass handler to
        // their listeners, so both must be set above.
        startup(ctx);
        watchDisplays();
        watchScreen(ctx);
        watchSettings(ctx);
        watchSensors(ctx);
        // Choreographer.getInstance() returns the instance for the calling thread's looper, so
        // posting from the handler gives vsync callbacks on the display thread; each callback
        // re-posts itself to receive every frame.
        handler.post(() -> Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override public void doFrame(long now) {
                synchronized (lock) {
                    // The first frame only sets lastVsync; after that each gap in nanoseconds is
                    // summed, e.g. frames at 0 and 16,666,667 ns add one vsync of about 16.67 ms.
                    if (lastVsync != 0) {
                        long dt = now - lastVsync;
                        vsyncSum += dt;
                        if (dt > vsyncMax) vsyncMax = dt;
                        vsyncs++;
                    }
                    lastVsync = now;
                }
                Choreographer.getInstance().postFrameCallback(this);
            }
        }));
        // View lookup and listener setup need the UI thread.
        app.runOnUiThread(DisplayWatch::watchViews);
        // The next run is posted after second() returns, so lines come about one second plus the
        // time second() took apart.
        handler.postDelayed(new Runnable() {
            @Override public void run() { second(); handler.postDelayed(this, 1000); }
        }, 1000);
    }

    /**
     * Null until start; doubles as the started flag checked at its top.
     */
    private static Handler handler;

    static void event(String what) {
        if (logFile == null) return;
        write(stamp() + " " + what + "\n");
    }

    /**
     * Synchronized on the class so concurrent callers cannot interleave lines; the file is opened
     * in append mode and closed for each line, and a failure is only logged to logcat.
     */
    private static synchronized void write(String what) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(what);
        } catch (Exception e) {
            Log.w(TAG, "displaywatch: cannot write", e);
        }
    }

    private static String stamp() {
        // Time of day from the wall clock, then uptime since boot with one decimal, e.g.
        // elapsedRealtime 123456 ms prints as +123.5 s, so lines can be matched to other logs
        // either way.
        return String.format(Locale.US, "%tT +%.1f s", System.currentTimeMillis(),
                SystemClock.elapsedRealtime() / 1000.0);
    }

    // === Событийные коллбэки активности ===

    static void focus(boolean has) {
        event("window focus " + (has ? "gained" : "LOST"));
    }

    static void topResumed(boolean top) {
        event("top resumed activity " + (top ? "yes" : "NO (another activity is on top)"));
    }

    static void attributes(WindowManager.LayoutParams params) {
        // A null params logs nothing.
        if (params != null) event("window attributes changed: " + params);
    }

    static void configuration(Configuration config) {
        event("configuration changed: " + config);
    }

    /** Пользователь сделал скриншот. */
    static void screenshot() {
        event("SCREENSHOT taken by the user (Android's own screenshot of the composed screen)");
    }

    /**
     * Клавиша громкости вверх: SurfaceView игры прячется на 0,5 с и показывается
     * снова, ещё через секунду убирается заглушка Unity поверх игры и делается
     * снимок. Не чаще раза в 3 секунды.
     */
    private static long sLastRestore;

    static void restoreSurface() {
        if (activity == null) return;
        // Presses within 3000 ms of the last accepted one are ignored; the stamp is taken before
        // the UI work, so a press that finds no SurfaceView still blocks the next three seconds.
        if (SystemClock.elapsedRealtime() - sLastRestore < 3000) return;
        sLastRestore = SystemClock.elapsedRealtime();
        // Visibility changes run on the UI thread; the hidden surface is shown again 500 ms later,
        // and 1000 ms after that the placeholder is removed and a shot is taken, 1.5 s after the
        // toast.
        activity.runOnUiThread(() -> {
            SurfaceView surface = GpuWatch.findSurface(activity.getWindow().getDecorView());
            if (surface == null) {
                event("surface again: no SurfaceView found");
                return;
            }
            event("surface again (volume up): the SurfaceView hidden");
            Toast.makeText(activity, "Пересоздаю картинку", Toast.LENGTH_SHORT).show();
            surface.setVisibility(View.INVISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                surface.setVisibility(View.VISIBLE);
                event("surface again: the SurfaceView shown");
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    event("surface again: Unity's placeholder over the game " +
                            (hidePlaceholder() ? "removed" : "NOT removed"));
                    GpuWatch.shot("surface again, 2 s after");
                }, 1000);
            }, 500);
        });
    }

    /**
     * Через reflection вызывает hidePreservedContent() у поля mUnityPlayer активности.
     * Возвращает true, если метод нашёлся и вызвался.
     */
    private static boolean hidePlaceholder() {
        try {
            Object unity = null;
            // getDeclaredField sees only fields declared by that exact class, so the search climbs
            // superclasses until the field is found or the chain ends.
            for (Class<?> c = activity.getClass(); c != null && unity == null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField("mUnityPlayer");
                    f.setAccessible(true);
                    unity = f.get(activity);
                } catch (NoSuchFieldException ignored) {
                }
            }
            if (unity == null) {
                event("surface again: no mUnityPlayer");
                return false;
            }
            Method m = null;
            // The same climb for the method, starting from the runtime class of the object held in
            // the field.
            for (Class<?> c = unity.getClass(); c != null && m == null; c = c.getSuperclass()) {
                try {
                    m = c.getDeclaredMethod("hidePreservedContent");
                } catch (NoSuchMethodException ignored) {
                }
            }
            if (m == null) {
                event("surface again: no hidePreservedContent in " + unity.getClass().getName());
                return false;
            }
            // setAccessible lets a non-public method be called; anything thrown, including by the
            // call itself, ends in the catch below and returns false.
            m.setAccessible(true);
            m.invoke(unity);
            return true;
        } catch (Throwable t) {
            event("surface again: hidePreservedContent failed: " + t);
            return false;
        }
    }

    // === Стартовый снимок ===

    /** Значение из таблицы system/secure/global; null для другой таблицы. */
    private static String setting(ContentResolver cr, String table, String key) {
        // Unknown table names give null, which StringBuilder prints as "null", and a read that
        // throws returns a note naming the exception class instead of failing the caller.
        try {
            switch (table) {
                case "system": return Settings.System.getString(cr, key);
                case "secure": return Settings.Secure.getString(cr, key);
                case "global": return Settings.Global.getString(cr, key);
                default: return null;
            }
        } catch (Throwable t) {
            return "(not readable: " + t.getClass().getSimpleName() + ")";
        }
    }

    private static void startup(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        StringBuilder builder = new StringBuilder("settings at start:");
        // Each pair is table then key; the loop below appends them as table/key=value in this
        // order.
        String[][] keys = {
                {"system", "screen_brightness"},
                {"system", "screen_brightness_mode"},
                {"system", "screen_off_timeout"},
                {"system", "peak_refresh_rate"},
                {"system", "min_refresh_rate"},
                {"system", "accelerometer_rotation"},
                {"system", "user_rotation"},
                {"secure", "accessibility_display_inversion_enabled"},
                {"secure", "accessibility_display_daltonizer_enabled"},
                {"secure", "reduce_bright_colors_activated"},
                {"secure", "night_display_activated"},
                {"secure", "doze_always_on"},
                {"secure", "screensaver_enabled"},
                {"global", "low_power"},
                {"global", "zen_mode"},
        };
        for (String[] k : keys) {
            builder.append(' ').append(k[0]).append('/').append(k[1]).append('=')
                    .append(setting(cr, k[0], k[1]));
        }
        event(builder.toString());
        // Reads activity, so start must set it before calling here.
        event("window attributes at start: " + activity.getWindow().getAttributes());

        Display display = display();
        if (display != null) {
            StringBuilder modes = new StringBuilder("display modes:");
            // Lists every mode as id, physical size and rate, e.g. " #1 1080x2400 60.0 Hz".
            for (Display.Mode mode : display.getSupportedModes()) {
                modes.append(String.format(Locale.US, " #%d %dx%d %.1f Hz",
                        mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(),
                        mode.getRefreshRate()));
            }
            // The HDR count is 0 when the display reports no capabilities.
            event(modes + "; HDR " + (display.getHdrCapabilities() != null
                    ? display.getHdrCapabilities().getSupportedHdrTypes().length : 0) +
                    " types; " + display);
        }
    }

    private static Display display() {
        try {
            // From API 30 the activity's own display; older versions use the window manager's
            // default display, and anything thrown falls back to DisplayManager's default display,
            // or null without a DisplayManager.
            return Build.VERSION.SDK_INT >= 30
                    ? activity.getDisplay()
                    : activity.getWindowManager().getDefaultDisplay();
        } catch (Throwable t) {
            return displayManager != null ? displayManager.getDisplay(Display.DEFAULT_DISPLAY) : null;
        }
    }

    private static String state(int state) {
        // Unknown codes print as their number so other states still show.
        switch (state) {
            case Display.STATE_ON: return "ON";
            case Display.STATE_OFF: return "OFF";
            case Display.STATE_DOZE: return "DOZE";
            case Display.STATE_DOZE_SUSPEND: return "DOZE_SUSPEND";
            case Display.STATE_VR: return "VR";
            case Display.STATE_ON_SUSPEND: return "ON_SUSPEND";
            default: return "state " + state;
        }
    }

    private static String displayLine(Display display) {
        if (display == null) return "no display";
        Display.Mode mode = display.getMode();
        // getRotation returns a quarter-turn index, so multiplying by 90 gives degrees, e.g.
        // ROTATION_270 (3) prints 270.
        return String.format(Locale.US, "display %d %s rotation %d %.2f Hz mode #%d %dx%d",
                display.getDisplayId(), state(display.getState()), display.getRotation() * 90,
                display.getRefreshRate(), mode.getModeId(), mode.getPhysicalWidth(),
                mode.getPhysicalHeight());
    }

    // === Дисплеи: добавление, удаление, изменения ===

    private static void watchDisplays() {
        if (displayManager == null) return;
        // Passing handler runs the callbacks on the display thread; displayLine copes with
        // getDisplay returning null.
        displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            @Override public void onDisplayAdded(int id) { event("display " + id + " added: " + displayManager.getDisplay(id)); }
            @Override public void onDisplayRemoved(int id) { event("display " + id + " removed"); }
            @Override public void onDisplayChanged(int id) { event("display changed: " + displayLine(displayManager.getDisplay(id))); }
        }, handler);
        StringBuilder builder = new StringBuilder("displays at start:");
        // One bracketed summary per display known at start.
        for (Display display : displayManager.getDisplays()) {
            builder.append(" [").append(displayLine(display)).append(']');
        }
        event(builder.toString());
    }

    // === Экран и энергосбережение: системные broadcast'ы ===

    private static void watchScreen(Context ctx) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Only intents carrying a string extra named reason get it appended.
                String reason = intent.getStringExtra("reason");
                event("broadcast " + intent.getAction() + (reason != null ? " reason " + reason : ""));
            }
        };
        try {
            // The overload taking export flags exists only from API 33; both register on the
            // display thread, and a failure is logged instead of stopping start.
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ctx.registerReceiver(receiver, filter, null, handler);
            }
        } catch (Throwable t) {
            event("broadcasts: cannot register (" + t + ")");
        }
    }

    private static void watchSettings(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        // Runs on the display thread; one observer serves all three tables.
        ContentObserver observer = new ContentObserver(handler) {
            @Override public void onChange(boolean selfChange, Uri uri) {
                if (uri == null) {
                    event("a setting changed (no name)");
                    return;
                }
                List<String> segments = uri.getPathSegments();
                String table = segments.size() > 0 ? segments.get(0) : "?";
                String key = segments.size() > 1 ? segments.get(1) : "?";
                event("setting changed: " + table + "/" + key + " = " + setting(cr, table, key));
            }
        };
        try {
            // notifyForDescendants is true so a change to any key under each table reaches the
            // observer.
            cr.registerContentObserver(Settings.System.CONTENT_URI, true, observer);
            cr.registerContentObserver(Settings.Secure.CONTENT_URI, true, observer);
            cr.registerContentObserver(Settings.Global.CONTENT_URI, true, observer);
        } catch (Throwable t) {
            event("settings: cannot watch (" + t + ")");
        }
    }

    // === Сенсоры: освещённость и приближение ===

    /** Последние значения освещённости и приближения; -1, пока измерений нет. */
    private static float lux = -1, proximity = -1;

    private static void watchSensors(Context ctx) {
        SensorManager sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        if (sensors == null) return;
        SensorEventListener listener = new SensorEventListener() {
            // Inside here event(...) still calls the static method despite the parameter named
            // event, since Java keeps method and variable names apart.
            @Override public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                    // Light is only stored and shows up in the next summary line.
                    lux = event.values[0];
                } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                    float distance = event.values[0];
                    // Proximity is logged only when the reading changes; a reading below the
                    // sensor's maximum range counts as near, e.g. 0.0 of max 5.0 prints NEAR.
                    if (distance != proximity) {
                        event(String.format(Locale.US, "proximity %.1f (of max %.1f: %s)",
                                distance, event.sensor.getMaximumRange(),
                                distance < event.sensor.getMaximumRange() ? "NEAR - something covers the sensor" : "far"));
                    }
                    proximity = distance;
                }
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        Sensor prox = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // A missing sensor is skipped and named as none in the line below.
        if (light != null) sensors.registerListener(listener, light, SensorManager.SENSOR_DELAY_NORMAL, handler);
        if (prox != null) sensors.registerListener(listener, prox, SensorManager.SENSOR_DELAY_NORMAL, handler);
        event("sensors: light " + (light != null ? light.getName() : "none") +
                ", proximity " + (prox != null ? prox.getName() : "none"));
    }

    // === Vsync и время отрисовки окна ===

    private static long lastVsync;
    /**
     * Vsync totals in nanoseconds since the last summary; vsyncs counts gaps between frames, not
     * frames.
     */
    private static long vsyncSum, vsyncMax;
    private static int vsyncs;
    /**
     * Window draw count and longest TOTAL_DURATION in nanoseconds since the last summary.
     */
    private static int windowDraws;
    private static long windowDrawMax;

    /**
     * Runs on the UI thread; until the game's SurfaceView exists it re-schedules itself every
     * second through the display thread, so the frame metrics listener is added once, on the first
     * call that finds a surface.
     */
    private static void watchViews() {
        Window window = activity.getWindow();
        SurfaceView surface = GpuWatch.findSurface(window.getDecorView());
        if (surface == null) {
            handler.postDelayed(() -> activity.runOnUiThread(DisplayWatch::watchViews), 1000);
            return;
        }
        if (surface != watched) {
            watched = surface;
            // The holder callbacks log the surface's lifecycle as it happens.
            surface.getHolder().addCallback(new SurfaceHolder.Callback2() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    event("game surface CREATED " + holder.getSurface());
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    event("game surface changed: format " + format + " " + width + "x" + height);
                }
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    event("game surface DESTROYED");
                }
                @Override public void surfaceRedrawNeeded(SurfaceHolder holder) {
                    event("game surface redraw needed");
                }
            });
            event("watching the game's SurfaceView " + surface + " (its surface valid " +
                    surface.getHolder().getSurface().isValid() + ")");
        }
        try {
            // Frame metrics arrive on the display thread; TOTAL_DURATION is in nanoseconds and
            // only the count and maximum are kept. The call needs API 24, and a failure is logged.
            window.addOnFrameMetricsAvailableListener((owner, metrics, dropped) -> {
                synchronized (lock) {
                    windowDraws++;
                    long total = metrics.getMetric(FrameMetrics.TOTAL_DURATION);
                    if (total > windowDrawMax) windowDrawMax = total;
                }
            }, handler);
        } catch (Throwable t) {
            event("window draws: cannot watch (" + t + ")");
        }
    }

    /** Состояние SurfaceView игры, decor view и видимых view поверх игры. */
    private static String views() {
        // Must run on the UI thread; second() calls it there and waits for the text.
        StringBuilder builder = new StringBuilder();
        View decor = activity.getWindow().getDecorView();
        SurfaceView surface = GpuWatch.findSurface(decor);
        if (surface == null) {
            builder.append("no game surface view");
        } else {
            // Visibility values are the View constants: 0 visible, 4 invisible, 8 gone.
            int[] where = new int[2];
            surface.getLocationOnScreen(where);
            builder.append(String.format(Locale.US,
                    "game surface view shown %b visibility %d alpha %.2f at %d,%d %dx%d surface valid %b window visibility %d",
                    surface.isShown(), surface.getVisibility(), surface.getAlpha(),
                    where[0], where[1], surface.getWidth(), surface.getHeight(),
                    surface.getHolder().getSurface().isValid(), surface.getWindowVisibility()));

        }
        builder.append(String.format(Locale.US, " | decor visibility %d alpha %.2f focus %b",
                decor.getVisibility(), decor.getAlpha(), decor.hasWindowFocus()));

        ArrayList<String> found = new ArrayList<>();
        // The walk starts at the decor view, with surface possibly null.
        collect(decor, surface, found, 0);
        builder.append(" | views: ").append(String.join(", ", found));

        return builder.toString();
    }

    /** Собирает видимые view, кроме game surface и групп, которые её содержат. */
    private static void collect(View view, SurfaceView surface, List<String> found, int depth) {
        if (view == null) return;
        // Only visible views with nonzero width are listed; the game SurfaceView and every group
        // containing it are left out, so what remains sits beside or over the game.
        if (view != surface && view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
            boolean game = view instanceof ViewGroup && contains((ViewGroup) view, surface);
            if (!game) {
                // A view whose class name equals this fixed string gets the label shown instead of
                // its simple name.
                String name = "com.unity3d.player.a.C".equals(view.getClass().getName())
                        ? "Unity PlaceHolderView (snapshot)" : view.getClass().getSimpleName();
                // Each entry reads like "FrameLayout 1080x2400 bg ColorDrawable a1.00".
                found.add(name + " " + view.getWidth() + "x" + view.getHeight() +
                        (view.getBackground() != null ? " bg " + view.getBackground().getClass().getSimpleName() : "") +
                        String.format(Locale.US, " a%.2f", view.getAlpha()));
            }
        }
        // Children are visited even when their parent was left out, so views inside the game's
        // container are still found.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), surface, found, depth + 1);
        }
    }

    private static boolean contains(ViewGroup group, View needle) {
        // Climbs from needle through View parents until the chain reaches a non-View parent; a
        // null needle returns false, so without a surface every visible group is listed.
        for (View view = needle; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view == group) return true;
        }
        return false;
    }

    // === Время CPU по потокам за прошедшую секунду ===

    private static String threads() {
        // Each entry under /proc/self/task is a thread of this process, named by its tid.
        File[] dirs = new File("/proc/self/task").listFiles();
        if (dirs == null) return "threads: not readable";
        List<long[]> busy = new ArrayList<>(); // {tid, dticks}
        Map<Integer, String> names = new HashMap<>();
        for (File dir : dirs) {
            int tid;
            try {
                tid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String line;
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "stat")))) {
                line = reader.readLine();
            } catch (Exception ignored) {
                // поток уже завершился, пропускаем
                continue;
            }
            if (line == null) continue;
            // имя потока в скобках и может содержать пробелы, поэтому берём последнюю скобку
            int open = line.indexOf('(');
            int close = line.lastIndexOf(')');
            // Lines without a parenthesised name are skipped.
            if (open < 0 || close < open) continue;
            // после имени: state - ... - utime/stime это 11 и 12 поля
            String[] tail = line.substring(close + 2).split(" ");
            if (tail.length < 13) continue;
            long ticks = Long.parseLong(tail[11]) + Long.parseLong(tail[12]);
            long[] before = cpuTimes.get(tid);
            // The baseline is replaced every pass, so the next delta covers only the time since
            // this call.
            cpuTimes.put(tid, new long[]{ticks});
            // новый поток или поток без работы за эту секунду в список не попадает
            if (before == null || ticks <= before[0]) continue;
            // E.g. 250 ticks last pass and 262 now adds 12 ticks.
            busy.add(new long[]{tid, ticks - before[0]});
            names.put(tid, line.substring(open + 1, close));
        }
        // Busiest thread first.
        busy.sort((a, b) -> Long.compare(b[1], a[1]));
        StringBuilder builder = new StringBuilder("cpu ms:");
        for (long[] thread : busy) {
            // Each tick is counted as 10 ms, so 12 ticks prints 120.
            builder.append(' ').append(names.get((int) thread[0])).append(' ').append(thread[1] * 10);
        }
        return builder.toString();
    }

    // === Раз в секунду: сводная строка ===

    private static void second() {
        try {
            // Runs on the display thread and writes one line that already starts with the stamp,
            // so it uses write rather than event.
            StringBuilder builder = new StringBuilder(stamp());
            builder.append(' ').append(displayLine(display()));
            if (powerManager != null) {
                builder.append(" | interactive ").append(powerManager.isInteractive())
                        .append(" power save ").append(powerManager.isPowerSaveMode());
            }
            // Reads activity, so it relies on start having run.
            ContentResolver cr = activity.getContentResolver();
            builder.append(" | brightness ").append(setting(cr, "system", "screen_brightness"))
                    .append(" auto ").append(setting(cr, "system", "screen_brightness_mode"));
            // Prints -1 lx until the light sensor has reported.
            builder.append(String.format(Locale.US, " | light %.0f lx", lux));
            synchronized (lock) {
                // The mean divides the summed gaps by their count, e.g. 1,000,000,000 ns over 60
                // gaps gives 16.67 ms; with no vsyncs it prints 0.
                builder.append(String.format(Locale.US,
                        " | vsync %d, mean %.2f ms, max %.2f ms | window draws %d (longest %.1f ms)",
                        vsyncs, vsyncs > 0 ? vsyncSum / 1e6 / vsyncs : 0, vsyncMax / 1e6,
                        windowDraws, windowDrawMax / 1e6));
                // Zeroing inside the same lock keeps each line's counts to its own interval, so no
                // frame is counted twice or lost between read and reset.
                vsyncs = 0; vsyncSum = 0; vsyncMax = 0; windowDraws = 0; windowDrawMax = 0;
            }
            // view читаются на UI-потоке; ждём ответа не дольше 0,5 с,
            // чтобы зависший UI-поток не останавливал эту строку
            String[] viewsHolder = new String[]{null};
            Object sync = new Object();
            activity.runOnUiThread(() -> {
                String text;
                try { text = views(); } catch (Throwable t) { text = "views: " + t; }
                synchronized (sync) {
                    viewsHolder[0] = text;
                    sync.notifyAll();
                }
            });
            synchronized (sync) {
                // The null check skips waiting when the UI thread already answered; otherwise it
                // waits once, up to 500 ms, for the notify.
                if (viewsHolder[0] == null) sync.wait(500L);
            }
            builder.append(" | ").append(viewsHolder[0] != null ? viewsHolder[0] : "views: the UI thread did not answer in 0.5 s");
            // CPU deltas are taken between successive calls, so the first line only sets baselines
            // and lists no thread.
            builder.append(" | ").append(threads());
            write(builder.append('\n').toString());
        } catch (Throwable t) {
            // Any failure costs only this line; start's runnable still posts the next run.
            event("second: " + t);
        }
    }
}

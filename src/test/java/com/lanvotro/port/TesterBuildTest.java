package com.lanvotro.port;

import static com.lanvotro.port.SavesFlowTest.idle;
import static com.lanvotro.port.SavesFlowTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.FeatureInfo;
import android.os.Environment;
import android.os.Looper;
import android.system.Os;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;

import com.lanvotro.port.host.Facade;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TesterBuildTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity game;

    @Before
    public void startTheGame() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        // a phone lists its features; the report's device.txt tells the Vulkan version
        FeatureInfo vulkan = new FeatureInfo();
        vulkan.name = "android.hardware.vulkan.version";
        vulkan.version = 1 << 22 | 3 << 12;
        shadowOf(game.getPackageManager()).addSystemAvailableFeature(vulkan);
    }

    @Test
    public void theReportFinishesAnEarlierOneAndCollectsWholeLinesEveryFiveSeconds() throws Exception {
        // an earlier start's report, left unfinished
        File old = new File(game.getExternalFilesDir(null), "reports/2026-01-01_00-00-00");
        File earlier = tmp.newFile("earlier.txt");
        write(new File(old, ".report"), (earlier.getAbsolutePath() + "\n").getBytes());
        write(new File(old, ".done"), "cotl.log\t5\nREADME.txt\t2\n".getBytes());
        for (String name : new String[] {"zeta.txt", "memory.txt", "device.txt", "README.txt"})
            write(new File(old, name), (name + "\n").getBytes());
        write(new File(old, "cotl.log"), "abcd\nefgh\nij".getBytes());

        File dir = Report.start(game);
        String rest = " (the rest, added at the next start) =====\n";
        assertEquals("\n===== README.txt" + rest + "ADME.txt\n\n===== device.txt" + rest + "device.txt\n"
            + "\n===== cotl.log" + rest + "efgh\nij\n===== memory.txt" + rest + "memory.txt\n"
            + "\n===== zeta.txt" + rest + "zeta.txt\n", read(earlier));
        assertFalse(new File(old, ".report").exists());

        assertEquals(dir.getAbsolutePath(), Os.getenv("COTL_LOGDIR"));
        assertEquals(new File(dir, "vulkan-validation.txt").getAbsolutePath(), Os.getenv("COTL_VALIDATE"));
        assertEquals("1", Os.getenv("COTL_GPUTRACE"));
        assertEquals("1", Os.getenv("COTL_PROBE"));
        for (String name : new String[] {"README.txt", "device.txt", "memory.txt"})
            assertTrue(name, new File(dir, name).isFile());
        assertTrue(read(new File(dir, "device.txt")).contains("vulkan       1.3\n"));
        File report = new File(read(new File(dir, ".report")));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "CotL Test"), report.getParentFile());
        assertTrue(report.getName().startsWith("CotL-report-"));

        write(new File(dir, "cotl.log"), "line one\npartial".getBytes(StandardCharsets.UTF_8));
        String text = until(Duration.ofSeconds(5), report, t -> t.contains("===== cotl.log"));
        assertTrue(text.startsWith("\n===== README.txt (+0 s) =====\n"));
        assertTrue(text.indexOf("===== README.txt") < text.indexOf("===== device.txt"));
        assertTrue(text, text.contains("===== cotl.log (+") && text.contains("line one\n"));
        assertFalse(text.contains("partial"));
        assertTrue(until(Duration.ZERO, new File(dir, ".done"), t -> t.contains("cotl.log")).contains("cotl.log\t9\n"));
    }

    @Test
    public void theGpuWatchWritesStatsShotsAndTheTestersMark() throws Exception {
        File dir = tmp.newFolder();
        GpuWatch.start(game, dir);
        String stats = until(Duration.ofSeconds(2), new File(dir, "gpu-stats.txt"), t -> t.split("thermal=").length > 3);
        assertTrue(stats.startsWith("readable:"));
        assertEquals(4, stats.split("thermal=").length);
        String shots = until(Duration.ofSeconds(5), new File(dir, "shots.txt"), t -> t.contains("(every 15 s)"));
        assertTrue(shots.startsWith("shot "));

        GpuWatch.mark();
        assertTrue(Facade.gpuScene, Facade.gpuScene.matches("tester's mark \\d+"));
        assertEquals(false, Facade.gpuBegin);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Отметка \\d+ записана"));
    }

    @Test
    public void theDisplayWatchWritesEachSecondAndEachChangeAndBringsTheSurfaceBack() throws Exception {
        File dir = tmp.newFolder();
        Field report = MainActivity.class.getDeclaredField("displayReport");
        report.setAccessible(true);
        report.set(game, dir);
        DisplayWatch.start(game, dir);
        GpuWatch.start(game, dir);
        File display = new File(dir, "display.txt");
        for (String start : new String[] {"settings at start: system/screen_brightness=", "display modes:",
                "displays at start: [display 0 ON", "sensors: light none, proximity none"})
            assertTrue(read(display), read(display).contains(start));
        // a phone has been up longer than the three seconds between two restores
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        until(Duration.ZERO, display, t -> t.contains(" | vsync "));

        game.onWindowFocusChanged(false);
        game.onTopResumedActivityChanged(false);
        game.onWindowAttributesChanged(game.getWindow().getAttributes());
        game.onConfigurationChanged(game.getResources().getConfiguration());
        controller.pause().stop().start();
        Field capture = MainActivity.class.getDeclaredField("captureCallback");
        capture.setAccessible(true);
        ((Activity.ScreenCaptureCallback) capture.get(game)).onScreenCaptured();
        String text = read(display);
        for (String change : new String[] {"window focus LOST", "top resumed activity NO",
                "window attributes changed: ", "configuration changed: ", "SCREENSHOT taken"})
            assertTrue(change, text.contains(change));

        SurfaceView surface = GpuWatch.findSurface(game.getWindow().getDecorView());
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        assertEquals(View.INVISIBLE, surface.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, surface.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(read(display).contains("Unity's placeholder over the game removed"));

        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(read(display).matches("(?s).*tester's mark \\d+\n.*"));
    }

    @Test
    public void frameDiagnosisCyclesTheModesOneAMinute() throws Exception {
        Method diag = MainActivity.class.getDeclaredMethod("frameDiag");
        diag.setAccessible(true);
        diag.invoke(game);
        idle();
        assertEquals(Integer.valueOf(0), Facade.frameDiag);
        assertEquals("Диагностика, режим 1 из 3: как обычно", ShadowToast.getTextOfLatestToast());
        for (int mode : new int[] {1, 2, 0}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(Integer.valueOf(mode), Facade.frameDiag);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // the file, once a watch's thread has written what is awaited, the clock moved on by a step
    // every 200 ms meanwhile
    private static String until(Duration step, File file, Predicate<String> done) throws Exception {
        for (int i = 1; i < 250 && !(file.isFile() && done.test(read(file))); i++) {
            if (i % 10 == 0) shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(20);
            idle();
        }
        return read(file);
    }
}

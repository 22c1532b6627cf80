/*
 * Drives MainActivity and RestartActivity under Robolectric and checks the jobs the game hands to
 * the Java side: restarting into a fresh task, sharing through the app's own provider, choosing a
 * display mode, and telling the native facade about controllers, calls, pauses and a two-finger
 * tap. Each test builds its own activity. It reads the outcome from shadows, window attributes,
 * environment variables or the static fields of Facade. The idle helper, shared with
 * SavesFlowTest, runs the main looper so that posted work lands before each assertion.
 */
package com.lanvotro.port;

import static com.lanvotro.port.SavesFlowTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanvotro.port.host.Facade;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    /**
     * RestartActivity gets this process's pid and must start MainActivity in a new, cleared task,
     * from a process declared for it alone.
     */
    @Test
    public void restartStartsTheGameInAFreshTaskFromAProcessOfItsOwn() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), RestartActivity.class)
            .putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
        RestartActivity restart = Robolectric.buildActivity(RestartActivity.class, start).setup().get();
        Intent game = null;
        // The start does not come at once, so the test polls up to 250 times with 20 ms sleeps,
        // about five seconds, idling the main looper each round until a started intent appears.
        for (int i = 0; i < 250 && game == null; i++) {
            Thread.sleep(20);
            idle();
            game = shadowOf(restart).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());
        // Masking with both flags checks that both are set and lets any other flags pass.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
            game.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertTrue(restart.isFinishing());
        // The manifest must give RestartActivity a process of its own, the package name with the
        // restart suffix.
        assertEquals("com.lanvotro.port:restart", restart.getPackageManager()
            .getActivityInfo(new ComponentName(restart, RestartActivity.class), 0).processName);
    }

    @Test
    public void shareHandsTheChooserAFileThatTheAppServes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        byte[] data = {1, 2, 3, 4};
        assertTrue(MainActivity.shareFile(data, "application/zip", "zip", "text"));
        idle();
        // shareFile starts a chooser that carries the ACTION_SEND intent in EXTRA_INTENT, and the
        // file travels inside it as EXTRA_STREAM.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must use the provider's authority and a name of cotl-, digits and the given
        // extension, which is where ShareProvider looks in the share folder.
        assertTrue(uri.toString(), uri.toString().matches("content://com\\.lanvotro\\.port\\.share/cotl-\\d+\\.zip"));
        assertEquals("text", send.getStringExtra(Intent.EXTRA_TEXT));
        try (InputStream in = game.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // Moves the main looper's clock on by 5 ms before the second share. After that share, the
        // first URI must no longer open, so only the newest file stays served.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
        assertTrue(MainActivity.shareFile(new byte[] {5}, "application/zip", "zip", null));
        idle();
        shadowOf(game).getNextStartedActivity();
        try {
            game.getContentResolver().openInputStream(uri).close();
            throw new AssertionError("the older file is still served");
        } catch (FileNotFoundException expected) {
        }

        // With no data and no extension the share is text only: there is no stream extra, just
        // EXTRA_TEXT.
        assertTrue(MainActivity.shareFile(null, "text/plain", null, "just a text"));
        idle();
        send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("just a text", send.getStringExtra(Intent.EXTRA_TEXT));
        controller.pause().stop().destroy();
        // Once the activity is destroyed, shareFile must report false.
        assertFalse(MainActivity.shareFile(data, "application/zip", "zip", "text"));
    }

    @Test
    public void theRefreshRateIsTheHighestAndRequestsPickAsTheCommentsSay() {
        Display display = RuntimeEnvironment.getApplication().getSystemService(android.view.WindowManager.class)
            .getDefaultDisplay();
        int w = display.getMode().getPhysicalWidth(), h = display.getMode().getPhysicalHeight();
        // Three full-size modes at 60, 90 and 120 Hz, plus a 240 Hz mode at half size. The
        // expected maximum of 120 shows that the half-size mode is not counted.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, w, h, 60),
            new Display.Mode(2, w, h, 90), new Display.Mode(3, w, h, 120), new Display.Mode(4, w / 2, h / 2, 240));
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("120", android.system.Os.getenv("COTL_MAX_REFRESH"));
        // Pairs of requested rate and expected mode id, applied in order. 30 and 45 land on 60 and
        // 90 Hz, whole multiples of them. 50 divides no rate and lands on 60. 144, above every
        // mode, and 0 both get the 120 Hz mode.
        int[][] asked = {{30, 1}, {45, 2}, {50, 1}, {144, 3}, {30, 1}, {0, 3}};
        for (int[] ask : asked) {
            MainActivity.requestRefresh(ask[0]);
            idle();
            assertEquals("asked " + ask[0], ask[1], game.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    @Test
    public void theFacadeHearsOfPadsCallsTheLifecycleAndTheTap() throws Exception {
        InputManager input = RuntimeEnvironment.getApplication().getSystemService(InputManager.class);
        shadowOf(input).addInputDevice(device(7, "Keys", InputDevice.SOURCE_KEYBOARD));
        shadowOf(input).addInputDevice(device(8, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK));
        shadowOf(input).addInputDeviceKeys(8, new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        // Each pad is one line: its name, a tab and a number. Keyboard-only device 7 is neither
        // listed nor logged.
        assertEquals("Pad\t1\n", Facade.pads);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cotl-java")) log.append(item.msg).append('\n');
        assertTrue(log.toString(), log.toString().contains("controller: id 8 'Pad'"));
        assertFalse(log.toString().contains("'Keys'"));
        shadowOf(input).addInputDevice(device(9, "Pad 2", InputDevice.SOURCE_DPAD));
        // padListener is private, so reflection fetches it, and the test tells it of device 9
        // directly in place of the system's callback.
        Field listener = MainActivity.class.getDeclaredField("padListener");
        listener.setAccessible(true);
        ((InputManager.InputDeviceListener) listener.get(game)).onInputDeviceAdded(9);
        assertEquals("Pad\t1\nPad 2\t0\n", Facade.pads);

        AudioManager audio = game.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        idle();
        assertEquals(true, Facade.inCall);
        audio.setMode(AudioManager.MODE_NORMAL);
        idle();
        assertEquals(false, Facade.inCall);
        // Clearing inCall lets the pause and resume below show whether they report the audio mode
        // again.
        Facade.inCall = null;
        controller.pause();
        assertEquals(true, Facade.paused);
        controller.resume();
        assertEquals(false, Facade.paused);
        assertNull("the same mode again tells nothing", Facade.inCall);

        int bleats = Facade.bleats;
        // This tap counts: the second finger lands at 50 ms, both are up by 300 ms, and nothing
        // moves. Each later call breaks one of these and must add nothing. That puts the second
        // finger's limit between 50 and 200 ms and the whole tap's between 300 and 500 ms, and
        // shows 200 px of movement is already too much.
        tap(game, 0, 50, 300, 0);
        assertEquals(bleats + 1, Facade.bleats);
        tap(game, 0, 50, 300, 200);     // the fingers move
        tap(game, 0, 200, 300, 0);      // the second finger comes late
        tap(game, 0, 50, 500, 0);       // too slow
        // Three fingers down by 40 ms and lifted at 100 ms: the timing would pass, but a third
        // finger spoils the tap.
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 100));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 20, 100, 100, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << 8, 40, 100, 100, 300, 300, 500, 500));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100, 100));
        assertEquals("one tap of two fingers only", bleats + 1, Facade.bleats);
    }

    private static InputDevice device(int id, String name, int sources) {
        return new InputDevice.Builder().setId(id).setName(name).setSources(sources).build();
    }

    /**
     * Finger 0 goes down at down and finger 1 at second. Finger 0 moves right by move at second +
     * 10. Finger 1 lifts at up - 10 and finger 0 at up.
     */
    private static void tap(MainActivity game, long down, long second, long up, float move) {
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down, 100, 100));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, second, 100, 100, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, second + 10, 100 + move, 100, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, up - 10, 100 + move, 100, 300, 300));
        game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, up, 100 + move, 100));
    }

    // an event of as many fingers as xy has pairs, at t ms
    private static MotionEvent touch(int action, long t, float... xy) {
        // Callers pack a POINTER_DOWN or POINTER_UP's pointer index into the action's bits from 8
        // up, as in 1 << 8 for pointer 1. Pointer ids here equal their index.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // Down time is 0 for every event, so each t is measured from the first finger. Meta state,
        // button state, device, edge flags and flags are 0, and precision is 1.
        return MotionEvent.obtain(0, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}

/*
 * Checks what one MainActivity start prepares before the game runs. That is the environment
 * variables the native side reads, the pso folder unpacked from the test assets, a staged import
 * moved into the save folder, the player's surface in the window, and the facade's controller
 * list.
 */
package com.lanvotro.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.system.Os;

import com.lanvotro.port.host.Facade;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theStartPreparesTheGame() throws Exception {
        File ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File incoming = new File(ext, "user-incoming");
        incoming.mkdirs();
        Files.write(new File(incoming, "slot_1").toPath(), new byte[] {1, 2, 3});
        // The ready marker makes the staging complete, so the start moves slot_1 in instead of
        // dropping it.
        Files.write(new File(incoming, "ready").toPath(), new byte[0]);
        // Clearing pads first shows that the start itself fills them in, here with an empty list
        // because this test adds no controllers.
        Facade.pads = null;

        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        File files = game.getFilesDir();
        assertEquals(files.getAbsolutePath(), Os.getenv("COTL_FILES"));
        assertEquals(ext.getAbsolutePath(), Os.getenv("COTL_EXTFILES"));
        assertEquals(game.getApplicationInfo().sourceDir, Os.getenv("COTL_APK"));
        assertEquals("yes", Os.getenv("MONO_REFLECTION_SERIALIZER"));
        // With no extra display modes set, the reported maximum is 60, against 120 in
        // GameJobsTest.
        assertEquals("60", Os.getenv("COTL_MAX_REFRESH"));
        // the test assets' pso folder is unpacked and announced
        File pso = new File(files, "pso");
        assertEquals(pso.getAbsolutePath(), Os.getenv("COTL_GSC_DIR"));
        assertEquals("pipeline states\n", new String(Files.readAllBytes(new File(pso, "shaders.bin").toPath())));
        assertTrue(new File(pso, "index.txt").isFile());
        assertNotNull(Os.getenv("COTL_PSO_CACHE"));
        // the staged import is moved in
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(ext, "user/slot_1").toPath()));
        assertFalse(incoming.exists());
        // the player's surface is in the window, and the facade has heard of the pads
        assertNotNull(GpuWatch.findSurface(game.getWindow().getDecorView()));
        assertEquals("", Facade.pads);
    }
}

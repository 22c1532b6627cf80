// The host's part of the start (README): launches MainActivity under Robolectric as a phone's
// launcher would, with the app's log on standard output, then tells what the start left.
package com.lanvotro.port;

import android.system.Os;

import com.lanvotro.port.host.Facade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        for (String name : new String[] {"COTL_FILES", "COTL_EXTFILES", "COTL_APK",
                "MONO_REFLECTION_SERIALIZER", "COTL_MAX_REFRESH", "COTL_GSC_DIR", "COTL_PSO_CACHE"}) {
            System.out.println("env " + name + "=" + Os.getenv(name));
        }
        System.out.println("window: " + GpuWatch.findSurface(game.get().getWindow().getDecorView()));
        System.out.println("facade: pads '" + Facade.pads + "', paused " + Facade.paused);
        game.pause();
        System.out.println("facade after a pause: paused " + Facade.paused);
        game.stop().destroy();
    }
}

package com.meltevel.lokitime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: runs the replacement server from stubs/, then starts LokitimeApp and
 * MainActivity against it under Robolectric and writes the first screen to target/start-screen.png.
 * Run it with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        AppHost.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleFor(Constants.SPLASH_DELAY);
        System.out.println("Server at " + AppHost.server.url() + "; first screen written to "
                + AppHost.screenshot(activity, "start-screen.png").getAbsolutePath());
    }
}

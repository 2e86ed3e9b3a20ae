/*
 * Starts the app in its host, Robolectric, as the launcher does, prints what the screen shows and
 * draws it to target/screen.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.quariria.songs.bryou;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio588017 activity = host.launch();
        System.out.println(host.describeScreen(activity));
        host.screenshot(activity, new File("target/screen.png"));
        System.out.println("screenshot: target/screen.png");
    }
}

package jaltetix.phone;

import android.app.Activity;

import jaltetix.phone.guide.MainTabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app from its launcher to the main tab screen, whose texts it prints
 * and whose picture it saves as target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.prepareDevice();
        Activity screen = AppDriver.launchUntil(MainTabActivity.class);
        AppDriver.idle();
        for (String text : AppDriver.texts(screen.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        AppDriver.screenshot(screen, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}

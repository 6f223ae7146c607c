/*
 * Launches the app under Robolectric with native graphics so one screen can be looked at from the
 * command line. It starts the back end for the user system property (null when unset) and opens
 * the screen for the optional link property. It prints the activity's class name and visible text,
 * then writes a PNG to the png property (target/screen.png by default). The back end is stopped in
 * finally even when launching fails.
 */
package melnevex.libv3.ui.base;

import android.app.Activity;

import java.io.File;

import melnevex.standin.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: mvn -q test -Dtest=StartApp [-Duser=alice@example.com:alice-pass] [-Dlink=melnevex.melnevex://shop/audio/issue?id=4001]
 * Prints the screen as text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BackendStandIn backend = AppScreen.startBackend(System.getProperty("user"));
        try {
            Activity screen = AppScreen.launch(System.getProperty("link"));
            System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
            System.out.print(AppScreen.text(screen));
            File png = new File(System.getProperty("png", "target/screen.png"));
            AppScreen.png(screen, png);
            System.out.println("=== picture: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}

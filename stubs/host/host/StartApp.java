/*
 * The app's start here (README): the host launches StartActivity against the stand-in game
 * server, writes a screenshot of the screen reached to target/screen.png and prints its texts.
 */
package host;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {
    @Test
    public void start() throws Exception {
        launch();
        idleFor(2000);
        screenshot("target/screen.png");
        System.out.println("Server: " + server.apiUrl() + " socket: " + server.socketUrl());
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " -> target/screen.png");
        for (String text : texts()) {
            System.out.println("  " + text);
        }
    }
}

package com.brasavel.capsule;

import static org.junit.Assert.assertTrue;

import com.brasavel.capsule.ui.launch.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the server stand-in, then the launcher as Android starts it, through the splash to the screen
 * it reaches; each screen is written to target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        screen(welcome, "1-splash");
        idle(2000);
        screen(welcome, "2-after-splash");
        idle(2500);
        assertTrue(screen(welcome, "3-reached").exists());
    }
}

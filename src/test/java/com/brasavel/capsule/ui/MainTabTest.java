package com.brasavel.capsule.ui;

import static org.junit.Assert.assertEquals;

import com.brasavel.capsule.AppTest;
import com.brasavel.server.Store;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTabTest extends AppTest {
    @Test
    public void aMemberWithAWatchLandsOnTheMainScreen() throws Exception {
        Store.Member m = member("mum@example.com", "secret1", "13900000000");
        Store.Watch w = boundWatch(m, "18", "Lily");
        MainTabActivity main = mainScreen(m, "secret1");
        idle(1000);
        screen(main, "main");
        assertEquals(w.id, main.getmCurrentHolder().getHolderId());
    }
}

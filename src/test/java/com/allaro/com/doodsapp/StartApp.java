/*
 * Launches the app from its launcher screen with permissions granted, prints which screen it
 * reached along with its texts, and saves that screen as a PNG.
 */
package com.allaro.com.doodsapp;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: launches the app from its launcher screen against the backend
 * stand-in, prints the screen it reaches and its texts, and saves a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity screen = startApp();
        // The path is relative to the working directory; screenshot creates its parent folder.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        screenshot(screen, png);
        System.out.println("Dutsapp reached " + screen.getClass().getSimpleName() + ", showing:\n"
                + texts(screen.getWindow().getDecorView()) + "Screenshot: " + png);
    }
}

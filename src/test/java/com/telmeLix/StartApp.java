/*
 * A runnable walk-through rather than a check: it prepares the device and opens the home screen
 * through AppDriver. It then prints the class of each screen recorded in driver.screens and saves
 * a picture of the home window's decor view. It asserts nothing, so it fails only if a step
 * throws.
 */
package com.telmeLix;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: runs the app from its launcher, BeginActivity, as a user starts it, follows each
 * started activity to the home screen, writes that screen to target/screens/home.png and prints
 * the screens reached. Run with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        AppDriver.prepareDevice();
        Activity home = driver.openHome();
        for (Activity screen : driver.screens) {
            System.out.println("screen reached: " + screen.getClass().getName());
        }
        File png = new File("target/screens/home.png");
        AppDriver.savePng(AppDriver.draw(home.getWindow().getDecorView()), png);
        System.out.println("home screen written to " + png);
    }
}

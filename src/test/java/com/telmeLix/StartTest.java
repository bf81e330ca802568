/*
 * Robolectric tests of the way into the app. The first starts BeginActivity and builds the home
 * screen from the intent that activity sent. It then taps each of the eight grid tiles in turn,
 * checks which screen opens, and brings home back through pause and resume between taps. The
 * second leaves home with back and opens it again in the same process.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.galleries.BgdEraserGallery;
import com.telmeLix.galleries.BlenderGallery;
import com.telmeLix.galleries.ColorSplashGallery;
import com.telmeLix.galleries.FaceSwapGallery;
import com.telmeLix.galleries.FreeHandGallery;
import com.telmeLix.galleries.MirrorGallery;
import com.telmeLix.galleries.PipGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start: the launcher opens the home grid, and each tile opens its feature's first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeGridHasOneTilePerShippedFeatureAndEachTileOpensItsGallery() throws Exception {
        AppDriver.prepareDevice();
        AppDriver driver = new AppDriver();
        driver.start(BeginActivity.class);
        // getNextStartedActivity takes the intent BeginActivity started, and setup() runs the home
        // screen through create, start and resume with it.
        Intent homeIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<NewStartActivity> home = Robolectric.buildActivity(NewStartActivity.class, homeIntent).setup();
        AppDriver.idle();

        RecyclerView grid = (RecyclerView) home.get().findViewById(R.id.optionsGridView);
        // the tiles in the order NewStartActivity adds them, each with the screen its tap opens
        Class<?>[] opens = {MirrorGallery.class, ChoseCollageActivity.class, PipGallery.class, BlenderGallery.class,
                FreeHandGallery.class, BgdEraserGallery.class, ColorSplashGallery.class, FaceSwapGallery.class};
        // Both counts must be eight, the adapter's items and the laid-out children, because each
        // tap below reaches a tile as a child view by index.
        assertEquals(opens.length, grid.getAdapter().getItemCount());
        assertEquals(opens.length, grid.getChildCount());

        for (int i = 0; i < opens.length; i++) {
            AppDriver.click(grid.getChildAt(i).findViewById(R.id.itemLogo));
            Activity screen = driver.follow();
            assertEquals(opens[i], screen.getClass());
            // The class name is the failure message, so a screen that finishes itself at once is
            // named in the failure.
            assertFalse(screen.getClass().getSimpleName(), screen.isFinishing());
            // the user comes back to the home grid, which takes taps again once resumed
            home.pause().resume();
        }
    }

    @Test
    public void homeOpensAgainAfterTheUserLeftItWithBack() throws Exception {
        AppDriver driver = new AppDriver();
        Activity home = driver.openHome();
        home.onBackPressed();
        // Back on the home grid finishes it.
        assertTrue(home.isFinishing());

        // same process: the icons stay loaded, the splash is due again
        Activity again = driver.openHome();
        assertEquals(NewStartActivity.class, again.getClass());
        // All eight tiles are laid out again on the second opening.
        assertEquals(8, ((RecyclerView) again.findViewById(R.id.optionsGridView)).getChildCount());
    }
}

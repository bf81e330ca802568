/*
 * Robolectric tests of the mirror flow. Each writes a test photo, opens MirrorEditorActivity from
 * the Mirror tile, and looks for left-right or top-bottom symmetry with mirrored, either in the
 * frame as drawn (screen) or in the picture Finish shows (finish). The photo from
 * writeAsymmetricPhoto is symmetric in neither direction, so any symmetry found must come from the
 * layout. The editor field holds the editor that openEditor reached, and later clicks go to it.
 * Before each test, tasks are set to run inline and the stored ratio is set to 1:1.
 */
package com.telmeLix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.helpers.PreferenceStore;
import com.telmeLix.helpers.mirror.MaskableFrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Mirror a photo (home grid → Mirror tile → MirrorGallery → MirrorEditorActivity → Finish). */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    private final AppDriver driver = new AppDriver();
    private Activity editor;

    @Before
    public void runTasksInline() {
        // the pickers load their items in AsyncTasks
        AppDriver.runTasksInline();
        // The frame ratio an editor saved stays in the preferences; a fresh install starts with the first configured, 1:1.
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).putString("AspectKey", "1:1");
    }

    @Test
    public void finishShowsThePhotoMirroredInTheCurrentLayout() throws Exception {
        openEditor(writeAsymmetricPhoto());
        // The first layout is symmetric left to right only.
        Bitmap first = finish(); // layout 1: two halves side by side
        assertTrue(mirrored(first, true));
        assertFalse(mirrored(first, false));

        // The last recorded screen is Finish, and Back returns to the editor.
        AppDriver.click(driver.screens.get(driver.screens.size() - 1).findViewById(R.id.buttonBack)); // back to the editor
        AppDriver.click(editor.findViewById(R.id.toolOption2)); // next: layout 2, one half above the other
        Bitmap second = finish();
        assertTrue(mirrored(second, false));
        assertFalse(mirrored(second, true));
    }

    @Test
    public void layoutsStopAtTheEndsAndThePickedLayoutIsBuilt() throws Exception {
        openEditor(writeAsymmetricPhoto());
        View previous = editor.findViewById(R.id.toolOption1), next = editor.findViewById(R.id.toolOption2);
        // On the first layout Previous is dimmed to half alpha, and tapping it must leave the
        // frame unchanged.
        Bitmap firstLayout = screen();
        assertEquals(0.5f, previous.getAlpha(), 0);
        AppDriver.click(previous);
        assertTrue(firstLayout.sameAs(screen()));

        AppDriver.click(editor.findViewById(R.id.toolOption3)); // edit opens the layout picker
        // numOfMirrors holds the number of layouts, so count minus one is the last index; with 12
        // layouts it would be 11.
        AppDriver.pick(Integer.parseInt(editor.getString(R.string.numOfMirrors)) - 1); // the last layout
        Bitmap lastLayout = screen();
        assertFalse(firstLayout.sameAs(lastLayout));
        // On the last layout Next is dimmed and Previous is active again, and tapping Next changes
        // nothing.
        assertEquals(0.5f, next.getAlpha(), 0);
        assertEquals(1f, previous.getAlpha(), 0);
        AppDriver.click(next);
        assertTrue(lastLayout.sameAs(screen()));

        AppDriver.click(editor.findViewById(R.id.toolOption3));
        AppDriver.pick(10); // layout 11: four quarters, mirrored both ways
        Bitmap quarters = screen();
        assertTrue(mirrored(quarters, true));
        assertTrue(mirrored(quarters, false));
    }

    @Test
    public void dragAndFilterChangeEveryPane() throws Exception {
        openEditor(writeAsymmetricPhoto());
        Bitmap before = screen();
        // The drag moves the photo inside every pane together, so the frame changes but stays
        // mirrored.
        AppDriver.drag(EditorActivity.centerContainer, 100, 100, 80, 70, 1);
        Bitmap dragged = screen();
        assertFalse(before.sameAs(dragged));
        assertTrue(mirrored(dragged, true));

        AppDriver.click(editor.findViewById(R.id.toolOption4)); // filter
        AppDriver.pick(13); // a filter that darkens plain colours
        Bitmap filtered = screen();
        int w = filtered.getWidth(), h = filtered.getHeight();
        // Pixels 2 in from the left and right edges at mid height must both change, so the filter
        // reached panes on both sides.
        assertTrue(filtered.getPixel(2, h / 2) != dragged.getPixel(2, h / 2));
        assertTrue(filtered.getPixel(w - 3, h / 2) != dragged.getPixel(w - 3, h / 2));
        assertTrue(mirrored(filtered, true));
    }

    @Test
    public void anUnreadablePhotoClosesTheEditorWithAMessage() throws Exception {
        AppDriver.prepareDevice();
        // Bytes that do not decode as an image must give the error toast and close the editor.
        openEditor(AppDriver.writePhoto("broken.jpg", "not a picture".getBytes("UTF-8"), 100));
        assertEquals(editor.getString(R.string.error_photos), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPaneBackgroundRedrawnForItsPressedStateLeavesThePaneMask() throws Exception {
        openEditor(writeAsymmetricPhoto());
        // The first child of mirrorHolder is a pane; a pressed-state background change must not
        // replace its mask.
        MaskableFrameLayout pane = (MaskableFrameLayout) ((MirrorEditorActivity) editor).mirrorHolder.getChildAt(0);
        Drawable mask = pane.getDrawableMask();
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.YELLOW));
        background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        pane.setBackground(background);
        // Pressing makes the background switch to its pressed state and ask for a redraw.
        pane.setPressed(true); // the background changes to its pressed look and asks to be redrawn
        assertSame(mask, pane.getDrawableMask());
    }

    /** Home grid → Mirror tile → MirrorGallery: taps the newest photo; returns once the editor has laid it out. */
    private void openEditor(File photo) throws Exception {
        AppDriver.tapCell(driver.openFeature(2), 0); // one pick returns it
        // The editor is kept in the field for later clicks and lookups.
        editor = driver.follow();
        AppDriver.focus(editor);
    }

    private static Bitmap screen() {
        return AppDriver.draw(EditorActivity.centerContainer);
    }

    /** Presses Finish and returns (a copy of) the picture FinishActivity shows. */
    private Bitmap finish() {
        // Copies the bitmap so a later finish cannot change a picture that is still being
        // compared.
        return AppDriver.shownPicture(driver.finish(editor)).copy(Bitmap.Config.ARGB_8888, false);
    }

    /** True when the picture matches itself mirrored left to right (or top to bottom), within JPEG noise. */
    private static boolean mirrored(Bitmap b, boolean leftRight) {
        int w = b.getWidth(), h = b.getHeight();
        // Steps 7 pixels at a time, 2 in from each edge, and compares each pixel with its mirror
        // position.
        for (int y = 2; y < h - 2; y += 7) {
            for (int x = 2; x < w - 2; x += 7) {
                int p = b.getPixel(x, y);
                int q = leftRight ? b.getPixel(w - 1 - x, y) : b.getPixel(x, h - 1 - y);
                // A summed channel difference over 60 fails; pure red against green is 510, while
                // JPEG noise stays well below the limit.
                if (Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q)) > 60) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A photo unlike its mirror images: a red band on the left, a blue band on the top right, green elsewhere. */
    private static File writeAsymmetricPhoto() throws Exception {
        AppDriver.prepareDevice();
        // In a 320 by 240 image, red covers columns 0 to 100 at full height and blue covers
        // columns 100 to 320 in the top 60 rows, so mirroring moves the red band to the right or
        // the blue band to the bottom.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 100, 240, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(100, 0, 320, 60, paint);
        return AppDriver.writePhoto("asymmetric.jpg", bitmap, 100);
    }
}

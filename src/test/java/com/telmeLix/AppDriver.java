/*
 * Runs the app's screens under Robolectric and acts on them as a user would. start records each
 * activity with its controller in two parallel lists, so controller and returnTo work only for
 * screens this driver started. follow turns the intents the app started into running screens, and
 * openHome, tapTile and finish chain through the app's flow with it. The static helpers tap, drag,
 * pick, draw and write sample files. Nearly every action ends by idling the main looper, so posted
 * work is done before the test checks.
 */
package com.telmeLix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Love.Text.Photo.Booth.Studio.R;
import com.telmeLix.customComponents.PickerDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric as a user would: starts activities and follows each startActivity. */
public final class AppDriver {

    /**
     * Every screen started, oldest first; screens[i] belongs with controllers[i].
     */
    public final List<Activity> screens = new ArrayList<Activity>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

    /** Storage permission granted and the sample photos of stubs/photos in the device's picture folder. */
    public static File prepareDevice() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so screens that read the picture folder do not stop at a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // Relative to the test run's working directory; samples are copied over any files of the
        // same name.
        File[] samples = new File("stubs/photos").listFiles();
        for (File sample : samples) {
            Files.copy(sample.toPath(), new File(pictures, sample.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return pictures;
    }

    /** Starts the activity that the intent names, through its whole lifecycle to resumed. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            // The intent must name its component; taking the class from that name lets any started
            // intent be followed.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, post-create and resume, and makes it
            // visible.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            T activity = controller.get();
            screens.add(activity);
            controllers.add(controller);
            // Runs what the activity posted while starting, so it is ready when returned.
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends Activity> T start(Class<T> type) {
        return start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The screen comes to the front again once those above it are closed. */
    public void returnTo(Activity screen) {
        // The screen gets onPause and then onResume, as when a screen above it closes.
        controller(screen).pause().resume();
        idle();
    }

    /** What runs the screen's lifecycle, e.g. to stop it as when the user leaves the app. */
    public ActivityController<? extends Activity> controller(Activity screen) {
        // indexOf gives -1 for a screen not started here, and get(-1) throws.
        return controllers.get(screens.indexOf(screen));
    }

    /** Starts every activity started since the last call, in order, and returns the last one. */
    public Activity follow() {
        // Robolectric hands the started intents back newest first.
        List<Intent> started = new ArrayList<Intent>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Adding each intent at index 0 restores start order: if A and then B were started, B
            // comes out first and the list ends as A, B.
            started.add(0, next);
        }
        Activity last = null;
        for (Intent intent : started) {
            // Intents started during these starts are not in the list and are left for the next
            // follow.
            last = start(intent);
        }
        // null when nothing was started.
        return last;
    }

    /** Starts the app at its launcher, BeginActivity, and returns the home grid it opens. */
    public Activity openHome() {
        // The launcher starts the home grid itself; follow then starts it here.
        start(BeginActivity.class);
        return follow();
    }

    /** Taps the home grid's tile with this tag and returns the screen it opens. */
    public Activity tapTile(Activity home, int tileTag) {
        // Tiles share the itemLogo id, so only the tag tells them apart.
        click(findByTag(home.getWindow().getDecorView(), R.id.itemLogo, tileTag));
        return follow();
    }

    /** From the launcher, the home grid's tile with this tag: returns the feature's first screen (its gallery). */
    public Activity openFeature(int tileTag) {
        return tapTile(openHome(), tileTag);
    }

    /** Presses the editor's Finish button and returns the finish screen it opens. */
    public FinishActivity finish(Activity editor) {
        click(editor.findViewById(R.id.buttonFinish));
        Activity next = follow();
        // Fails the test if Finish opened another screen or none.
        assertTrue(next instanceof FinishActivity);
        return (FinishActivity) next;
    }

    /** The picture the finish screen shows. */
    public static Bitmap shownPicture(Activity finish) {
        // Needs the finish image to hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) finish.findViewById(R.id.finishImageView)).getDrawable()).getBitmap();
    }

    /** The first view under root with this id and tag. */
    public static View findByTag(View root, int id, Object tag) {
        // Searches depth first, each parent before its children, so the first match in layout
        // order wins; equals is called on tag, so tag must not be null.
        if (root.getId() == id && tag.equals(root.getTag())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByTag(((ViewGroup) root).getChildAt(i), id, tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the cell at this index of a gallery's grid. */
    public static void tapCell(Activity gallery, int index) {
        // getChildAt counts laid-out children, so the index counts from the first cell on screen,
        // and the grid must already be laid out.
        click(((RecyclerView) gallery.findViewById(R.id.gridGallery)).getChildAt(index));
    }

    /** The window gets focus, as when the activity shows; screens lay out and load on their first focus. */
    public static void focus(Activity activity) {
        activity.onWindowFocusChanged(true);
        idle();
    }

    /**
     * Taps the item at this position of the picker dialog that shows, once its window has focus (it
     * loads its items on the first) and the items are in; the pick closes the picker.
     */
    public static void pick(int position) throws InterruptedException {
        PickerDialog picker = (PickerDialog) ShadowDialog.getLatestDialog();
        picker.onWindowFocusChanged(true);
        // waitUntil returns after about 10 s even if loading is still set, and the lookups below
        // then fail.
        waitUntil(() -> !picker.loading);
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.dialogGridView);
        // Scrolling first lays out the holder for the position; otherwise
        // findViewHolderForAdapterPosition gives null for an item off screen.
        grid.scrollToPosition(position);
        idle();
        click(grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imgQueue));
        // The pick must have closed the picker.
        assertFalse(picker.isShowing());
    }

    /** Hands the finished activity's result back to the activity that started it for a result. */
    public static void deliverResult(Activity caller, Activity finished) {
        // The finished activity's starting intent pairs the result with the caller's request; its
        // result code and data are passed on.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The user refuses the permission request. */
    public static void deny(Activity activity, ShadowActivity.PermissionsRequest request) {
        // Sends one denied entry, whatever permissions the request listed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** AsyncTasks run where they are started, so their results are there when the test looks. */
    public static void runTasksInline() {
        // Replaces the executor with one that runs each task at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Idles the main looper until the condition holds (work done on other threads), for at most 10 s. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Idles first, so a condition already met by queued main-thread work passes without
        // sleeping.
        idle();
        // 500 tries 20 ms apart make about 10 s. Running out is not a failure here; the caller's
        // next check reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public static void idle() {
        // Runs every task now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        // performClick calls the click listener directly, without touch events.
        view.performClick();
        idle();
    }

    /** Draws a view as it shows on screen. */
    public static Bitmap draw(View view) {
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** One finger from (x0, y0) to (x1, y1) in this many even moves, 10 ms apart. */
    public static void drag(View view, float x0, float y0, float x1, float y1, int moves) {
        long t = SystemClock.uptimeMillis();
        // All events share down time t and metaState 0; only their event times step by 10 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= moves; i++) {
            // Example: from (0, 0) to (100, 0) in 4 moves gives x = 25, 50, 75, 100, and the up
            // comes 10 ms after the last move.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / moves, y0 + (y1 - y0) * i / moves, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * (moves + 1), MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** The pixel is within 16 of the colour in each channel. */
    public static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        // Largest difference over red, green and blue, with alpha ignored: an expected red of 200
        // passes anywhere from 184 to 216.
        int diff = Math.max(Math.abs(Color.red(actual) - Color.red(expected)),
                Math.max(Math.abs(Color.green(actual) - Color.green(expected)), Math.abs(Color.blue(actual) - Color.blue(expected))));
        assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(actual) + ", expected " + Integer.toHexString(expected), diff <= 16);
    }

    /** A photo whose left half has one colour and right half another (the same colour for a plain photo). */
    public static Bitmap halves(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        // Integer half: with width 5 the right colour covers columns 2 to 4.
        new Canvas(bitmap).drawRect(width / 2, 0, width, height, paint);
        return bitmap;
    }

    /**
     * Writes the bitmap into the picture folder (JPEG for a .jpg name, else PNG), dated this many
     * seconds from now: the galleries list the newest first.
     */
    public static File writePhoto(String name, Bitmap bitmap, int secondsAhead) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Quality 95 matters only for JPEG; PNG is lossless and ignores it.
        bitmap.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, data);
        return writePhoto(name, data.toByteArray(), secondsAhead);
    }

    public static File writePhoto(String name, byte[] data, int secondsAhead) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
        Files.write(file.toPath(), data);
        // secondsAhead * 1000L is a long product, so large offsets do not overflow an int.
        file.setLastModified(System.currentTimeMillis() + secondsAhead * 1000L);
        return file;
    }

    public static void savePng(Bitmap bitmap, File file) throws IOException {
        // Creates any missing folders so the file can be opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

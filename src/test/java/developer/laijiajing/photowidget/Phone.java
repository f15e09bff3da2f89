/*
 * Plays the phone for the Robolectric tests that extend it. Static helpers write JPEGs into
 * MediaStore albums, place widgets through the shadow AppWidgetManager, and store and read widget
 * records through PhotoControl. Others reach the latest dialog's grid and send synthetic pinch and
 * drag touches. widgetOnMiddlePhoto fills the instance fields with the usual gallery and widget,
 * and reset runs after each test to clear process-wide state in Glide, PhotoControl and
 * BillingHelper.
 */
package developer.laijiajing.photowidget;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do as the phone: its gallery, its home screen and a finger. */
public class Phone {
    /**
     * Set by widgetOnMiddlePhoto: camera is alone in DCIM, and oldest, middle and newest are the
     * Pictures photos dated 100, 200 and 300.
     */
    protected Uri camera, oldest, middle, newest;
    /**
     * The widget placed by widgetOnMiddlePhoto; its record points at middle.
     */
    protected int widgetid;

    /**
     * Fills the gallery (DCIM with one photo, then Pictures with three from oldest to newest, the
     * middle one 1200 px wide) and places a widget that shows the middle photo in frame.
     */
    protected void widgetOnMiddlePhoto(int frame) throws Exception {
        camera = addImage("DCIM", 50, 600, 600);
        oldest = addImage("Pictures", 100, 600, 600);
        middle = addImage("Pictures", 200, 1200, 900);
        newest = addImage("Pictures", 300, 600, 600);
        widgetid = placeWidget();
        record(widgetid, middle.toString(), "Pictures", frame);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Puts a JPEG of the given size into the gallery's album ("DCIM" or "Pictures"). */
    public static Uri addImage(String album, long dateModified, int width, int height) throws Exception {
        Uri uri = addFile(album, dateModified);
        // ImageIO writes a real JPEG, so decoders see the requested width and height.
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        return uri;
    }

    /** Puts a .jpg into the gallery's album that holds no image, so that it decodes to null. */
    public static Uri addUnreadable(String album, long dateModified) throws Exception {
        // Makes Robolectric's BitmapFactory return null for bytes that are not an image, instead
        // of a fake bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri uri = addFile(album, dateModified);
        try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
            out.write("not a photo".getBytes());
        }
        return uri;
    }

    /**
     * The display name comes from dateModified, so 200 gives img200.jpg; the trailing slash in
     * RELATIVE_PATH makes the album a folder.
     */
    private static Uri addFile(String album, long dateModified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "img" + dateModified + ".jpg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateModified);
        return app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static ShadowAppWidgetManager home() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** Places a widget through the app's provider. */
    public static int placeWidget() {
        // The shadow creates the widget, runs the provider's onUpdate for it and returns its id.
        return home().createWidget(PhotoWidgetProvider.class, R.layout.frame_double_classic);
    }

    /**
     * Stores a record directly through PhotoControl and returns the Photo, so a test can change it
     * and update it.
     */
    public static Photo record(int widgetid, String path, String album, int frame) {
        Photo photo = new Photo();
        photo.setWidgetId(widgetid);
        photo.setPath(path);
        photo.setAlbum(album);
        photo.setFrame(frame);
        PhotoControl.get(app()).addPhoto(photo);
        return photo;
    }

    public static Photo stored(int widgetid) {
        return PhotoControl.get(app()).getPhoto(widgetid);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of a 10 ms sleep followed by a main-looper idle, about two seconds
        // in all, so that background loads can post their results; fails if the condition is still
        // false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    public static boolean shows(ImageView view) {
        return view.getDrawable() != null;
    }

    public static Dialog dialog() {
        // The most recently shown dialog, as Robolectric records it.
        return ShadowDialog.getLatestDialog();
    }

    /** The item at position in the dialog's grid, laid out as the screen would. */
    public static View item(int position) {
        RecyclerView grid = dialog().findViewById(R.id.recycler_view);
        // A measure and layout pass at 640 by 960 makes the RecyclerView create its child views;
        // position is a child index, which matches the adapter position while the grid is
        // unscrolled.
        grid.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 640, 960);
        return grid.getChildAt(position);
    }

    public static int items() {
        return ((RecyclerView) dialog().findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /** Two fingers spread from 100 px apart to 500 px apart. */
    public static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        // Pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP name
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 50, 1));
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | second, 50, 2));
        // d steps through 100, 150, 200 and 250, so the gap of 2d grows from 100 to 500 over 80
        // ms.
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(fingers(t + 20 * i, MotionEvent.ACTION_MOVE, 50 + 50 * i, 2));
        view.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_POINTER_UP | second, 250, 2));
        view.dispatchTouchEvent(fingers(t + 100, MotionEvent.ACTION_UP, 250, 1));
    }

    /** One finger drags 200 px left and up. */
    public static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 400, 0));
        // Both coordinates fall 50 px a step: 350, 300, 250, 200.
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 400 - 50 * i, 400 - 50 * i, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 200, 0));
    }

    /** count fingers at (300 - d, 300) and (300 + d, 300). */
    private static MotionEvent fingers(long t, int action, float d, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 300 - d : 300 + d;
            coords[i].y = 300;
        }
        // downTime and eventTime are both t; precision is 1, and every other field after the
        // coordinates is 0.
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Forgets what the app holds across tests: its store, its purchase helper and Glide. */
    @After
    public void reset() throws Exception {
        // Glide keeps a process-wide instance; tearing it down lets the next test set up its own.
        Glide.tearDown();
        // Static fields outlive a test in the same JVM, so they are nulled by reflection.
        clear(PhotoControl.class, "sPhotoControl");
        // With context null, isPurchased reports false until setup runs again.
        clear(helpers.BillingHelper.class, "context");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        // Passing null as the target object limits this to static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}

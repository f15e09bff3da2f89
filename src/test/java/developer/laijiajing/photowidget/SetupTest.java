/*
 * Robolectric tests for the path from a newly placed widget through WidgetSetup to a stored photo,
 * and for the record store itself. They tap the widget's photo view, start the activity the tap
 * names, drive the album dialog through Phone's grid helpers, and check the stored record and the
 * widget's new view.
 */
package developer.laijiajing.photowidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest extends Phone {

    private Intent tap(int widgetid) {
        // Returns the activity the click started, or null if it started none;
        // getNextStartedActivity also consumes that intent.
        home().getViewFor(widgetid).findViewById(R.id.photo).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void placedWidgetOpensSetupAndRemovedWidgetLosesItsRecord() {
        int widgetid = placeWidget();
        Intent intent = tap(widgetid);
        assertEquals(WidgetSetup.class.getName(), intent.getComponent().getClassName());
        assertEquals(widgetid, intent.getIntExtra("widgetid", -1));

        record(widgetid, "content://media/external/images/media/1", "DCIM", 1);
        // The deleted broadcast goes through onReceive, which hands the ids to onDeleted.
        new PhotoWidgetProvider().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid));
        assertNull(stored(widgetid));
    }

    @Test
    public void widgetWithAPhotoKeepsItOnUpdate() {
        int widgetid = placeWidget();
        record(widgetid, "content://media/external/images/media/1", "DCIM", 1);
        // With the placement's listener cleared, the tap can start something only if onUpdate
        // pushed new views, so null shows that the widget was skipped.
        home().getViewFor(widgetid).findViewById(R.id.photo).setOnClickListener(null);
        new PhotoWidgetProvider().onUpdate(app(), AppWidgetManager.getInstance(app()), new int[]{widgetid});
        assertNull(tap(widgetid));
    }

    @Test
    public void setupShowsAlbumsAndPutsTheChosenPhotoOnTheWidget() throws Exception {
        Uri camera = addImage("DCIM", 100, 1200, 900);
        addImage("Pictures", 200, 600, 600);
        addImage("Pictures", 300, 600, 600);
        grantStorage();
        int widgetid = placeWidget();
        WidgetSetup setup = Robolectric.buildActivity(WidgetSetup.class, tap(widgetid)).setup().get();

        assertEquals(2, items());
        // Pictures, which holds the later-dated photos, is listed before DCIM.
        assertEquals("Pictures", ((TextView) item(0).findViewById(R.id.text)).getText().toString());
        assertEquals("DCIM", ((TextView) item(1).findViewById(R.id.text)).getText().toString());
        // Pictures also holds two items, so the count alone can't tell an album from the album
        // list; back returns to the two albums.
        item(0).performClick();
        assertEquals(2, items());
        dialog().findViewById(R.id.back).performClick();
        assertEquals(2, items());
        // DCIM's only photo is chosen, which ends setup; a widget set up this way starts on frame
        // 1.
        item(1).performClick();
        assertEquals(1, items());
        item(0).performClick();

        assertTrue(setup.isFinishing());
        Photo photo = stored(widgetid);
        assertEquals(camera.toString(), photo.getPath());
        assertEquals("DCIM", photo.getAlbum());
        assertEquals(1, photo.getFrame());
        assertTrue(shows((ImageView) home().getViewFor(widgetid).findViewById(R.id.photo)));
        // Once a photo is stored, the same tap opens WidgetSlide for this widget instead of setup.
        Intent slide = tap(widgetid);
        assertEquals(WidgetSlide.class.getName(), slide.getComponent().getClassName());
        assertEquals(widgetid, slide.getIntExtra("widgetid", -1));
    }

    @Test
    public void unreadablePhotoIsStillRecordedAndEndsSetup() throws Exception {
        // The only image is unreadable, so there is one album: the first click opens it and the
        // second picks the broken photo.
        Uri broken = addUnreadable("DCIM", 100);
        grantStorage();
        int widgetid = placeWidget();
        WidgetSetup setup = Robolectric.buildActivity(WidgetSetup.class, tap(widgetid)).setup().get();
        item(0).performClick();
        item(0).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(broken.toString(), stored(widgetid).getPath());
    }

    @Test
    public void closingTheGalleryEndsSetup() {
        grantStorage();
        // Built without the tap's intent, so there is no widgetid extra.
        WidgetSetup setup = Robolectric.buildActivity(WidgetSetup.class).setup().get();
        dialog().dismiss();
        // Dismiss listeners run from the main looper's queue, so the looper is idled before
        // checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void deniedPermissionClosesSetup() {
        // Storage is not granted here, so the screen asks for it on start.
        WidgetSetup setup = Robolectric.buildActivity(WidgetSetup.class).setup().get();
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(setup).getLastRequestedPermission().requestedPermissions[0]);
        setup.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(setup.isFinishing());
    }

    @Test
    public void storeKeepsOneRecordPerWidget() {
        PhotoControl store = PhotoControl.get(app());
        // Ids 7 and 8 need no placed widgets; records are looked up by WidgetId.
        assertNull(store.getPhoto(7));
        record(7, "content://a", "DCIM", 1);
        Photo photo = record(8, "content://b", "Pictures", 2);
        photo.setFrame(13);
        photo.setPath("content://c");
        // Editing the returned Photo and calling updatePhoto rewrites widget 8's record; widget
        // 7's stays as written.
        store.updatePhoto(photo);

        assertEquals(13, store.getPhoto(8).getFrame());
        assertEquals("content://c", store.getPhoto(8).getPath());
        assertEquals("content://a", store.getPhoto(7).getPath());
        store.deletePhoto(7);
        // After 7 is deleted, only widget 8's record is listed.
        List<Photo> all = store.getPhotos();
        assertEquals(1, all.size());
        assertEquals(8, all.get(0).getWidgetId());
        assertEquals("Pictures", all.get(0).getAlbum());
    }
}

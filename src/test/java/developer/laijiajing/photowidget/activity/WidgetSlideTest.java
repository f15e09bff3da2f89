/*
 * Robolectric tests for WidgetSlide in the activity package, driven through its view and button
 * fields rather than layout ids. Each test records a widget on the middle Pictures photo in frame
 * 4 and grants storage itself, so the permission request, grant and denial can be checked. The
 * tests cover a missing record, browsing and applying, the album and size dialogs, an unreadable
 * image, zoom and pan, and a purchase made from the banner that the screen picks up on resume.
 */
package developer.laijiajing.photowidget.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import developer.laijiajing.photowidget.IapActivity;
import developer.laijiajing.photowidget.Phone;
import developer.laijiajing.photowidget.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetSlideTest extends Phone {
    @Before
    public void setUp() throws Exception {
        widgetOnMiddlePhoto(4);
    }

    /** Opens the screen as the tap that its updateWidget sets does. */
    private ActivityController<WidgetSlide> open(int id) {
        return Robolectric.buildActivity(WidgetSlide.class, new Intent(app(), WidgetSlide.class).putExtra("widgetid", id)).setup();
    }

    /**
     * Granting first lets the screen load without asking.
     */
    private WidgetSlide openGranted() {
        grantStorage();
        return open(widgetid).get();
    }

    @Test
    public void missingRecordIsLoggedAndCloses() {
        grantStorage();
        // widgetid + 1 has no record: the screen finishes and logs 'Failed to load photo!' at
        // error level under PhotoWidget, checked as the first log for that tag.
        assertTrue(open(widgetid + 1).get().isFinishing());
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("PhotoWidget").get(0);
        assertEquals(Log.ERROR, log.type);
        assertEquals("Failed to load photo!", log.msg);
    }

    @Test
    public void browsesTheAlbumAndAppliesThePhotoInItsSizesLayout() throws Exception {
        WidgetSlide slide = openGranted();
        waitFor(() -> shows(slide.photoView));
        // prev moves toward newer photos: the first press reaches newest, and the second stays
        // there at the album's end.
        slide.prevButton.performClick();
        slide.prevButton.performClick();
        slide.applyButton.performClick();
        assertEquals(newest.toString(), stored(widgetid).getPath());
        assertEquals(app().getString(R.string.photo_applied), ShadowToast.getTextOfLatestToast());

        // Three nexts reach oldest; applying keeps the stored frame 4.
        for (int i = 0; i < 3; i++)
            slide.nextButton.performClick();
        slide.applyButton.performClick();
        assertEquals(oldest.toString(), stored(widgetid).getPath());
        assertEquals(4, stored(widgetid).getFrame());
        // In this frame, the widget's image is the photoview view.
        assertTrue(shows(home().getViewFor(widgetid).findViewById(R.id.photoview)));
    }

    @Test
    public void albumButtonAppliesTheGallerysChoice() {
        openGranted().albumButton.performClick();
        // Item 1 in the album list is DCIM, and item 0 inside it is its only photo.
        item(1).performClick();
        item(0).performClick();
        assertEquals("DCIM", stored(widgetid).getAlbum());
        assertEquals(camera.toString(), stored(widgetid).getPath());
    }

    @Test
    public void sizeButtonStoresTheChosenSize() {
        openGranted().sizeButton.performClick();
        // The size dialog marks mg for the stored frame 4; choosing iw stores 2, and the widget
        // still shows the photo.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.mg_checked).getVisibility());
        dialog().findViewById(R.id.iw).performClick();
        assertEquals(2, stored(widgetid).getFrame());
        assertTrue(shows(home().getViewFor(widgetid).findViewById(R.id.photoview)));
    }

    @Test
    public void unreadablePhotoIsStoredButLeavesTheWidgetWithoutACrash() throws Exception {
        // Dated 400, the broken file is the newest, so two prev presses reach it; applying stores
        // its path without a crash.
        Uri broken = addUnreadable("Pictures", 400);
        WidgetSlide slide = openGranted();
        slide.prevButton.performClick();
        slide.prevButton.performClick();
        slide.applyButton.performClick();
        assertEquals(broken.toString(), stored(widgetid).getPath());
    }

    @Test
    public void backButtonLeaves() {
        WidgetSlide slide = openGranted();
        slide.backButton.performClick();
        assertTrue(slide.isFinishing());
    }

    @Test
    public void pinchLoadsTheFullImageAndDragPans() throws Exception {
        WidgetSlide slide = openGranted();
        waitFor(() -> shows(slide.photoView));
        pinch(slide.touchView);
        assertTrue(slide.photoView.getScaleX() > 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, ((BitmapDrawable) slide.photoView.getDrawable()).getBitmap().getWidth());
        drag(slide.touchView);
        assertTrue(slide.photoView.getScrollX() > 0);
    }

    @Test
    public void asksForStorageAndLoadsOnceGranted() throws Exception {
        WidgetSlide slide = open(widgetid).get();
        // Without a grant, the screen asks for storage on start and shows no photo; once the
        // permission is granted and the result reported, it loads.
        String[] asked = shadowOf(slide).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertFalse(shows(slide.photoView));
        grantStorage();
        slide.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shows(slide.photoView));
    }

    @Test
    public void deniedStorageCloses() {
        WidgetSlide slide = open(widgetid).get();
        // A denial reported with request code 1 closes the screen.
        slide.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(slide.isFinishing());
    }

    @Test
    public void purchaseFromTheBannerHidesItAndRebuildsTheSizeDialog() {
        grantStorage();
        ActivityController<WidgetSlide> controller = open(widgetid);
        WidgetSlide slide = controller.get();
        // An unpaid user sees the banner, and the size dialog opens on page_1.
        assertEquals(View.VISIBLE, slide.adBanner.getVisibility());
        slide.sizeButton.performClick();
        assertNotNull(dialog().findViewById(R.id.page_1));

        slide.adBanner.performClick();
        // The banner starts IapActivity for a result with request code 777; the purchase is then
        // recorded from that activity.
        ShadowActivity.IntentForResult buy = shadowOf(slide).getNextStartedActivityForResult();
        assertEquals(IapActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(777, buy.requestCode);
        IapActivity iap = Robolectric.buildActivity(IapActivity.class, buy.intent).setup().get();
        iap.findViewById(R.id.yes).performClick();
        BillingClient.recordPurchase(iap, iap.getString(R.string.premium_sku));

        // After pause and resume, the banner is gone, and the latest dialog, still showing, has
        // the remove_frame_checked mark.
        controller.pause().resume();
        assertEquals(View.GONE, slide.adBanner.getVisibility());
        assertNotNull(dialog().findViewById(R.id.remove_frame_checked));
        assertTrue(dialog().isShowing());
    }
}

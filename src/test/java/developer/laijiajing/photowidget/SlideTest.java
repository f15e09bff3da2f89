/*
 * Robolectric tests for WidgetSlide, the screen a widget's tap opens once it has a photo, together
 * with IapActivity and the paid flag. Each test starts with storage granted and a widget on the
 * middle of three Pictures photos in frame 1. The tests cover browsing and applying photos, the
 * frame dialog for free and paid users, zoom and pan, the banner, purchases online and offline,
 * restoring a purchase, and the review prompt. Whether the user has paid is read and written in
 * ia_purchase_data directly.
 */
package developer.laijiajing.photowidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlideTest extends Phone {
    @Before
    public void setUp() throws Exception {
        grantStorage();
        widgetOnMiddlePhoto(1);
    }

    /** Opens the slide screen as the widget's tap does, on the given launch. */
    private WidgetSlide open(int launch) {
        // Tests choose the launch through the count in ia_review_data: 1 gives the layout without
        // more_apps, 2 gives the free banner, and the review prompt appears on the open after 7.
        app().getSharedPreferences("ia_review_data", 0).edit().putInt("launch_count", launch).commit();
        return reopen();
    }

    private WidgetSlide reopen() {
        return Robolectric.buildActivity(WidgetSlide.class, new Intent(app(), WidgetSlide.class).putExtra("widgetid", widgetid)).setup().get();
    }

    private void click(View screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static boolean paid() {
        return app().getSharedPreferences("ia_purchase_data", 0).getBoolean("user_paid", false);
    }

    private static void pay() {
        // Sets the flag directly, as a purchase would; commit writes it before the next read.
        app().getSharedPreferences("ia_purchase_data", 0).edit().putBoolean("user_paid", true).commit();
    }

    private String startedActivity() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    private int widgetColour() {
        // Background colour of the widget's root view, or 0 when it has none; frames set it, so
        // frame 2 gives 0xFFFFFFFF.
        ColorDrawable background = (ColorDrawable) home().getViewFor(widgetid).getBackground();
        return background == null ? 0 : background.getColor();
    }

    @Test
    public void browsingStopsAtTheAlbumsEndsAndSelectAppliesThePhoto() throws Exception {
        WidgetSlide slide = open(2);
        waitFor(() -> shows(slide.photo));
        View screen = slide.getWindow().getDecorView();
        // Left moves toward newer photos: the first press reaches newest, and the second stays
        // there because the album ends.
        click(screen, R.id.left);
        click(screen, R.id.left);
        click(screen, R.id.select);
        assertEquals(newest.toString(), stored(widgetid).getPath());
        assertNotNull(ShadowToast.getLatestToast());

        // Three rights from newest pass middle and reach oldest, with one press left over at the
        // album's end.
        for (int i = 0; i < 3; i++)
            click(screen, R.id.right);
        click(screen, R.id.select);
        assertEquals(oldest.toString(), stored(widgetid).getPath());
        assertTrue(shows(home().getViewFor(widgetid).findViewById(R.id.photo)));
    }

    @Test
    public void photoOptionAppliesThePhotoChosenInTheGallery() {
        WidgetSlide slide = open(2);
        // The gallery lists DCIM as item 1, and item 0 inside it is its only photo.
        click(slide.getWindow().getDecorView(), R.id.photo_option);
        item(1).performClick();
        item(0).performClick();
        assertEquals("DCIM", stored(widgetid).getAlbum());
        assertEquals(camera.toString(), stored(widgetid).getPath());
    }

    @Test
    public void freeVersionAppliesFramesOneToEightAndSellsTheRest() {
        WidgetSlide slide = open(2);
        click(slide.getWindow().getDecorView(), R.id.frame_option);
        View frames = dialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, frames.findViewById(R.id.dc_checked).getVisibility());
        assertEquals(View.GONE, frames.findViewById(R.id.iw_checked).getVisibility());

        // iw stores frame 2 and turns the widget background white.
        click(frames, R.id.iw);
        assertEquals(2, stored(widgetid).getFrame());
        assertEquals(0xFFFFFFFF, widgetColour());
        assertEquals(View.VISIBLE, frames.findViewById(R.id.iw_checked).getVisibility());

        // For a free user, iobr is not applied; it opens IapActivity.
        click(frames, R.id.iobr);
        assertEquals(IapActivity.class.getName(), startedActivity());
        // Removing the frame first shows the confirmation page_2; confirming also opens
        // IapActivity, and the stored frame stays 2.
        click(frames, R.id.remove_frame);
        assertEquals(View.VISIBLE, frames.findViewById(R.id.page_2).getVisibility());
        click(frames, R.id.confirm_remove_frame);
        assertEquals(IapActivity.class.getName(), startedActivity());
        assertEquals(2, stored(widgetid).getFrame());

        // After paying, the open dialog applies frames again.
        pay();
        click(frames, R.id.dc);
        assertEquals(1, stored(widgetid).getFrame());
        assertEquals(View.VISIBLE, frames.findViewById(R.id.dc_checked).getVisibility());
    }

    @Test
    public void paidVersionAppliesEveryFrameAndCanRemoveIt() {
        pay();
        WidgetSlide slide = open(2);
        click(slide.getWindow().getDecorView(), R.id.frame_option);
        View frames = dialog().getWindow().getDecorView();
        // A paid user removes the frame at once: 13 is stored and the widget has no background;
        // iogr then stores 17 with background 0xFF9CCC65.
        click(frames, R.id.remove_frame);
        assertEquals(13, stored(widgetid).getFrame());
        assertEquals(0, widgetColour());
        assertEquals(View.VISIBLE, frames.findViewById(R.id.remove_frame_checked).getVisibility());
        click(frames, R.id.iogr);
        assertEquals(17, stored(widgetid).getFrame());
        assertEquals(0xFF9CCC65, widgetColour());
    }

    @Test
    public void pinchLoadsTheFullImageAndDragPans() throws Exception {
        WidgetSlide slide = open(2);
        waitFor(() -> shows(slide.photo));
        // Pinching the cover view zooms the photo view to a scale above 1 and at most 10.
        pinch(slide.photo_cover);
        assertTrue(slide.photo.getScaleX() > 1);
        assertTrue(slide.photo.getScaleX() <= 10);
        // Idling lets the full-size load finish: the bitmap then has the middle photo's 1200 px
        // width, and the loading view is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, ((BitmapDrawable) slide.photo.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, slide.photo_loading.getVisibility());

        // Dragging left and up on the zoomed photo scrolls it, so scrollX turns positive.
        drag(slide.photo_cover);
        assertTrue(slide.photo.getScrollX() > 0);
    }

    @Test
    public void unreadablePhotoCanBeZoomedAndSelectedWithoutACrash() throws Exception {
        // Dated 400, the broken file is the newest, so two lefts from middle reach it.
        Uri broken = addUnreadable("Pictures", 400);
        WidgetSlide slide = open(2);
        View screen = slide.getWindow().getDecorView();
        click(screen, R.id.left);
        click(screen, R.id.left);
        pinch(slide.photo_cover);
        // Zooming an image that decodes to null still hides the loading view, and selecting it
        // stores its path.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, slide.photo_loading.getVisibility());
        click(screen, R.id.select);
        assertEquals(broken.toString(), stored(widgetid).getPath());
    }

    @Test
    public void pinchInAnEmptiedAlbumHidesTheLoadingView() {
        widgetid = placeWidget();
        // A second widget whose record names an album that holds no photos.
        record(widgetid, middle.toString(), "Gone", 1);
        WidgetSlide slide = open(2);
        pinch(slide.photo_cover);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, slide.photo_loading.getVisibility());
    }

    @Test
    public void freeVersionBannerOpensMoreAppsAndItsCloseSells() {
        WidgetSlide slide = open(2);
        assertNotNull(slide.more_apps.getAnimation());
        slide.more_apps_click.performClick();
        assertTrue(dialog() instanceof DialogAds);
        // The ads dialog raises dialog_cover, which hides once the dismissal has run on the
        // looper.
        assertEquals(View.VISIBLE, slide.dialog_cover.getVisibility());
        dialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, slide.dialog_cover.getVisibility());

        // The banner's close button opens IapActivity.
        slide.more_apps_close.performClick();
        assertEquals(IapActivity.class.getName(), startedActivity());
    }

    @Test
    public void firstLaunchShowsThePaidLayout() {
        WidgetSlide slide = open(1);
        // The first launch's layout has no more_apps view, yet nothing is marked paid.
        assertNull(slide.findViewById(R.id.more_apps));
        assertFalse(paid());
    }

    @Test
    public void purchaseSetsPaidAndCloses() {
        IapActivity iap = Robolectric.buildActivity(IapActivity.class).setup().get();
        // Pressing yes alone changes nothing; only recording the premium_sku purchase sets
        // user_paid and finishes the screen.
        click(iap.getWindow().getDecorView(), R.id.yes);
        assertFalse(paid());
        assertFalse(iap.isFinishing());

        BillingClient.recordPurchase(iap, iap.getString(R.string.premium_sku));
        assertTrue(paid());
        assertTrue(iap.isFinishing());
    }

    @Test
    public void offlinePurchaseOnlySaysSoAndNoCloses() {
        // With the default network inactive, yes only shows the no_internet toast, and no closes
        // the screen.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        IapActivity iap = Robolectric.buildActivity(IapActivity.class).setup().get();
        click(iap.getWindow().getDecorView(), R.id.yes);
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(iap.isFinishing());
        click(iap.getWindow().getDecorView(), R.id.no);
        assertTrue(iap.isFinishing());
    }

    @Test
    public void slideScreenRestoresAnEarlierPurchase() {
        // A purchase recorded before the screen opens is found on opening and sets the flag.
        BillingClient.recordPurchase(app(), app().getString(R.string.premium_sku));
        open(2);
        assertTrue(paid());
    }

    @Test
    public void reviewIsAskedOnceFromTheEighthOpen() {
        // Launch 7 leaves dialog_showed unset; the next open sets it.
        open(7);
        assertFalse(app().getSharedPreferences("ia_review_data", 0).getBoolean("dialog_showed", false));
        reopen();
        assertTrue(app().getSharedPreferences("ia_review_data", 0).getBoolean("dialog_showed", false));
    }
}

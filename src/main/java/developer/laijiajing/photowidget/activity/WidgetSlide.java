/*
 * Lets the user browse gallery photos, then pick a photo and a frame layout for one home-screen
 * widget, identified by the "widgetid" extra. loadPhoto reads that widget's saved record from
 * PhotoControl. It queries MediaStore into two parallel lists, filters them to the saved album and
 * finds the saved photo, then binds views and sets the listeners. Prev and next move albumIndex
 * through albumUris and show each image with Glide, while pinch and drag zoom the preview.
 * Choosing an album or a size, or pressing apply, writes the record back through saveSelection and
 * redraws the widget with updateWidget. Photo loading waits for the permission checked by
 * PermissionUtil, and the activity finishes if that permission is denied or no record exists.
 */
package developer.laijiajing.photowidget.activity;

import base.SlideBaseActivity;

import developer.laijiajing.photowidget.DialogGallery;
import developer.laijiajing.photowidget.DialogFrame;

import logging.Logger;

import developer.laijiajing.photowidget.Photo;

import helpers.BillingHelper;
import helpers.PermissionUtil;
import developer.laijiajing.photowidget.PhotoControl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import permissions.PermissionFlow;

import com.bumptech.glide.Glide;

import developer.laijiajing.photowidget.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WidgetSlide extends SlideBaseActivity implements PermissionFlow.PermissionCallback {
    PhotoControl store;
    /**
     * Parallel to allUris: entry i is the bucket name of the image at allUris index i, and
     * buildAlbumList relies on this pairing.
     */
    ArrayList<String> bucketNames = new ArrayList<>();
    ArrayList<Uri> allUris = new ArrayList<>();
    /**
     * The subset of allUris whose bucket equals albumName, kept in the same newest-first order;
     * albumIndex points into it.
     */
    ArrayList<Uri> albumUris = new ArrayList<>();
    String photoUri;
    String albumName;
    int widgetId;
    int albumIndex;
    /**
     * Frame code picked in DialogFrame; updateWidget maps 1 to 17 onto widget layouts and falls
     * back to the 4x2 layout for any other value.
     */
    int size;
    Photo record;
    RelativeLayout adBanner;
    FrameLayout frame;
    RelativeLayout backButton;
    DialogGallery albumDialog;
    DialogFrame sizeDialog;
    ImageView photoView;
    View touchView;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    LinearLayout albumButton;
    LinearLayout prevButton;
    LinearLayout applyButton;
    LinearLayout nextButton;
    LinearLayout sizeButton;
    RelativeLayout dialogOverlay;
    RelativeLayout loadingView;
    /**
     * Stays true until buildAlbumList finds the saved photoUri among the album's URIs; while true,
     * prev, next and apply do nothing.
     */
    boolean noPhotos = true;
    float scale = 1.0f;
    /**
     * Set by loadBitmap and cleared only by resetZoom, so a pinch triggers at most one full decode
     * per photo shown.
     */
    boolean loading = false;
    /**
     * Starts as the purchase state at creation, so handleAdsRemoved reacts only to a purchase that
     * completes while this activity is alive.
     */
    private boolean adsRemoved = false;

    /**
     * Fills bucketNames and allUris from MediaStore, newest modified image first; without the
     * permission it returns early and leaves both lists as they were.
     */
    private void loadPhotoList() {
        if (!PermissionUtil.hasPermission(this)) {
            return;
        }
        if (bucketNames.size() > 0) {
            bucketNames.clear();
        }
        if (allUris.size() > 0) {
            allUris.clear();
        }
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        // The same URIs as the gallery's, which the records hold and buildAlbumList compares.
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(
                images,
                projection,
                null,
                null,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC"
        );
        while (cursor != null && cursor.moveToNext()) {
            // Prefixing "" turns a null bucket name into the text "null", so the equals check in
            // buildAlbumList never meets a null entry.
            String bucketName = "" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
            bucketNames.add(bucketName);
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            // Appending the row _ID to the collection URI gives each image's content URI, e.g. id
            // 42 gives the collection URI followed by "/42".
            Uri contentUri = ContentUris.withAppendedId(images, id);
            allUris.add(contentUri);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Must run after loadPhotoList and after albumName and photoUri are set. It rebuilds albumUris
     * for albumName and places albumIndex on photoUri. If the photo is absent, albumIndex stays 0,
     * the album's newest image.
     */
    private void buildAlbumList() {
        if (albumUris.size() > 0) {
            albumUris.clear();
        }
        albumIndex = 0;
        for (int i = 0; i < bucketNames.size(); i++) {
            if (bucketNames.get(i).equals(albumName)) {
                albumUris.add(allUris.get(i));
            }
        }
        // No break, so if the same URI appears twice the last match wins.
        for (int i = 0; i < albumUris.size(); i++) {
            if (String.valueOf(albumUris.get(i)).equals(photoUri)) {
                albumIndex = i;
                noPhotos = false;
            }
        }
    }

    /**
     * Runs from onCreate, from onResume and after the permission is granted, and each run re-reads
     * the record and re-queries MediaStore. Without a record for widgetId, the activity closes
     * before any view is bound.
     */
    private void loadPhoto() {
        store = PhotoControl.get(getApplicationContext());
        record = store.getPhoto(widgetId);
        if (record != null) {
            photoUri = record.getPath();
            albumName = record.getAlbum();
            // Calls buildAlbumList only after loadPhotoList, since filtering needs the fresh
            // parallel lists.
            size = record.getFrame();
            loadPhotoList();
            buildAlbumList();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            bindViews();
            setupListeners();
        } else {
            Logger.error("Failed to load photo!");
            finish();
        }
    }

    /**
     * Zooming scales the ImageView itself. The first pinch also decodes the photo again at full
     * size in loadBitmap, so the zoomed image is not the Glide-sized preview.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private void reload() {
            loadBitmap();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!loading) {
                loadingView.setVisibility(View.VISIBLE);
                // Posting defers the decode until after this touch event, so the loading view can
                // appear first; loadBitmap runs on the main thread.
                photoView.post(() -> reload());
            }
            scale *= detector.getScaleFactor();
            // Clamps zoom to 1x to 10x; for example scale 8 with a factor of 1.5 gives 12, which
            // is cut to 10.
            scale = Math.max(1.0f, Math.min(scale, 10.0f));
            photoView.setScaleX(scale);
            photoView.setScaleY(scale);
            return true;
        }
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Divides by scale because the view is drawn scaled: at scale 2, a 40px drag scrolls
            // 20 in the view's own units, which is 40px on screen.
            photoView.scrollBy((int) (distanceX / scale), (int) (distanceY / scale));
            return true;
        }
    }

    private boolean isAdFree() {
        return BillingHelper.isPurchased();
    }

    private void goBack(View v) {
        onBackPressed();
    }

    private void removeAds(View v) {
        // Starts the purchase flow for the "remove-ads" product; the result is picked up in
        // handleAdsRemoved on the next resume.
        BillingHelper.purchase(this, "remove-ads");
    }

    /**
     * Decodes the current album photo at full resolution for the zoomed view. It doubles
     * inSampleSize after an OutOfMemoryError, or when the rotated bitmap needs more bytes than the
     * VM's maximum heap, and tries again. The loop ends on success, on an IOException, or when
     * decoding returns null.
     */
    private void loadBitmap() {
        loading = true;
        int sampleSize = 1;
        Uri photoUri;
        try {
            // Covers an empty album, where index 0 of albumUris throws; the loading view is then
            // hidden and nothing is decoded.
            photoUri = albumUris.get(albumIndex);
        } catch (Exception e) {
            e.printStackTrace();
            loadingView.setVisibility(View.GONE);
            return;
        }
        while (true) {
            InputStream is = null;
            InputStream iso = null;
            try {
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                is = contentResolver.openInputStream(photoUri);
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                if (bitmap == null) {
                    break;
                }

                // Rotation
                iso = contentResolver.openInputStream(photoUri);
                ExifInterface exif = new ExifInterface(iso);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // Minus 90 degrees is the same turn as 270 degrees.
                        matrix.postRotate(-90);
                        break;
                }
                // Applies the EXIF rotation; when the matrix is the identity, the bitmap keeps its
                // orientation.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                long cap = bitmap.getAllocationByteCount();
                if (cap > Runtime.getRuntime().maxMemory()) {
                    sampleSize *= 2;
                } else {
                    photoView.setImageBitmap(bitmap);
                    break;
                }
            } catch (IOException e1) {
                break;
            } catch (OutOfMemoryError e2) {
                sampleSize *= 2;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (iso != null) {
                        iso.close();
                    }
                } catch (IOException e3) {
                }
            }
        }
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Must run before setupListeners and before handleAdsRemoved, which use these fields; the two
     * gesture detectors are also created here.
     */
    private void bindViews() {
        adBanner = findViewById(R.id.bottomads);
        frame = findViewById(R.id.frame);
        backButton = findViewById(R.id.backbuttonarea);
        photoView = findViewById(R.id.photoview);
        loadingView = findViewById(R.id.loadingview);
        touchView = findViewById(R.id.touchview);
        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        gestureDetector = new GestureDetector(this, new ScrollListener());
        albumButton = findViewById(R.id.albumbutton);
        prevButton = findViewById(R.id.prevbutton);
        applyButton = findViewById(R.id.applybutton);
        nextButton = findViewById(R.id.nextbutton);
        sizeButton = findViewById(R.id.sizebutton);
        dialogOverlay = findViewById(R.id.dialogoverlay);
    }

    /**
     * Called before showing another photo, so the next image starts unzoomed and unscrolled.
     * Clearing loading lets the next pinch decode that photo at full size.
     */
    private void resetZoom() {
        scale = 1.0f;
        photoView.setScaleX(scale);
        photoView.setScaleY(scale);
        photoView.scrollTo(0, 0);
        loading = false;
    }

    /**
     * Writes widgetId, photoUri, albumName and size into the widget's stored record. Callers must
     * set those fields first.
     */
    private void saveSelection() {
        PhotoControl store = PhotoControl.get(getApplicationContext());
        Photo record = store.getPhoto(widgetId);
        record.setWidgetId(widgetId);
        record.setPath(photoUri);
        record.setAlbum(albumName);
        record.setFrame(size);
        store.updatePhoto(record);
    }

    /**
     * Renders the chosen photo into the layout for size and pushes it to the widget. It returns
     * true when the host accepts it, and false when the photo cannot be opened, read or decoded.
     */
    private boolean updateWidget() {
        int layout = R.layout.widget_4x2;
        switch (size) {
            case 1:
                layout = R.layout.widget_4x2;
                break;
            case 2:
                layout = R.layout.widget_4x3;
                break;
            case 3:
                layout = R.layout.widget_3x2;
                break;
            case 4:
                layout = R.layout.widget_3x3;
                break;
            case 5:
                layout = R.layout.widget_4x1;
                break;
            case 6:
                layout = R.layout.widget_2x1;
                break;
            case 7:
                layout = R.layout.widget_5x5;
                break;
            case 8:
                layout = R.layout.widget_3x4;
                break;
            case 9:
                layout = R.layout.widget_5x3;
                break;
            case 10:
                layout = R.layout.widget_2x2;
                break;
            case 11:
                layout = R.layout.widget_1x1;
                break;
            case 12:
                layout = R.layout.widget_1x2;
                break;
            case 13:
                layout = R.layout.widget_5x6;
                break;
            case 14:
                layout = R.layout.widget_5x1;
                break;
            case 15:
                layout = R.layout.widget_1x5;
                break;
            case 16:
                layout = R.layout.widget_5x2;
                break;
            case 17:
                layout = R.layout.widget_5x4;
                break;
        }
        // Declared outside the retry loop, so each retry starts from the last doubled value and
        // the halving loop below can only raise it.
        int sampleSize = 1;
        while (true) {
            AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
            RemoteViews views = new RemoteViews(getPackageName(), layout);
            InputStream is = null;
            InputStream is2 = null;
            InputStream is3 = null;
            try {
                Uri photoUri = Uri.parse(this.photoUri);
                ContentResolver contentResolver = getApplicationContext().getContentResolver();
                Bitmap bitmap;
                BitmapFactory.Options o = new BitmapFactory.Options();

                is = contentResolver.openInputStream(photoUri);
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, o);
                int outHeight = o.outHeight;
                int outWidth = o.outWidth;
                // Keep halving while both sides stay at least 500px
                while ((outHeight / (sampleSize * 2) >= 500) && (outWidth / (sampleSize * 2) >= 500)) {
                    sampleSize *= 2;
                }

                is2 = contentResolver.openInputStream(photoUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = sampleSize;
                bitmap = BitmapFactory.decodeStream(is2, null, options);
                // A photo that does not decode is unreadable too.
                if (bitmap == null) {
                    return false;
                }

                // Rotation
                is3 = contentResolver.openInputStream(photoUri);
                ExifInterface exif = new ExifInterface(is3);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90);
                        break;
                }
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                views.setImageViewBitmap(R.id.photoview, bitmap);

                // Tapping the widget reopens this activity for the same widget id.
                Intent intent = new Intent(getApplicationContext(), WidgetSlide.class);
                intent.putExtra("widgetid", widgetId);
                intent.putExtra("widget", true);
                intent.putExtra("show_relaunch", false);
                // The request code is widgetId, so each widget gets its own PendingIntent rather
                // than one shared entry with replaced extras. FLAG_IMMUTABLE exists only from API
                // 23.
                PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.getActivity(getApplicationContext(), widgetId, intent, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(getApplicationContext(), widgetId, intent, 0);

                views.setOnClickPendingIntent(R.id.photoview, pendingIntent);

                try {
                    manager.updateAppWidget(widgetId, views);
                    return true;
                } catch (IllegalArgumentException e1) {
                    // Rejected by the widget host, retry with a smaller bitmap
                    sampleSize *= 2;
                }
            } catch (IOException e) {
                return false;
            } catch (OutOfMemoryError e) {
                // Halves the decode again on the next pass; the finally block still closes
                // whichever streams were opened.
                sampleSize *= 2;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (is2 != null) {
                        is2.close();
                    }
                    if (is3 != null) {
                        is3.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Registered again on each loadPhoto, which replaces the earlier listeners instead of stacking
     * them.
     */
    private void setupListeners() {
        if (isAdFree()) {
            adBanner.setVisibility(View.GONE);
        }

        backButton.setOnClickListener(v -> goBack(v));
        adBanner.setOnClickListener(v -> removeAds(v));

        if (!noPhotos) {
            // Shows the saved photo only when buildAlbumList found it in the album; otherwise the
            // preview is left as it is.
            Glide.with(getApplicationContext()).load(Uri.parse(photoUri)).into(photoView);
        }

        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Both detectors get every event so pinch and drag can run together. Returning
                // true keeps this view receiving the rest of the gesture.
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOverlay.setVisibility(View.VISIBLE);
                albumDialog = new DialogGallery(WidgetSlide.this);
                albumDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                albumDialog.setOnDialogResultListener(new DialogGallery.OnDialogResult() {
                    @Override
                    public void DialogResult(String albumName, String photoUri) {
                        // Order matters: photoUri and albumName must be set before saveSelection
                        // stores them and before buildAlbumList looks up the photo.
                        resetZoom();
                        WidgetSlide.this.albumName = albumName;
                        WidgetSlide.this.photoUri = photoUri;
                        saveSelection();
                        updateWidget();
                        buildAlbumList();
                        // Shows albumUris at albumIndex, which is the chosen photo when it is in
                        // the last queried list and otherwise the album's newest image.
                        Glide.with(getApplicationContext()).load(albumUris.get(albumIndex)).into(photoView);
                    }
                });
                albumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogOverlay.setVisibility(View.GONE);
                    }
                });
                albumDialog.show();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noPhotos) {
                    // Index 0 is the newest image, so prev moves toward newer photos and stops at
                    // the first.
                    if (albumIndex > 0) {
                        resetZoom();
                        albumIndex--;
                        Glide.with(getApplicationContext()).load(albumUris.get(albumIndex)).into(photoView);
                    }
                }
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noPhotos) {
                    // Takes the photo currently shown, not the one loaded at start, as the
                    // widget's new photo.
                    photoUri = String.valueOf(albumUris.get(albumIndex));
                    saveSelection();
                    // The confirmation toast appears only when the widget host accepted the
                    // update.
                    if (updateWidget()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.photo_applied),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!noPhotos) {
                    // Stops at the oldest photo, the last index of albumUris.
                    if (albumIndex < (albumUris.size() - 1)) {
                        resetZoom();
                        albumIndex++;
                        Glide.with(getApplicationContext()).load(albumUris.get(albumIndex)).into(photoView);
                    }
                }
            }
        });

        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOverlay.setVisibility(View.VISIBLE);
                // Opens with the current frame code so the dialog can show the current choice.
                sizeDialog = new DialogFrame(WidgetSlide.this, size);
                sizeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                sizeDialog.setOnDialogResultListener(new DialogFrame.OnDialogResult() {
                    @Override
                    public void DialogResult(int selectedSize) {
                        // The new frame is stored and the widget is redrawn with its layout at
                        // once, without pressing apply.
                        size = selectedSize;
                        saveSelection();
                        updateWidget();
                    }
                });
                sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialogOverlay.setVisibility(View.GONE);
                    }
                });
                sizeDialog.show();
            }
        });
    }

    /**
     * Runs on resume and acts once, the first time a purchase shows up during this activity. The
     * banner is hidden, and a size dialog that was created earlier is replaced by a new one
     * through the size button.
     */
    private void handleAdsRemoved() {
        if (!adsRemoved && isAdFree()) {
            adsRemoved = true;
            adBanner.setVisibility(View.GONE);
            if (sizeDialog != null) {
                sizeDialog.dismiss();
                sizeButton.performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without a "widgetid" extra, widgetId stays 0.
            widgetId = extras.getInt("widgetid", 0);
        }
        adsRemoved = isAdFree();
        setContentView(R.layout.activity_widget_slide);
        // Runs before the permission check. Without the permission, loadPhotoList leaves the lists
        // empty and noPhotos stays true until onPermissionGranted loads again.
        loadPhoto();
        if (!PermissionUtil.hasPermission(this)) {
            requestPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog's window from outliving the
        // activity.
        if (albumDialog != null) {
            albumDialog.dismiss();
        }
        if (sizeDialog != null) {
            sizeDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (PermissionUtil.hasPermission(this)) {
            // Billing is set up only once the permission is held.
            BillingHelper.setup(this, 777);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtil.hasPermission(this)) {
            // handleAdsRemoved runs before loadPhoto and relies on views bound by the loadPhoto
            // call in onCreate.
            handleAdsRemoved();
            loadPhoto();
        }
    }

    @Override
    public void onPermissionDenied() {
        finish();
    }

    @Override
    public void onPermissionGranted() {
        loadPhoto();
    }
}

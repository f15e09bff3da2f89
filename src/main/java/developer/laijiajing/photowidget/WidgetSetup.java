/*
 * Lets the user pick a photo for the home-screen widget whose id arrives in the "widgetid" extra,
 * once storage read access is granted. Control runs from onCreate, directly or through
 * onRequestPermissionsResult, into permissionAllowed, which opens a gallery dialog. Its result
 * callback decodes the chosen image at a reduced size and rotates it by its EXIF orientation. It
 * then pushes the image to the widget with a tap action that opens WidgetSlide, stores the choice
 * as a Photo through PhotoControl, and finishes. A refused permission or a dismissed dialog also
 * finishes the activity.
 */
package developer.laijiajing.photowidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class WidgetSetup extends AppCompatActivity {

    /**
     * Read by the dialog callback as the widget to update, the PendingIntent request code and the
     * stored Photo's widget id. It stays 0 when the intent has no extras, and becomes
     * INVALID_APPWIDGET_ID when extras exist without the key.
     */
    int widgetid;
    DialogGallery dialogGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Below Marshmallow the permission is granted at install time, so the picker opens
        // immediately.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
            else
            {
                permissionAllowed();
            }
        }
        else
        {
            permissionAllowed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array, as from an interrupted request, counts as a refusal and
        // closes the activity. The request code is not checked.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            permissionAllowed();
        }
        else
        {
            finish();
        }
    }

    private void permissionAllowed()
    {
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            widgetid = extras.getInt("widgetid", AppWidgetManager.INVALID_APPWIDGET_ID);

        // The layout is set only here, so a refused permission ends the activity without showing
        // any UI.
        setContentView(R.layout.widget_setup);

        dialogGallery = new DialogGallery(this);
        dialogGallery.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogGallery.setOnDialogResultListener(new DialogGallery.OnDialogResult() {
            @Override
            public void DialogResult(String album, String fileUri) {

                // The scale survives retries, so each failed pass below starts from the doubled
                // value rather than from 1.
                int scale = 1;
                // Retry with a larger sample size while the bitmap is too big to load or to send to the widget
                while (true) {
                    InputStream stream = null;
                    InputStream streamOrientation = null;
                    InputStream streamBitmap = null;
                    try {
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        RemoteViews views = new RemoteViews(getPackageName(), R.layout.frame_double_classic);
                        ContentResolver cr = getApplicationContext().getContentResolver();
                        Uri imageUri = Uri.parse(fileUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        stream = cr.openInputStream(imageUri);
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        int imgHeight = options.outHeight;
                        int imgWidth = options.outWidth;
                        // Doubles the sample size while both halved sides stay at least 500 px.
                        // For example, 4000x3000 gives scale 2 (2000x1500), then 4 (1000x750), and
                        // stops before 8 because 3000/8 = 375. On a retry the loop keeps the scale
                        // raised by the catch and may raise it further.
                        while (imgHeight / (scale * 2) >= 500 && imgWidth / (scale * 2) >= 500) {
                            scale *= 2;
                        }
                        // The bounds-only pass consumed the first stream, so the image is opened
                        // again for the real decode.
                        streamBitmap = cr.openInputStream(imageUri);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        Bitmap bmpNoOrientation = BitmapFactory.decodeStream(streamBitmap, null, options);
                        // A file that does not decode is unreadable too and ends the retries the
                        // same way.
                        if (bmpNoOrientation == null)
                            break;
                        // ExifInterface needs its own fresh stream, because the other two are
                        // already read past their start.
                        streamOrientation = cr.openInputStream(imageUri);
                        ExifInterface exif = new ExifInterface(streamOrientation);

                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();

                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.postRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                // A -90 rotation is the same as 270 degrees clockwise. Flip and
                                // transpose orientations fall through and keep the identity
                                // matrix.
                                matrix.postRotate(-90);
                                break;
                        }
                        Bitmap bmp = Bitmap.createBitmap(bmpNoOrientation, 0, 0, bmpNoOrientation.getWidth(), bmpNoOrientation.getHeight(), matrix, true);

                        // The streams are released before the widget update. The finally block
                        // closes them again on every exit path, including the breaks and the
                        // caught errors.
                        try {
                            if (stream != null)
                                stream.close();
                            if (streamBitmap != null)
                                streamBitmap.close();
                            if (streamOrientation != null)
                                streamOrientation.close();
                        } catch (IOException e) {
                        }

                        views.setImageViewBitmap(R.id.photo, bmp);
                        Intent intent = new Intent(getApplicationContext(), WidgetSlide.class);
                        intent.putExtra("widgetid", widgetid);
                        PendingIntent pendingIntent;
                        // Using widgetid as the request code keeps each widget's PendingIntent
                        // separate, so one widget's extra does not replace another's.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, PendingIntent.FLAG_IMMUTABLE);
                        else
                            pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetid, intent, 0);
                        views.setOnClickPendingIntent(R.id.photo, pendingIntent);
                        try
                        {
                            // updateAppWidget throws IllegalArgumentException when the bitmap in
                            // the RemoteViews exceeds the allowed size. The catch doubles the
                            // scale and the loop decodes a smaller image.
                            appWidgetManager.updateAppWidget(widgetid, views);
                            break;
                        }
                        catch(IllegalArgumentException e)
                        {
                            scale *= 2;
                        }
                    } catch (IOException e) {
                        // An unreadable URI or EXIF failure stops the retries. The photo is still
                        // recorded below even though the widget was not updated.
                        break;
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Running out of memory while decoding or rotating is also retried at half
                        // the resolution.
                        scale *= 2;
                    }
                    finally {
                        try {
                            if (stream != null)
                                stream.close();
                            if (streamBitmap != null)
                                streamBitmap.close();
                            if (streamOrientation != null)
                                streamOrientation.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // Reached after every break, whether the widget update succeeded or not, so the
                // Photo entry is always saved with frame 1.
                Photo photo = new Photo();
                photo.setWidgetId(widgetid);
                photo.setPath(fileUri);
                photo.setAlbum(album);
                photo.setFrame(1);
                PhotoControl.get(getApplicationContext()).addPhoto(photo);
                finish();
            }
        });
        dialogGallery.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialogGallery.show();
    }

    @Override
    protected void onDestroy()
    {
        // The dialog is null when permission was refused before permissionAllowed ran. Dismissing
        // it here keeps its window from outliving the activity.
        if(dialogGallery != null)
            dialogGallery.dismiss();
        super.onDestroy();
    }
}

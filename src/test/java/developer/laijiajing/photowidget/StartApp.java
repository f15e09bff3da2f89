package developer.laijiajing.photowidget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static developer.laijiajing.photowidget.Phone.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as the home screen does: puts the image files named in -Dimages
 * (comma-separated) into the phone's gallery, places one widget, taps it and opens the screen that
 * the tap names, then prints what that screen shows. Not one of the tests: run it with
 * mvn -B test -Dtest=StartApp -Dimages=a.jpg,b.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        for (String name : System.getProperty("images", "").split(",")) {
            if (name.isEmpty())
                continue;
            File file = new File(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
            Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = app().getContentResolver().openOutputStream(uri)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        }
        grantStorage();
        int widgetid = placeWidget();
        System.out.println("Widget " + widgetid + " placed");
        home().getViewFor(widgetid).findViewById(R.id.photo).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(screen, tap).setup();
        System.out.println("Tap opens " + screen.getSimpleName() + ", which shows " + dialog().getClass().getSimpleName() + " with " + items() + " album(s):");
        for (int i = 0; i < items(); i++)
            System.out.println("  " + ((TextView) item(i).findViewById(R.id.text)).getText());
    }
}

/*
 * Turns the cursor's current row of the photos table into a Photo by reading its WidgetId, Path,
 * Album and Frame columns.
 */
package developer.laijiajing.photowidget.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import developer.laijiajing.photowidget.Photo;

public class PhotoCursorWrapper extends CursorWrapper {

    public PhotoCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Reads only the row the cursor is on; columns are found by name, and a missing one throws.
     */
    public Photo getPhoto() {
        Photo photo = new Photo();
        photo.setWidgetId(getInt(getColumnIndexOrThrow("WidgetId")));
        photo.setPath(getString(getColumnIndexOrThrow("Path")));
        photo.setAlbum(getString(getColumnIndexOrThrow("Album")));
        photo.setFrame(getInt(getColumnIndexOrThrow("Frame")));
        return photo;
    }
}

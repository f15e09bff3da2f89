/*
 * Stores Photo records in the "photos" SQLite table, one row per widget keyed by the WidgetId
 * column, through one shared instance. get creates that instance on first use and opens a writable
 * database. addPhoto, updatePhoto and deletePhoto change rows; getPhotos and getPhoto read them
 * back through queryPhoto and a cursor wrapper.
 */
package developer.laijiajing.photowidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import developer.laijiajing.photowidget.database.PhotoBaseHelper;
import developer.laijiajing.photowidget.database.PhotoCursorWrapper;

import java.util.ArrayList;
import java.util.List;

public class PhotoControl {
    /**
     * Lazy singleton: once it exists, later calls ignore their context argument.
     */
    public static PhotoControl get(Context context) {
        if(sPhotoControl == null) {
            sPhotoControl = new PhotoControl(context);
        }

        return sPhotoControl;
    }

    private static PhotoControl sPhotoControl;

    private Context mContext;
    private SQLiteDatabase mDatabase;

    private PhotoControl(Context context) {
        // Keeps the application context, so the long-lived singleton never holds on to an
        // Activity.
        mContext = context.getApplicationContext();
        mDatabase = new PhotoBaseHelper(mContext)
                .getWritableDatabase();
    }



    public void addPhoto(Photo c) {
        ContentValues values = getContentValues(c);

        // Inserts a new row; this method does not check whether a row with the same WidgetId
        // already exists.
        mDatabase.insert("photos", null, values);
    }

    public void updatePhoto(Photo c) {
        // Rewrites all four columns of every row whose WidgetId matches this photo's id.
        String widgetid = c.getWidgetId()+"";
        ContentValues values = getContentValues(c);

        mDatabase.update("photos", values,
                "WidgetId = ?",
                new String[] { widgetid });
    }

    public void deletePhoto(int c){
        mDatabase.delete("photos",
                "WidgetId = ?",
                new String[] { c+"" });
    }


    public List<Photo> getPhotos() {
        List<Photo> photos = new ArrayList<>();

        PhotoCursorWrapper cursor = queryPhoto(null, null);

        try {
            // Walks from the first row to past the last; on an empty table the cursor is already
            // after last, so an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                photos.add(cursor.getPhoto());
                cursor.moveToNext();
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            cursor.close();
        }

        return photos;
    }

    public Photo getPhoto(int widgetid) {

       PhotoCursorWrapper cursor = queryPhoto(
            "WidgetId = ?",
            new String[] { widgetid+"" } // select * from photos where WidgetId=?;
            );

        try {
            // Returns null when no row matches; when several rows match, only the first is
            // returned.
            if (cursor.getCount() == 0) {
                return null;  //means no corresponding data
            }

            cursor.moveToFirst();
            return cursor.getPhoto();
        } finally {
            cursor.close();
        }
    }


    private static ContentValues getContentValues(Photo Photo) {
        ContentValues values = new ContentValues();
        // WidgetId is stored as text, matching the string arguments used in the where clauses.
        values.put("WidgetId", "" + Photo.getWidgetId());
        values.put("Path", Photo.getPath());
        values.put("Album", Photo.getAlbum());
        values.put("Frame", Photo.getFrame());

        return values;
    }

    private PhotoCursorWrapper queryPhoto(String whereClause, String[] whereArgs) {
        // With a null where clause and null arguments, every row of the table is returned.
        Cursor cursor = mDatabase.query(
                "photos",  // Name of the table
                null, // Columns - null selects all columns
                whereClause,
                whereArgs,
                null, //groupBy
                null, //having
                null  //orderBy
        );
        return new PhotoCursorWrapper(cursor);
    }
}

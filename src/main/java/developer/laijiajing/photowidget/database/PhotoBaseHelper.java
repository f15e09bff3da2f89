package developer.laijiajing.photowidget.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds one record per widget: its id, the photo's path and album, and
 * its frame.
 */
public class PhotoBaseHelper extends SQLiteOpenHelper {

    public PhotoBaseHelper(Context context) {
        super(context, "photoBase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table photos(_id integer primary key autoincrement, WidgetId integer, Path text, Album text, Frame integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

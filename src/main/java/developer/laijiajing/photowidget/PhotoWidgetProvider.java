/*
 * Gives each widget that has no photo yet a tap that starts setup, and forgets removed widgets. An
 * updated id with no stored photo gets the frame_double_classic layout, whose photo view starts
 * WidgetSetup with the id as widgetid; ids that have a photo keep their current view. Deletion
 * removes each id's record through PhotoControl.
 */
package developer.laijiajing.photowidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The widget on the home screen. A widget with no chosen photo opens WidgetSetup when tapped; a
 * removed widget's record is deleted.
 */
public class PhotoWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetid : appWidgetIds) {
            if (PhotoControl.get(context).getPhoto(widgetid) != null)
                continue;
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.frame_double_classic);
            Intent intent = new Intent(context, WidgetSetup.class);
            intent.putExtra("widgetid", widgetid);
            // Using the widget id as request code keeps one PendingIntent per widget; with a
            // shared code, the system would hand back one intent carrying the first widget's
            // extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, widgetid, intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.photo, pendingIntent);
            appWidgetManager.updateAppWidget(widgetid, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetid : appWidgetIds)
            PhotoControl.get(context).deletePhoto(widgetid);
    }
}

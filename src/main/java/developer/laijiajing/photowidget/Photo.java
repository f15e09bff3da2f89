/*
 * Plain data holder for one widget's settings (widget id, frame value, chosen photo path and album
 * name), written and read by PhotoControl.
 */
package developer.laijiajing.photowidget;

public class Photo {
    int WidgetId;

    public int getWidgetId() {
        return WidgetId;
    }
    public void setWidgetId(int widgetId) {
        WidgetId = widgetId;
    }

    int Frame;

    public int getFrame() {
        return Frame;
    }

    public void setFrame(int frame) {
        Frame = frame;
    }

    String Path;

    public String getPath() {
        return Path;
    }
    public void setPath(String path) {
        Path = path;
    }

    String Album;

    public String getAlbum() {
        return Album;
    }
    public void setAlbum(String album) {
        Album = album;
    }


}

/*
 * Shows the dialog_ads layout in a dialog without a title bar.
 */
package developer.laijiajing.photowidget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * The "more apps" dialog that the free version's banner opens.
 */
public class DialogAds extends Dialog {

    public DialogAds(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ads);
    }
}

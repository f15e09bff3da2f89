package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import developer.laijiajing.photowidget.IapActivity;

/**
 * The purchase that the app already has: IapActivity buys R.string.premium_sku and sets the
 * "user_paid" flag in "ia_purchase_data".
 */
public class BillingHelper {

    private static Context context;
    private static int requestCode;

    public static void setup(Activity activity, int code) {
        context = activity.getApplicationContext();
        requestCode = code;
    }

    /** False until setup. */
    public static boolean isPurchased() {
        return context != null && context.getSharedPreferences("ia_purchase_data", Context.MODE_PRIVATE).getBoolean("user_paid", false);
    }

    /** Opens the purchase screen; the only SKU it sells is R.string.premium_sku. */
    public static void purchase(Activity activity, String sku) {
        activity.startActivityForResult(new Intent(activity, IapActivity.class), requestCode);
    }
}

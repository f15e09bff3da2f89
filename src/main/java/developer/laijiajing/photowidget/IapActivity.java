/*
 * Offers a one-time premium purchase through Google Play Billing and records success in shared
 * preferences. Tapping yes checks connectivity and then calls startIAP, which builds a billing
 * client and connects. It then re-applies purchases the account already owns and queries the
 * premium SKU so it can launch the purchase flow. The update listener and the owned-purchase check
 * both pass each purchase to handlePurchase, which acknowledges it when needed, sets the paid flag
 * for the premium SKU and closes the activity. Tapping no just closes the activity.
 */
package developer.laijiajing.photowidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class IapActivity extends AppCompatActivity {

    LinearLayout yes, no;

    BillingClient billingClient;


    /**
     * Name of the preferences file, and the boolean key under which a completed premium purchase
     * is stored.
     */
    String database1 = "ia_purchase_data";
    String database1_a = "user_paid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);

        yes = findViewById(R.id.yes);
        no = findViewById(R.id.no);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Billing starts only when a network is available; otherwise a toast explains why
                // nothing happens.
                if(userIsOnline()) {
                    startIAP();
                }else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    private void startIAP() {
        // A new client is built on every tap. Its listener gets the result of launchBillingFlow
        // and acts only on an OK response with a non-null purchase list.
        billingClient = BillingClient.newBuilder(IapActivity.this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase : list)
                        handlePurchase(purchase);
                }
            }
        }).enablePendingPurchases().build();


        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Purchases the account already owns are processed first and synchronously, so
                    // a previous purchase is recorded again here.
                    List<Purchase> purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    if(purchasesResult != null) {
                        for (Purchase purchase : purchasesResult)
                            handlePurchase(purchase);
                    }


                    // The SKU id comes from a string resource; details are fetched because
                    // launchBillingFlow takes a SkuDetails object, not an id.
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    List<String> skuList = new ArrayList<>();
                    skuList.add(getResources().getString(R.string.premium_sku));
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                for (SkuDetails skuDetails : list) {
                                    // Only the detail entry whose SKU matches the premium id
                                    // launches the Play purchase screen over this activity.
                                    if (skuDetails.getSku().equals(getResources().getString(R.string.premium_sku))) {
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                        billingClient.launchBillingFlow(IapActivity.this, flowParams);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // Nothing happens on disconnection; a later tap on yes builds a new client and
            // connects again.
            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    private void handlePurchase(Purchase purchase) {
        // Purchases in any state other than PURCHASED, such as pending ones allowed by
        // enablePendingPurchases, are skipped here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Purchases that are not yet acknowledged are acknowledged with their token, and the
            // response is not inspected.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) { }
                });
            }
            // Only the premium SKU sets the flag; apply writes asynchronously, so finish does not
            // wait for the disk write.
            if(purchase.getSku().equals(getResources().getString(R.string.premium_sku))) {
                SharedPreferences database_shared = getSharedPreferences(database1, Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = database_shared.edit();
                editor.putBoolean(database1_a, true);
                editor.apply();
                finish();
            }
        }
    }


    private boolean userIsOnline(){
        ConnectivityManager cm = (ConnectivityManager) IapActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Android P, uses the older NetworkInfo check, where a connection still being set
        // up already counts as online.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                return true;
            } else {
                return false;
            }
        }else{
            // From P on, an active network counts as online only if it uses cellular, Wi-Fi or
            // Ethernet transport; any other transport, or no active network, returns false.
            Network n = cm.getActiveNetwork();
            if (n != null) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if(nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    return true;
                else
                    return false;
            }
            else
                return false;
        }
    }

}

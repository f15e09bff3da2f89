/*
 * Lets the user browse the photos of one gallery album and choose the photo and frame shown by a
 * home-screen widget, identified by the "widgetid" intent extra. Once read-storage permission is
 * granted, it loads the widget's saved record through PhotoControl and reads every image from
 * MediaStore. It narrows that list to the saved album and finds the saved photo's index in it.
 * Navigation buttons move `position` through that list. Selecting a photo, album or frame saves
 * the record and rebuilds the widget's RemoteViews with a downsampled, EXIF-rotated bitmap.
 * Alongside this it restores a prior in-app purchase into SharedPreferences and, after enough
 * launches, asks for a Play review once.
 */
package developer.laijiajing.photowidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WidgetSlide extends AppCompatActivity {
    /**
     * SharedPreferences file and key names: database1 holds the paid flag, and database2 holds the
     * launch counter and whether the review flow was already shown.
     */
    String database1="ia_purchase_data", database1_a="user_paid", database2="ia_review_data", database2_a="launch_count", database2_b="dialog_showed";
    PhotoControl poc;
    Photo po;
    /**
     * frame is the index mapped to a layout in updateWidget, and position indexes
     * PhotoLinkSelected.
     */
    int widgetid, frame, position;
    /**
     * path holds the string form of a content Uri, so it can be compared directly with `""+uri` in
     * getPhotoLinkSelected_Position.
     */
    String path, album;
    /**
     * AlbumNameAll and PhotoLinkAll are parallel lists: index i in both describes the same image,
     * newest modified first.
     */
    ArrayList<String> AlbumNameAll=new ArrayList<String>();
    ArrayList<Uri> PhotoLinkAll=new ArrayList<Uri>(), PhotoLinkSelected=new ArrayList<Uri>();

    BillingClient billingClient;
    ReviewManager manager;

    RelativeLayout more_apps_click, more_apps_close, dialog_cover, photo_loading;
    TextView more_apps;
    LinearLayout photo_option, left, select, right, frame_option;
    View photo_cover;
    ImageView photo;
    ScaleGestureDetector sgd;
    GestureDetector gd;
    DialogFrame dialogFrame;
    DialogGallery dialogGallery;
    DialogAds dialogAds;
    /**
     * imagegone stays true until the saved path is found in the current album, and the arrow and
     * select buttons do nothing while it is true; can_kill_activity is false during the review
     * flow; loadedFullImage marks that the current photo was already decoded at full resolution.
     */
    boolean imagegone=true, can_kill_activity=true, loadedFullImage=false;
    /**
     * Current zoom, kept between 1 and 10 by the scale listener and reset to 1 whenever the photo
     * changes.
     */
    float scale_factor=1.0f;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Before Marshmallow the permission is granted at install, so setup runs at once;
        // otherwise it waits for onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                permissionAllowed();
            }else{
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }else{
            permissionAllowed();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, counts as a denial and closes
        // the activity. The request code is not checked, since only one request is made.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionAllowed();
        }else{
            finish();
        }
    }

    private void permissionAllowed(){
        Bundle extras=getIntent().getExtras();
        // Without extras, widgetid stays 0.
        if (extras != null) widgetid=extras.getInt("widgetid", 0);
        poc=PhotoControl.get(getApplicationContext());
        po=poc.getPhoto(widgetid);
        path=po.getPath();
        album=po.getAlbum();
        frame=po.getFrame();
        // The full image list must exist before getPhotoLinkSelected_Position filters it by album
        // and locates path.
        getAlbumNameAll_PhotoLinkAll();
        getPhotoLinkSelected_Position();

        // isPaidVersion is read here, before openedEnough advances the launch counter below, so
        // the very first launch gets the paid layout.
        if(!isPaidVersion()) setContentView(R.layout.widget_slide_free);
        else setContentView(R.layout.widget_slide_paid);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        loadingUI();
        wiringUI();

        // The && chain short-circuits, and openedEnough increments the counter as a side effect.
        // The counter therefore advances only on Lollipop and later, and the preference and
        // network checks run only once it reaches 8.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && openedEnough() && IARNeverShow() && userIsOnline() ) askForReview();

        // The purchase check is asynchronous, so a restored paid flag affects the layout only from
        // the next launch onward.
        recoverIAP();
    }

    private void loadingUI(){
        // The more-apps views exist only in the free layout, so these fields stay null in the paid
        // version and every use of them is guarded the same way.
        if(!isPaidVersion()){
            more_apps=(TextView) findViewById(R.id.more_apps);
            more_apps_click=(RelativeLayout) findViewById(R.id.more_apps_click);
            more_apps_close=(RelativeLayout) findViewById(R.id.more_apps_close);
        }
        photo=(ImageView) findViewById(R.id.photo);
        photo_loading=(RelativeLayout) findViewById(R.id.photo_loading);
        photo_cover=findViewById(R.id.photo_cover);
        // Both detectors are fed by the touch listener on photo_cover, not on the photo itself.
        sgd=new ScaleGestureDetector(this, new MyScaleGestureDetector());
        gd=new GestureDetector(this, new MyGestureDetector());
        photo_option=(LinearLayout) findViewById(R.id.photo_option);
        left=(LinearLayout) findViewById(R.id.left);
        select=(LinearLayout) findViewById(R.id.select);
        right=(LinearLayout) findViewById(R.id.right);
        frame_option=(LinearLayout) findViewById(R.id.frame_option);
        dialog_cover=(RelativeLayout) findViewById(R.id.dialog_cover);
    }

    private void wiringUI(){
        if(!isPaidVersion()){
            Animation anim= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
            more_apps.setAnimation(anim);

            more_apps_click.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The cover is shown behind each dialog and hidden again in the dialog's
                    // dismiss listener.
                    dialog_cover.setVisibility(View.VISIBLE);
                    dialogAds = new DialogAds(WidgetSlide.this);
                    dialogAds.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialogAds.setOnDismissListener(new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog){
                            dialog_cover.setVisibility(View.GONE);
                        }
                    });
                    dialogAds.show();
                }
            });
            more_apps_close.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent gotoIap = new Intent(getApplicationContext(), IapActivity.class);
                    startActivity(gotoIap);
                }
            });
        }

        // The saved photo is shown only when it still exists in its album. Otherwise the ImageView
        // keeps whatever the layout defines.
        if(!imagegone) {
            Glide.with(getApplicationContext()).load(Uri.parse(path)).into(photo);
        }

        photo_cover.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to both detectors so that pinch and drag can both be tracked.
                // Returning true keeps the move events for the rest of the gesture coming to this
                // listener.
                sgd.onTouchEvent(event);
                gd.onTouchEvent(event);
                return true;
            }
        });

        photo_option.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog_cover.setVisibility(View.VISIBLE);
                dialogGallery=new DialogGallery(WidgetSlide.this);
                dialogGallery.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogGallery.setOnDialogResultListener(new DialogGallery.OnDialogResult(){
                    @Override
                    public void DialogResult(String album_get, String path_get){
                        // The zoom is reset before the new photo loads, so it starts unscaled and
                        // the next pinch decodes it again at full size.
                        resetPhoto_Scale_Position();

                        album=album_get;
                        path=path_get;
                        saveData();
                        updateWidget();

                        // Rebuilds the album list from the new album and path, then shows the
                        // photo at the index where path was found, or at index 0 if it was not
                        // found.
                        getPhotoLinkSelected_Position();
                        Glide.with(getApplicationContext()).load(PhotoLinkSelected.get(position)).into(photo);
                    }
                });
                dialogGallery.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        dialog_cover.setVisibility(View.GONE);
                    }
                });
                dialogGallery.show();
            }
        });

        left.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!imagegone){
                    // Stops at the first photo; there is no wraparound.
                    if(position>0){
                        resetPhoto_Scale_Position();
                        position=position-1;
                        Glide.with(getApplicationContext()).load(PhotoLinkSelected.get(position)).into(photo);
                    }
                }
            }
        });

        select.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!imagegone){
                    // The Uri is stored as a string in the same form that
                    // getPhotoLinkSelected_Position compares against.
                    path=""+PhotoLinkSelected.get(position);
                    saveData();
                    // The toast confirms only a widget update that actually succeeded; saveData
                    // has already stored the choice either way.
                    if(updateWidget()) Toast.makeText(getApplicationContext()," \\ (^ O ^) / ", Toast.LENGTH_SHORT).show();
                }
            }
        });

        right.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!imagegone){
                    // Stops at the last index, size-1.
                    if(position<PhotoLinkSelected.size()-1){
                        resetPhoto_Scale_Position();
                        position=position+1;
                        Glide.with(getApplicationContext()).load(PhotoLinkSelected.get(position)).into(photo);
                    }
                }
            }
        });

        frame_option.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog_cover.setVisibility(View.VISIBLE);
                // The current frame is passed in so the dialog can start from it.
                dialogFrame=new DialogFrame(WidgetSlide.this, frame);
                dialogFrame.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialogFrame.setOnDialogResultListener(new DialogFrame.OnDialogResult(){
                    @Override
                    public void DialogResult(int frame_get){
                        // Unlike the gallery result, a frame change leaves the photo and zoom
                        // untouched and only rebuilds the widget.
                        frame=frame_get;
                        saveData();
                        updateWidget();
                    }
                });
                dialogFrame.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface dialog){
                        dialog_cover.setVisibility(View.GONE);
                    }
                });
                dialogFrame.show();
            }
        });
    }

    private void resetPhoto_Scale_Position(){
        scale_factor=1.0f;
        photo.setScaleX(1);
        photo.setScaleY(1);
        // Undoes any panning done by onScroll.
        photo.scrollTo(0, 0);

        // Forces the next pinch to decode the new photo at full resolution.
        loadedFullImage=false;
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            // The scroll distance is divided by the zoom so the content tracks the finger. For
            // example, at scale 2 a 20 px drag scrolls 10 px of content, which appears as 20 px on
            // the scaled view.
            int nowX=(int) (distanceX/scale_factor);
            int nowY=(int) (distanceY/scale_factor);

            photo.scrollBy(nowX, nowY);
            return true;
        }
    }

    private class MyScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // The first pinch on a photo triggers a full-resolution decode. It is posted to run on
            // the UI thread after this callback returns, with the loading overlay shown in the
            // meantime.
            if(!loadedFullImage && !PhotoLinkSelected.isEmpty()){
                photo_loading.setVisibility(View.VISIBLE);
                photo.post(new Runnable() {
                    public void run() {
                        loadingFullImage();
                    }
                });
            }

            // The zoom factor is multiplied and then clamped. For example, 8 × 1.5 = 12 is clamped
            // to 10, and 1 × 0.8 is held at 1.
            scale_factor=Math.max(1.0f, Math.min(scale_factor * detector.getScaleFactor(), 10.0f));
            photo.setScaleX(scale_factor);
            photo.setScaleY(scale_factor);
            return true;
        }
    }

    /**
     * Decodes the current photo for zooming on the UI thread, starting at full size and halving
     * both dimensions on each retry until the rotated bitmap fits.
     */
    private void loadingFullImage(){
        // Set first so later pinches on the same photo do not decode it again.
        loadedFullImage=true;

        Uri fullsizePhotoLink=PhotoLinkSelected.get(position);

        // inSampleSize 1 means full resolution; 2 gives half the width and height, a quarter of
        // the pixels.
        int sample_size=1;
        while(true){
            Bitmap bitmap=null, bitmap_rotated=null;
            InputStream inputStream=null, exifInputStream=null;

            try{
                ContentResolver resolver=getApplicationContext().getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                int exif_orientation=ExifInterface.ORIENTATION_NORMAL;

                inputStream=resolver.openInputStream(fullsizePhotoLink);

                options.inJustDecodeBounds=false;
                options.inSampleSize=sample_size;

                bitmap=BitmapFactory.decodeStream(inputStream, null, options);
                // An undecodable stream ends the attempt; the finally block still closes the
                // stream before the loop exits.
                if(bitmap==null) break;

                // A second stream is needed because the decode has consumed the first.
                exifInputStream = resolver.openInputStream(fullsizePhotoLink);
                ExifInterface exifInterface=new ExifInterface(exifInputStream);
                exif_orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();

                // Only the three pure rotations are applied. Mirrored and other orientation values
                // leave the identity matrix. A rotation of -90 equals 270.
                switch (exif_orientation){
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90f);
                        break;
                }

                bitmap_rotated=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch(IOException e){
                break;
            }catch(OutOfMemoryError e){
                // Running out of memory during decode or rotation doubles the sample size and
                // retries. The finally block still runs on `continue`, so the streams are closed
                // again there.
                sample_size=sample_size*2;

                try{
                    if(inputStream!=null) inputStream.close();
                    if(exifInputStream!=null) exifInputStream.close();
                }catch(IOException f){

                }

                continue;
            }finally{
                try{
                    if(inputStream!=null) inputStream.close();
                    if(exifInputStream!=null) exifInputStream.close();
                }catch(IOException e){

                }
            }

            // Heap limit of the process. A rotated bitmap larger than this is decoded again at
            // half size. For example, a 4000×3000 ARGB_8888 bitmap takes 48,000,000 bytes.
            long when_crash=Runtime.getRuntime().maxMemory();
            if(bitmap_rotated.getAllocationByteCount()>when_crash){
                sample_size=sample_size*2;
                continue;
            }

            if(bitmap_rotated!=null) photo.setImageBitmap(bitmap_rotated);
            break;
        }

        // Reached on every exit from the loop, whether it succeeded or failed, so the overlay
        // never stays up.
        photo_loading.setVisibility(View.GONE);
    }

    private boolean isFirstLaunch(){
        SharedPreferences db1_sub=getApplicationContext().getSharedPreferences(database2, 0);
        // The counter defaults to 1 and is first raised by openedEnough, so this stays true until
        // then.
        return db1_sub.getInt(database2_a, 1)==1;
    }

    private void recoverIAP(){
        // The purchase listener does nothing; this client is used only to look up purchases that
        // already exist.
        billingClient=BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener(){
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases){

            }
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener(){
            @Override
            public void onBillingSetupFinished(BillingResult billingResult){
                if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK) {
                    // Returns the in-app purchases cached by the Play Store app for this account.
                    Purchase.PurchasesResult queryPurchases=billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> list=queryPurchases.getPurchasesList();
                    if(list!=null) {
                        for (Purchase p : list) {
                            // Pending or other purchase states are skipped, so they never set the
                            // paid flag.
                            if (p.getPurchaseState()==Purchase.PurchaseState.PURCHASED){

                                // Purchases that are never acknowledged are refunded by Google
                                // Play, so any restored purchase is acknowledged here. The
                                // response is ignored.
                                if(!p.isAcknowledged()){
                                    AcknowledgePurchaseParams acknowledgePurchaseParams=AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener(){
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult){

                                        }
                                    });
                                }

                                // Only the premium SKU sets the flag. Nothing in this class clears
                                // it again.
                                if(p.getSku().equals(getResources().getString(R.string.premium_sku))){
                                    SharedPreferences db1_sub=getSharedPreferences(database1, 0);
                                    SharedPreferences.Editor edit1=db1_sub.edit();
                                    edit1.putBoolean(database1_a, true);
                                    edit1.apply();
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected(){

            }
        });
    }

    private boolean isPaidVersion(){
        // The first launch always counts as paid, whatever the stored flag says.
        if(isFirstLaunch()) return true;
        else{
            SharedPreferences db1_sub=getApplicationContext().getSharedPreferences(database1, 0);
            return db1_sub.getBoolean(database1_a, false);
        }
    }

    private boolean userIsOnline(){
        boolean isOnline=false;
        ConnectivityManager connectivityManager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Before Pie the older NetworkInfo query is used. From Pie onward the active network's
        // transports are checked instead.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P){
            NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
            if(networkInfo!=null && networkInfo.isConnectedOrConnecting()) isOnline=true;
        }else{
            Network network=connectivityManager.getActiveNetwork();
            if(network!=null){
                NetworkCapabilities networkCapabilities=connectivityManager.getNetworkCapabilities(network);
                // Counts only cellular, Wi-Fi and Ethernet transports. This says a link exists,
                // not that it reaches the internet.
                if(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)){
                    isOnline=true;
                }
            }
        }
        return isOnline;
    }

    private void IARShowed(){
        SharedPreferences db2_sub=getApplicationContext().getSharedPreferences(database2, 0);
        SharedPreferences.Editor edit2=db2_sub.edit();
        edit2.putBoolean(database2_b, true);
        // commit writes synchronously, so the flag is on disk before the review flow opens.
        edit2.commit();
    }

    private boolean IARNeverShow(){
        SharedPreferences db2_sub=getApplicationContext().getSharedPreferences(database2, 0);
        // True until IARShowed has stored its flag.
        return !db2_sub.getBoolean(database2_b, false);
    }

    private boolean openedEnough(){
        SharedPreferences db2_sub=getApplicationContext().getSharedPreferences(database2, 0);
        int db2_sub_a=db2_sub.getInt(database2_a, 1);

        boolean openedEnough;
        // The counter starts at 1 and rises by one per call while below 8, then stops. Calls 1 to
        // 7 read 1 to 7 and return false; the eighth call reads 8 and returns true, as does every
        // later call.
        if(db2_sub_a<8){
            openedEnough=false;
            SharedPreferences.Editor edit2=db2_sub.edit();
            edit2.putInt(database2_a, db2_sub_a+1);
            edit2.commit();
        }else{
            openedEnough=true;
        }

        return openedEnough;
    }

    @RequiresApi(api=Build.VERSION_CODES.LOLLIPOP)
    private void askForReview(){
        manager=ReviewManagerFactory.create(this);
        Task<ReviewInfo> request=manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>(){
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task){
                if(task.isSuccessful()){
                    ReviewInfo reviewInfo=task.getResult();
                    // While the review overlay is up this activity pauses. Clearing the flag keeps
                    // onPause from finishing it until the flow completes.
                    can_kill_activity=false;
                    // The flag is recorded before launching, so the review is never asked for
                    // again, whatever the user does in the flow.
                    IARShowed();
                    Task<Void> flow=manager.launchReviewFlow(WidgetSlide.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>(){
                        @Override
                        public void onComplete(Task<Void> task){
                            can_kill_activity=true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Queries every external image with no selection, newest modified first, filling the two
     * parallel lists in step.
     */
    private void getAlbumNameAll_PhotoLinkAll(){
        Cursor cursor;

        String[] projection={
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };
        String sortOrder=MediaStore.Images.ImageColumns.DATE_MODIFIED+" DESC";

        cursor=getApplicationContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
        );

        while (cursor.moveToNext()) {
            int bucket_display_name_column=cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
            // Concatenating with "" turns a missing bucket name into the string "null" instead of
            // a null element.
            String bucket_display_name=""+cursor.getString(bucket_display_name_column);
            AlbumNameAll.add(bucket_display_name);

            int id_column=cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            long id=cursor.getLong(id_column);
            // The image id is turned into the content Uri used both for loading and for the stored
            // path.
            Uri contentUri= ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            PhotoLinkAll.add(contentUri);
        }

        if (cursor!=null) cursor.close();
    }

    /**
     * Rebuilds the album's photo list from the parallel lists and finds the saved photo in it. For
     * example, with albums [A, B, A] and album A, the list becomes [uri0, uri2], and if path
     * equals uri2's string, position becomes 1.
     */
    private void getPhotoLinkSelected_Position(){
        if(PhotoLinkSelected.size()>0) PhotoLinkSelected.clear();

        // Falls back to the first photo when path is not in the album.
        position=0;

        //Save photo with same album to new ArrayList
        for(int i=0; i<AlbumNameAll.size(); i++){
            if(AlbumNameAll.get(i).equals(album)){
                PhotoLinkSelected.add(PhotoLinkAll.get(i));
            }
        }

        //Check whether the path currently exists
        for(int i=0; i<PhotoLinkSelected.size(); i++){
            // Uris are compared by their string form. If the same path appeared twice, the last
            // match would win.
            if((""+PhotoLinkSelected.get(i)).equals(path)){
                position=i;
                imagegone=false;
            }
        }
    }

    /**
     * Fetches the widget's current record and overwrites its id, path, album and frame with this
     * activity's values. The local variables shadow the fields of the same names.
     */
    private void saveData(){
        PhotoControl poc=PhotoControl.get(getApplicationContext());
        Photo po=poc.getPhoto(widgetid);
        po.setWidgetId(widgetid);
        po.setPath(path);
        po.setAlbum(album);
        po.setFrame(frame);
        poc.updatePhoto(po);
    }

    private boolean updateWidget(){
        int layout_id;
        // Maps the frame index to a widget layout. Indices 0, 1 and any unknown value all use the
        // classic double frame.
        switch(frame){
            case 0: layout_id=R.layout.frame_double_classic;
                break;
            case 1: layout_id=R.layout.frame_double_classic;
                break;
            case 2: layout_id=R.layout.frame_in_white;
                break;
            case 3: layout_id=R.layout.frame_double_wood;
                break;
            case 4: layout_id=R.layout.frame_multi_gold;
                break;
            case 5: layout_id=R.layout.frame_all_black;
                break;
            case 6: layout_id=R.layout.frame_in_pink;
                break;
            case 7: layout_id=R.layout.frame_inout_blue;
                break;
            case 8: layout_id=R.layout.frame_inout_red;
                break;
            case 9: layout_id=R.layout.frame_inout_brown;
                break;
            case 10: layout_id=R.layout.frame_inout_orange;
                break;
            case 11: layout_id=R.layout.frame_inout_green;
                break;
            case 12: layout_id=R.layout.frame_inout_ocean;
                break;
            case 13: layout_id=R.layout.frame_x;
                break;
            case 14: layout_id=R.layout.frame_inout_purple;
                break;
            case 15: layout_id=R.layout.frame_multi_silver;
                break;
            case 16: layout_id=R.layout.frame_inout_pink;
                break;
            case 17: layout_id=R.layout.frame_inout_grass;
                break;
            default: layout_id=R.layout.frame_double_classic;
                break;
        }

        // The sample size persists across retries, so a retry after a failure can only shrink the
        // bitmap further.
        int sample_size=1;
        while(true){
            Uri showPhotoAfterSelect=Uri.parse(path);
            Bitmap bitmap=null, bitmap_rotated=null;
            AppWidgetManager appWidgetManager=AppWidgetManager.getInstance(getApplicationContext());
            // A fresh RemoteViews is built on each pass, so a failed attempt leaves nothing
            // behind.
            RemoteViews actions=new RemoteViews(getPackageName(), layout_id);
            InputStream inputStream=null, homeInputStream=null, exifInputStream=null;

            try{
                ContentResolver resolver=getApplicationContext().getContentResolver();
                BitmapFactory.Options options=new BitmapFactory.Options();
                int exif_orientation=ExifInterface.ORIENTATION_NORMAL, home_size=0;

                inputStream=resolver.openInputStream(showPhotoAfterSelect);

                // This pass reads only the image dimensions into options, without allocating
                // pixels.
                options.inJustDecodeBounds=true;
                BitmapFactory.decodeStream(inputStream, null, options);
                home_size=500;

                int picture_height=options.outHeight, picture_width=options.outWidth;
                // Doubles the sample while both halved sides stay at least 500 px. For example,
                // for 4000×3000 it goes 1→2→4, then stops because 3000/8 = 375; the result is
                // 1000×750. An image under 1000 px on a side is not sampled.
                while(true){
                    if(picture_height/(2*sample_size)<home_size || picture_width/(2*sample_size)<home_size){
                        break;
                    }
                    sample_size=sample_size*2;
                }

                // A new stream is needed because the bounds pass consumed the first one.
                homeInputStream=resolver.openInputStream(showPhotoAfterSelect);

                options.inJustDecodeBounds=false;
                options.inSampleSize=sample_size;

                bitmap=BitmapFactory.decodeStream(homeInputStream, null, options);
                // An unreadable image returns false; the finally block still closes the open
                // streams.
                if(bitmap==null) return false;

                exifInputStream = resolver.openInputStream(showPhotoAfterSelect);
                ExifInterface exifInterface=new ExifInterface(exifInputStream);
                exif_orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                Matrix matrix = new Matrix();

                switch (exif_orientation){
                    case ExifInterface.ORIENTATION_NORMAL:
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180f);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(-90f);
                        break;
                }

                bitmap_rotated=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch(IOException e){
                // An I/O failure leaves the widget unchanged and makes the caller skip its
                // confirmation toast.
                return false;
            }catch(OutOfMemoryError e){
                sample_size=sample_size*2;

                try{
                    if(inputStream!=null) inputStream.close();
                    if(homeInputStream!=null) homeInputStream.close();
                    if(exifInputStream!=null) exifInputStream.close();
                }catch(IOException f){

                }

                continue;
            }finally{
                try{
                    if(inputStream!=null) inputStream.close();
                    if(homeInputStream!=null) homeInputStream.close();
                    if(exifInputStream!=null) exifInputStream.close();
                }catch(IOException e){

                }
            }

            if(bitmap_rotated!=null) actions.setImageViewBitmap(R.id.photo, bitmap_rotated);

            // Tapping the widget's photo reopens this activity for the same widget. PendingIntent
            // matching ignores extras, so widgetid is also used as the request code to keep one
            // intent per widget.
            Intent gotoAnotherPage=new Intent(getApplicationContext(), WidgetSlide.class);
            gotoAnotherPage.putExtra("widgetid", widgetid);
            PendingIntent pendingintent;
            // FLAG_IMMUTABLE exists only from Marshmallow, so older releases pass no flags.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) pendingintent=PendingIntent.getActivity(getApplicationContext(), widgetid, gotoAnotherPage, PendingIntent.FLAG_IMMUTABLE);
            else pendingintent=PendingIntent.getActivity(getApplicationContext(), widgetid, gotoAnotherPage, 0);
            actions.setOnClickPendingIntent(R.id.photo, pendingintent);

            try{
                appWidgetManager.updateAppWidget(widgetid, actions);
            }catch(IllegalArgumentException e){
                // Bitmap too large for the widget; retry with a smaller sample
                sample_size=sample_size*2;

                continue;
            }

            return true;
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Leaving the screen closes the activity, except while the review flow is showing, which
        // also pauses it.
        if(can_kill_activity) finish();
    }

    @Override
    protected void onDestroy(){
        // Any open dialog is dismissed before the activity's window goes away. These fields stay
        // null until their buttons are first used.
        if(dialogAds!=null) dialogAds.dismiss();
        if(dialogGallery!=null) dialogGallery.dismiss();
        if(dialogFrame!=null) dialogFrame.dismiss();
        super.onDestroy();
    }
}

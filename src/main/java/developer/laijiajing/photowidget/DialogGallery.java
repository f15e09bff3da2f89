/*
 * Shows a dialog that lists the device's image albums in a two-column grid. Once an album is
 * picked, it shows that album's photos in a second grid, and tapping a photo passes the album name
 * and the photo's content URI string to the registered listener, then closes the dialog.
 * getGalleryData fills two index-aligned lists with one entry per image, newest first, and derives
 * from them one entry per album with a cover photo. Both grids live in the same dialog and are
 * swapped with setContentView, and shared selection fields carry the choice between them.
 */
package developer.laijiajing.photowidget;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class DialogGallery extends Dialog {

    public DialogGallery(Context context) {
        super(context);
        this.c = context;
    }

    /**
     * Receives the picked album and photo, and is set through setOnDialogResultListener before any
     * photo can be tapped.
     */
    OnDialogResult mOnDialogResult;
    public interface OnDialogResult{
        void DialogResult(String album, String path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lists must be filled before the adapter is attached, because the adapter reads their
        // sizes.
        getGalleryData();

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gallery_album);

        rv_album = findViewById(R.id.recycler_view);
        lm_album = new GridLayoutManager(c.getApplicationContext(), 2);
        rv_album.setLayoutManager(lm_album);
        rv_album.setAdapter(new AlbumAdapter());
    }

    Context c;
    /**
     * Parallel lists in which index i of each refers to the same image, in cursor order.
     */
    ArrayList<String> AlbumNameAll = new ArrayList<>();
    ArrayList<Uri> PhotoLinkAll = new ArrayList<>();

    private void getGalleryData(){
        final String imageCols[] = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Sorting newest-modified first makes the first image met for an album, which becomes its
        // cover, that album's most recently modified photo.
        final String  imageOrderBy = MediaStore.Images.Media.DATE_MODIFIED +  " DESC";

        Cursor imageCursor = c.getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCols, null, null, imageOrderBy);
        if(imageCursor != null) {
            while(imageCursor.moveToNext()) {
                // Concatenating with "" turns a null bucket name into a non-null string, so the
                // later equals calls never run on null.
                AlbumNameAll.add("" + imageCursor.getString(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                long id = imageCursor.getLong(imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                // Builds the image's content URI from its row id.
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , id);
                PhotoLinkAll.add(uri);
            }
            imageCursor.close();
        }

        // Keep the first photo of each album as its cover
        try {
            // Seeds the unique lists with the first image; if no images were found, get throws and
            // the catch leaves both unique lists empty.
            AlbumNameUnique.add(AlbumNameAll.get(0));
            PhotoLinkUnique.add(PhotoLinkAll.get(0));
        }catch (Exception e){}

        // An album is kept only when its mismatch count equals the number already kept, that is,
        // when it differs from all of them. For names [A, B, A, C] this keeps [A, B, C] with
        // covers from images 0, 1 and 3, and image 0 matches the seed, so it is not added twice.
        for(int i = 0; i < AlbumNameAll.size(); i++){
            int notEqualCount = 0;
            for(int j = 0; j < AlbumNameUnique.size(); j++) {
                if(!AlbumNameUnique.get(j).equals(AlbumNameAll.get(i)))
                    notEqualCount++;
            }
            if(notEqualCount == AlbumNameUnique.size()){
                AlbumNameUnique.add(AlbumNameAll.get(i));
                PhotoLinkUnique.add(PhotoLinkAll.get(i));
            }
        }
    }

    /**
     * One entry per album, index-aligned: the album name and its cover URI.
     */
    ArrayList<String> AlbumNameUnique = new ArrayList<>();
    ArrayList<Uri> PhotoLinkUnique = new ArrayList<>();
    RecyclerView rv_album, rv_photo;
    GridLayoutManager lm_album, lm_photo;
    /**
     * Scroll state of the album grid, saved when an album is tapped and restored by the back
     * button.
     */
    int position_album;
    int offset_album;

    private class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Adapter position captured at bind time so that onClick knows which album was tapped.
         */
        int position;

        public AlbumHolder(View v) {
            super(v);
            v.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;

            ImageView mImage = itemView.findViewById(R.id.image);
            TextView mName = itemView.findViewById(R.id.text);

            Glide.with(c.getApplicationContext()).load(PhotoLinkUnique.get(position)).apply(new RequestOptions().placeholder(R.drawable.dialog_gallery_preview)).into(mImage);
            mName.setText(AlbumNameUnique.get(position));
        }

        @Override
        public void onClick(View v) {
            // Remember the album list scroll state for returning from the photo list
            position_album = lm_album.findFirstVisibleItemPosition();
            View View_album = rv_album.getChildAt(0);
            offset_album = View_album.getTop();

            AlbumNameSelected = AlbumNameUnique.get(position);

            // Collects the chosen album's photos, keeping the newest-first order.
            for(int i = 0; i < AlbumNameAll.size(); i++){
                if(AlbumNameAll.get(i).equals(AlbumNameSelected))
                    PhotoLinkSelected.add(PhotoLinkAll.get(i));
            }
            // Replaces the album grid with the photo grid inside the same dialog, so the
            // findViewById calls below resolve in the new layout.
            setContentView(R.layout.dialog_gallery_photo);

            rv_photo = findViewById(R.id.recycler_view);
            lm_photo = new GridLayoutManager(c.getApplicationContext(), 2);
            rv_photo.setLayoutManager(lm_photo);
            rv_photo.setAdapter(new PhotoAdapter());

            RelativeLayout back = findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empties the selection so the next album tap starts fresh instead of
                    // appending to this album's photos.
                    PhotoLinkSelected.clear();

                    setContentView(R.layout.dialog_gallery_album);

                    rv_album = findViewById(R.id.recycler_view);
                    // The album layout was inflated again, so its RecyclerView and layout manager
                    // are rebuilt before the saved scroll is applied.
                    lm_album = new GridLayoutManager(c.getApplicationContext(), 2);
                    rv_album.setLayoutManager(lm_album);
                    rv_album.setAdapter(new AlbumAdapter());
                    lm_album.scrollToPositionWithOffset(position_album, offset_album);

                }
            });
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder>{
        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(c.getApplicationContext());
            View view = layoutInflater.inflate(R.layout.dialog_gallery_album_rv_item, parent, false);
            return new AlbumHolder(view);
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return AlbumNameUnique.size();
        }
    }


    /**
     * Selection state shared by the album tap, the photo grid and the result callback.
     */
    String AlbumNameSelected;
    ArrayList<Uri> PhotoLinkSelected = new ArrayList<>();
    private class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int position;

        public PhotoHolder(View v) {
            super(v);
            v.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            ImageView mImage = itemView.findViewById(R.id.image);
            Glide.with(c.getApplicationContext()).load(PhotoLinkSelected.get(position)).apply(new RequestOptions().placeholder(R.drawable.dialog_gallery_preview)).into(mImage);
        }

        @Override
        public void onClick(View v) {
            // The photo URI is handed over in its string form.
            mOnDialogResult.DialogResult(AlbumNameSelected, String.valueOf(PhotoLinkSelected.get(position)));
            dismiss();
        }
    }
    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(c.getApplicationContext());
            View view = layoutInflater.inflate(R.layout.dialog_gallery_photo_rv_item, parent, false);
            return new PhotoHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public int getItemCount() {
            return PhotoLinkSelected.size();
        }
    }


    public void setOnDialogResultListener(OnDialogResult o) { mOnDialogResult = o; }
}

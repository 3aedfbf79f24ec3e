/*
 * Cursor adapter for the notes grid that shows each row's name and photo. newView inflates
 * R.layout.mylist and keeps its two views in a ViewHolder tag. bindView fills those views from the
 * name and photo columns. It falls back to the targetbutton3 drawable when there is no photo or
 * loading fails.
 */
package dell.remembernote;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class MyCursorAdapter extends SimpleCursorAdapter {

    private LayoutInflater mLayoutInflater;
    private class ViewHolder {TextView nameView;
        ImageView imageView;}

    MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout id given to the constructor is not used here; every row uses mylist.
        View view = mLayoutInflater.inflate(R.layout.mylist, parent, false);

        TextView name = view.findViewById(R.id.namecontactview);
        ImageView photo = view.findViewById(R.id.imagecontactview);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.imageView = photo;
        viewHolder.nameView = name;
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Bitmap imageBitmap=null;
        if(cursor!=null) {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String photoFile = cursor.getString(cursor.getColumnIndex("photo"));

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            viewHolder.nameView.setText(name);
            try {
                if (photoFile != null) {
                    imageBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                            Uri.parse(photoFile));
                }
                if (imageBitmap != null) {
                    // The loaded bitmap is cropped through RoundedImageView before it is shown.
                    Bitmap bitmap = RoundedImageView.getCroppedBitmap(imageBitmap, 150);
                    viewHolder.imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
                } else {
                    viewHolder.imageView.setImageResource(R.drawable.targetbutton3);
                }
            } catch (Exception e) {
                viewHolder.imageView.setImageResource(R.drawable.targetbutton3);
                e.printStackTrace();
            }
        }
    }
}

/*
 * Downloads one image on a background thread and shows it in one or two ImageViews, resizing the
 * view to fit. doInBackground reads only the first URL and returns null on any failure.
 * onPostExecute hands the bitmap to setResult on the UI thread, and callers can also call
 * setResult directly. Views tagged "aircraft" get aspect-preserving sizing and, on non-tablet
 * devices, a resized shadow view looked up in parent; other views are sized as logos. A null
 * result falls back to a real image already shown in the paired view, or to ImageManager
 * placeholders.
 */
package com.draritia.android.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.draritia.android.DraritiaApplication;
import com.draritia.android.R;
import com.draritia.android.utils.ImageManager;

import java.io.InputStream;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView bmImage,bmImage2;
    private View parent;
    /**
     * When true, a successful aircraft download also goes into bmImage2 and a failure fills
     * bmImage2 from bmImage; when false, a failure fills bmImage from bmImage2.
     */
    boolean useSecondImage;

    public DownloadImageTask(ImageView bmImage,ImageView bmImage2, View parent, boolean useSecondImage) {
        this.bmImage = bmImage;
        this.bmImage2 = bmImage2;
        this.parent = parent;
        this.useSecondImage = useSecondImage;
    }

    /**
     * Any exception (malformed URL, I/O error) is logged and turns into a null result, and
     * decodeStream also returns null for data it cannot decode; setResult treats both as a failed
     * download.
     */
    protected Bitmap doInBackground(String... urls) {
        String urldisplay = urls[0];
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(urldisplay).openStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {
        setResult(result);
    }
    /**
     * Touches views, so it must run on the UI thread; onPostExecute already guarantees that.
     */
    public void setResult(Bitmap result){
        if (result != null) {
            bmImage.setVisibility(View.VISIBLE);
            if (bmImage.getTag() != null && bmImage.getTag().equals("aircraft")) {
                if(useSecondImage){
                    bmImage2.setImageBitmap(result);
                }
                bmImage.setImageBitmap(result);
                float h = bmImage.getResources().getDimension(R.dimen.image_height_new);
                float w = bmImage.getResources().getDimension(R.dimen.image_width_new);
                float hres = result.getHeight();
                float wres = result.getWidth();
                int resw, resh;
                // fit the image into the target box keeping its aspect ratio
                if (h / w <= hres / wres) {
                    // Example: a box of h=200, w=300 (ratio 0.67) and a 400x400 image (ratio 1)
                    // mean the image is relatively taller, so the height is pinned at 200 and the
                    // width becomes 200 / 1 = 200.
                    resw = (int) (h / (hres / wres));
                    resh = (int) h;
                    bmImage.getLayoutParams().width = resw;
                    bmImage.getLayoutParams().height = resh;
                } else {
                    // Example: the same 200x300 box with a 300-tall, 600-wide image (ratio 0.5):
                    // the width is pinned at 300 and the height becomes 0.5 * 300 = 150.
                    resh = (int) (hres / wres * w);
                    resw = (int) w;
                    bmImage.getLayoutParams().height = resh;
                    bmImage.getLayoutParams().width = resw;
                }
                // The shadow is made 1 dp wider and 2 dp taller than the image, converted to
                // pixels by display density; at density 2 that is +2 and +4 pixels. On phones
                // parent must contain R.id.imageShadow.
                if (!DraritiaApplication.isTablet()) {
                    View imageShadow = parent.findViewById(R.id.imageShadow);
                    float density = parent.getResources().getDisplayMetrics().density;
                    imageShadow.getLayoutParams().width = bmImage.getLayoutParams().width+(int)(1*density);
                    imageShadow.getLayoutParams().height = bmImage.getLayoutParams().height+(int)(2*density);
                }
            } else {
                float maxlogoWidth = parent.getResources().getDimension(R.dimen.logo_width);
                float maxlogoHeight = parent.getResources().getDimension(R.dimen.logo_width);
                final float logoRatio = maxlogoHeight / maxlogoWidth;
                final float imgRatio = (float) result.getHeight() / (float) result.getWidth();

                // An image whose height/width ratio is below logoRatio gets its width fixed at
                // maxlogoWidth; any other image wraps its content.
                if (logoRatio > imgRatio) {
                    bmImage.getLayoutParams().width = (int) maxlogoWidth;
                } else {
                    bmImage.getLayoutParams().width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                bmImage.setImageBitmap(result);
            }
        } else {
            if (bmImage.getTag() != null && bmImage.getTag().equals("aircraft")) {
                // download failed: reuse the image already shown in the other view, if it is a real one
                if(!useSecondImage){
                    // The other view's drawable is cast to BitmapDrawable, so it must currently
                    // hold one. Its bitmap is copied over only when it is non-null and not
                    // pixel-equal (sameAs) to the loading or no-image placeholder.
                    Bitmap mp = ((BitmapDrawable)bmImage2.getDrawable()).getBitmap();
                    if ((mp == null)||(mp.sameAs(ImageManager.getLoadingBitmap()))||(mp.sameAs(ImageManager.getNoImageBitmap()))) {
                        bmImage.setImageBitmap(ImageManager.getNoImageBitmap());
                    }else{
                        bmImage.setImageBitmap(mp);
                    }
                }else{
                    Bitmap mp = ((BitmapDrawable)bmImage.getDrawable()).getBitmap();
                    if ((mp == null)||(mp.sameAs(ImageManager.getLoadingBitmap()))||(mp.sameAs(ImageManager.getNoImageBitmap()))) {
                        bmImage2.setImageBitmap(ImageManager.getNoImageBitmap());
                    }else{
                        bmImage2.setImageBitmap(mp);
                    }
                }
            }else{
                // A failed download for a non-aircraft view always shows the no-aircraft image.
                bmImage.setImageBitmap(ImageManager.getNoAircraftImage());
            }
        }
    }
}

/*
 * Downloads a bitmap from a URL on a background thread. Back on the UI thread it shows the bitmap
 * in an ImageView scaled to the screen width and hands that view to the listener, or reports
 * failure. The ImageView is either created here or supplied by the caller.
 */
package base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import stuff.Utils.Utils;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    ImageView image;
    Context context;
    DownloadImageTaskListener listener;
    int imageWidth;
    int imageHeight;
    int imagePosition = -1;

    /**
     * Creates its own ImageView, which the listener receives on success.
     */
    public DownloadImageTask(Context context, int width, int height, DownloadImageTaskListener listener) {
        this.context = context;
        image = new ImageView(context);
        imageWidth = width;
        imageHeight = height;
        this.listener = listener;
    }
    
    /**
     * Fills the caller's ImageView and replaces its layout params with FrameLayout ones.
     */
    public DownloadImageTask(Context context, ImageView imageView, int width, int height, DownloadImageTaskListener listener) {
        this.context = context;
        image = imageView;
        imageWidth = width;
        imageHeight = height;
        this.listener = listener;
    }

    /**
     * Only urls[0] is used. A bad URL, a network error or undecodable data all end as null, which
     * onPostExecute reports as failure.
     */
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        Bitmap bitMap = null;

        try {
            URL url = new URL(urlDisplay);
            try (InputStream in = url.openStream()) {
                bitMap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MakoLogger.error("ERROR", e.getMessage());
        }
        return bitMap;
    }

    /**
     * Runs on the UI thread, so the view can be updated here.
     */
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            image.setImageBitmap(result);
            // sizes are given for a 320 wide screen
            float screenFactor = Utils.getScreenWidth(context) / 320f;
            // If the screen width is 1080, the factor is 3.375, so a 100x50 size becomes 337x168,
            // with fractions truncated.
            int scaledWidth = (int) (imageWidth * screenFactor);
            int scaledHeight = (int) (imageHeight * screenFactor);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
            image.setLayoutParams(imageParams);
            // Fills the scaled box and crops whatever overflows.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (listener != null) {
                listener.successfullyLoadingImage(image);
            }
        } else {
            if (listener != null) {
                listener.failedToLoadImage();
            }
        }
    }

    public static interface DownloadImageTaskListener {
        public void successfullyLoadingImage(ImageView image);

        public void failedToLoadImage();
    }
}

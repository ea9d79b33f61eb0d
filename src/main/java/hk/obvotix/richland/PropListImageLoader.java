package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Loads list images off the UI thread: one shared background thread takes requests, reads each
 * image from the file cache or the network, and posts the result back to the UI thread.
 */
public class PropListImageLoader {

    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    private File cacheDir;
    final int stub_id = R.drawable.placeholder;

    /**
     * Uses the external storage folder named by app_images_dir when it is mounted, and the app's
     * own cache dir otherwise.
     */
    public PropListImageLoader(Context context) {
        // Make background thread low priority
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        // Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED))
            cacheDir = new File(
                    android.os.Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.app_images_dir));
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    public void DisplayImage(String url, Activity activity, ImageView imageView) {

        // An empty URL never hits the memory cache, so it is always queued and shows the
        // placeholder.
        if (url.length() > 0 && cache.containsKey(url))
            imageView.setImageBitmap(cache.get(url));
        else {
            queuePhoto(url, activity, imageView);
            // The placeholder stays until the loader thread posts the decoded bitmap.
            imageView.setImageResource(R.drawable.placeholder);
        }
    }

    private void queuePhoto(String url, Activity activity, ImageView imageView) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        // Push and notify under the stack's own lock, so a loader blocked in wait() on it wakes
        // up.
        synchronized (photosQueue.photosToLoad) {
            // A stack, so the most recent request is served first.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW)
            photoLoaderThread.start();
    }

    private Bitmap getBitmap(String url) {

        // from SD cache
        // if the file does not exist in the cache, decodeFile returns null
        String filename = String.valueOf(url.hashCode());
        // The file name is the URL's hashCode in decimal, so it can start with '-'.
        File f = new File(cacheDir, filename);
        Bitmap b = decodeFile(f);
        if (b != null)
            return b;

        // from web
        try (InputStream is = new URL(url).openStream()) {
            // The download is written to the cache file first and decoded from there, so a later
            // call finds it on disk.
            OutputStream os = new FileOutputStream(f);
            Utils.CopyStream(is, os);
            os.close();
            return decodeFile(f);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image size and allocates no pixels.
            o.inJustDecodeBounds = true;
            try (InputStream stream = new FileInputStream(f)) {
                BitmapFactory.decodeStream(stream, null, o);
            }

            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 92;
            // Example: for a 500x400 image the loop halves to 250x200 (scale 2), then to 125x100
            // (scale 4), then stops because 62 is less than 92. The image is decoded at scale 4,
            // about 125x100.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            try (InputStream stream = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(stream, null, o2);
            }
        } catch (IOException e) {
        }
        // A missing cache file gives null, which getBitmap treats as a miss.
        return null;
    }

    // Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    // stores list of images to download
    PhotosQueue photosQueue = new PhotosQueue();

    class PhotosQueue {

        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        // removes all instances of this ImageView
        public void Clean(ImageView view) {
            // The index moves on only when nothing was removed, because a removal shifts the later
            // items down. The stack's lock keeps the loader thread from popping between the size
            // check and get().
            synchronized (photosToLoad) {
                for (int i = 0; i < photosToLoad.size();) {
                    if (photosToLoad.get(i).imageView == view)
                        photosToLoad.remove(i);
                    else
                        ++i;
                }
            }
        }
    }

    /**
     * Runs until interrupted and sleeps on the stack's monitor while the stack is empty.
     */
    class PhotosLoader extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    // thread waits until there are images in the
                    // queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0)
                            photosQueue.photosToLoad.wait();
                    }
                    PhotoToLoad photoToLoad = null;
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() != 0)
                            photoToLoad = photosQueue.photosToLoad.pop();
                    }
                    if (photoToLoad != null) {
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        // A failed load is not cached, so a later display tries it again.
                        if (bmp != null)
                            cache.put(photoToLoad.url, bmp);
                        Object tag = photoToLoad.imageView.getTag();
                        // Posts only while the view's tag still equals this URL, so a reused view
                        // does not get an old image. The tag must be a String.
                        if (tag != null && ((String) tag).equals(photoToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(
                                    bmp, photoToLoad.imageView);
                            Activity a = Utils.getActivity(photoToLoad.imageView);
                            // The ImageView may only be changed on the UI thread.
                            a.runOnUiThread(bmpDisplayer);
                        }
                    }
                    // The interrupt flag is checked once per pass. An interrupt during wait() ends
                    // the loop through the exception instead.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException e) {
            }
        }
    }

    PhotosLoader photoLoaderThread = new PhotosLoader();

    // Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        @Override
        public void run() {
            // A failed load shows the placeholder.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(R.drawable.placeholder);
        }
    }

    /**
     * After this, queuePhoto does not restart the thread, because it starts it only while the
     * state is NEW.
     */
    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    private static Activity getActivity(View view) {
        return (Activity) view.findViewById(android.R.id.content).getContext();
    }

    // remove cached images from memory and from the cache dir
    public void clearCache() {
        // clear memory cache
        cache.clear();

        // clear SD cache
        File[] files = cacheDir.listFiles();
        for (File f : files)
            f.delete();
    }
}

package es.telsato.ZGZsidustaxi4you.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * A promotion slide. Its image downloads in the background; loaded turns true when the download
 * ends, whether it worked or not.
 */
public class SliderItem {
    public String description;
    public volatile boolean loaded;
    private volatile Bitmap image;

    public SliderItem(String url, String description) {
        this.description = description;
        Thread download = new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                image = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            loaded = true;
        });
        download.setDaemon(true);
        download.start();
    }

    public Bitmap getImage() {
        return image;
    }
}

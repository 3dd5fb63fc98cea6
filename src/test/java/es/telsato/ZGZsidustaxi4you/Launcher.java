package es.telsato.ZGZsidustaxi4you;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): launches MainActivity under Robolectric against the stand-in server,
 * lets the main looper run until the splash has moved on, then prints the screen shown and saves
 * its picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    @Test
    public void launchApp() throws Exception {
        grantPermissions();
        int screen = start();
        idle(1000);
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getResources().getResourceEntryName(screen));
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}

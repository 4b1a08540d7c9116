/*
 * Starts the app's launcher activity in Robolectric and saves a PNG of its window. launch takes
 * the launcher class from the package manager's launch intent and runs it through setup;
 * saveWindow lays out and draws the window at a fixed phone size. The start test first gives
 * ShadowStatFs the host's disk sizes for the recordings folder, then chains the two.
 */
package audiorec.com.gui.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import audiorec.com.gui.bussinessLogic.control.PathsFactory;

/**
 * The host's part of starting the app: Robolectric creates the application from the manifest,
 * this starts the manifest's launcher activity and saves a picture of its window.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launch intent only names the component, so its class is loaded by name and checked
        // to be an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Runs what the activity posted during setup before it is returned.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static File saveWindow(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The window is measured and laid out at exactly 1080 by 1920 pixels first; unlaid views
        // would draw at zero size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Drawn into an ARGB_8888 bitmap of the same size; native graphics mode on the class makes
        // the canvas render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The PNG's folder is created if missing; a relative path resolves against the working
        // directory.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    @Test
    public void start() throws Exception {
        // A device reports the sizes of the recordings folder's volume; the host's StatFs knows
        // none, so it is handed the machine's own.
        File folder = PathsFactory.getInstance().getRecordingDir();
        File volume = folder.getAbsoluteFile();
        // The recordings folder may not exist yet, so its nearest existing ancestor stands for its
        // volume.
        while (!volume.exists()) {
            volume = volume.getParentFile();
        }
        // Byte counts become block counts: total, free and usable space are each divided by
        // ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(folder, (int) (volume.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (volume.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (volume.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        File png = saveWindow(launch(), new File("target/main_screen.png"));
        System.out.println("Main screen saved to " + png.getAbsolutePath());
    }
}

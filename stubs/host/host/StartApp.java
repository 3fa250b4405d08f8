/*
 * Starts the media store and the content server before building the activity, so its first queries
 * see the folder's files. It then runs the main looper in 50 ms steps until the wait ends, draws
 * the decor view twice, and prints the shown texts and the last toast.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start command (see README), not a test: runs the app in Robolectric as Android would start
 * it. It opens the manifest's launcher activity (or the activity named by -Dstart.activity) over
 * the stand-in media store of the folder -Dstart.folder (with the stand-in content server
 * running), with -Dstart.media (comma-separated files) as its "media_paths", lets it settle for -Dstart.wait ms, saves a screenshot to target/start-[activity].png
 * and prints the screen's visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.register(new File(System.getProperty("start.folder", ".")));
        ContentServer.start();
        // the user has let the app read the storage
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = System.getProperty("start.activity");
        if (name == null) {
            name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        }
        intent.setClassName(app, name);
        if (System.getProperty("start.media") != null) {
            // the picker's "media_paths": the editor starts on these files, behind the picker's check
            intent.putStringArrayListExtra("media_paths", new ArrayList<>(Arrays.asList(System.getProperty("start.media").split(","))));
        }
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // Sleeping as well as idling gives background threads real time to post their results.
        for (long end = System.currentTimeMillis() + Long.getLong("start.wait", 3000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // a first drawing starts the views' fades (as the screen's first frame would); they have ended by the second
        screen.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Visible texts:");
        printTexts(screen);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Starts the app as a user would, then saves a picture of the first real screen. It builds the
 * manifest's launcher activity with the stubs server up and uses JobsTest.next to wait for the
 * activity it starts. It then builds that activity, draws its window into a bitmap and writes it
 * to target/start.png. The server is closed in finally, so the proxy properties are cleared even
 * when a step fails.
 */
package lorrobex.zadk;

import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not one of the tests (mvn test -Dtest=Start): the stubs server answers, the manifest's
 * launcher activity starts and goes on to the screen it opens, and a PNG of that screen is saved under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        StubServer stub = new StubServer(new File("stubs"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lorrobex.zadk");
            // activity turns the intent's component name into a class, so this works for whichever
            // activity the manifest names.
            Activity next = Robolectric.buildActivity(activity(launch), launch).setup().get();
            launch = JobsTest.next(next);
            next = Robolectric.buildActivity(activity(launch), launch).setup().get();
            // Idling lets pending layout and posted work finish before the window is drawn.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            View screen = next.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // Native graphics mode makes this draw real pixels into the bitmap.
            screen.draw(new Canvas(shot));
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + launch.getComponent().getShortClassName() + ": " + png.getAbsolutePath());
        } finally {
            stub.close();
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activity(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}

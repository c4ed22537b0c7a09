/*
 * Follows the app from its launcher intent through every activity it starts, building each in turn
 * and running the services it started, then draws the last screen into a bitmap, saves it as a PNG
 * and prints the texts shown on it.
 */
package br.com.tallevel.somaseg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the host's part. Installs the app clean, starts the portal's stand-in server, launches the
 * launcher activity and follows the screens it opens; saves a picture of the last one and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        App.reset();
        Intent intent = App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName());
        Activity screen = null;
        // The loop stops once no further activity start is queued; runServices idles the main
        // looper and handles queued services, which may start the next screen, so screen ends as
        // the last one built.
        for (; intent != null; intent = shadowOf(App.app()).getNextStartedActivity()) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            App.runServices();
        }
        View root = screen.getWindow().getDecorView();
        // Width and height come from the layout pass that setup ran; with the class's native
        // graphics mode, drawing into this bitmap renders the real view tree.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file goes in the parent of the portal.dir property, so with the default
        // target/portal it is target/screen.png.
        File file = new File(new File(System.getProperty("portal.dir", "target/portal")).getParentFile(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tela: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + "), imagem em " + file);
        print(root);
    }

    /**
     * Depth-first walk: isShown also requires every ancestor to be visible, so texts inside a
     * hidden container are skipped even though the walk still descends into it.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

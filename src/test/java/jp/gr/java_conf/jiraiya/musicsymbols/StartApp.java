/*
 * Runs under native graphics so drawing yields real pixels; it asserts nothing and fails only if
 * setup, drawing or writing throws.
 */
package jp.gr.java_conf.jiraiya.musicsymbols;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host here: Robolectric launches the manifest's launcher activity, the rows
 * that the list shows are printed and the screen is saved to target/screen.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = activity.findViewById(R.id.termList);
        // Only the rows laid out as children are printed, not every adapter row.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder text = new StringBuilder();
            // Hidden text views are skipped, so each line holds the shown terms and then the name,
            // space-separated.
            for (int id : new int[] { R.id.terminology1, R.id.terminology2, R.id.terminology3, R.id.name }) {
                TextView view = row.findViewById(id);
                if (view.getVisibility() == View.VISIBLE) {
                    text.append(view.getText()).append(" ");
                }
            }
            System.out.println(text.toString().trim());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream needs the target directory to exist, and PNG ignores the quality of
        // 100.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Launches MainActivity against the in-process server and waits until the grid's first cell has
 * its thumbnail. It then prints the visible show titles and draws the whole window into a PNG
 * file. Native graphics mode makes the drawing produce real pixels.
 */
package jf.twitultimate.application;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app (mvn test -Dtest=LaunchApp): the server stand-in, MainActivity's grid of its
 * shows, and a screenshot in target/main_activity.png. The normal test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp extends AppTest {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final GridView grid = (GridView) activity.findViewById(R.id.list);
        // Waiting for the thumbnail drawable, not just for rows, makes the screenshot include the
        // loaded art.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
        List<String> titles = texts(grid);
        System.out.println("Shows in MainActivity's grid: " + titles);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view; createBitmap throws if that width
        // or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main_activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // The check comes last, so the screenshot is written even when no titles were found.
        assertTrue(titles.size() > 0);
    }
}

/*
 * Runs the app once under the test base and prints the visible texts of the first screen,
 * optionally drawing the whole window into a PNG file.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * Starts the app the way it runs here (README): the stand-in forum server on this machine, then
 * MainActivity, and prints the texts the first screen shows. With -Dscreenshot=FILE (and
 * -Drobolectric.graphicsMode=NATIVE, x86 only) it also saves the screen as a PNG.
 * Its name matches no test pattern, so plain test runs skip it.
 */
public class AppLauncher extends ForumTestBase {
  @Test
  public void launch() throws Exception {
    MainActivity activity = start();
    View screen = activity.getWindow().getDecorView();
    System.out.println("== " + activity.getTitle());
    print(screen);
    // Without the property no file is written.
    String screenshot = System.getProperty("screenshot");
    if (screenshot != null) {
      // Sized from the decor view's laid-out width and height, which start makes available by
      // showing the activity.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(screenshot)) {
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
    }
  }

  public static void print(View view) {
    // Walks the tree depth-first, so texts print in view-tree order; text views that are not shown
    // are skipped.
    if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}

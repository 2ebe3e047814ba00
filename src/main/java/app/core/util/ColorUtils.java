/*
 * Picks black or white text to contrast with a background colour.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
  /**
   * White for a dark colour, black for a light one ("#RRGGBB"), by perceived brightness.
   */
  public static int getContrastColor(String color) {
    int c = Color.parseColor(color);
    double brightness = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    // "#FFFFFF" scores 255 and gives black. "#000000" scores 0 and gives white.
    return brightness < 150 ? Color.WHITE : Color.BLACK;
  }
}

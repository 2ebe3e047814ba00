/*
 * Darkens a colour by scaling its red, green and blue channels, keeping alpha.
 */
package app.core.support;

import android.graphics.Color;

public class ColorShade {
  /**
   * Moves each channel towards black by the given fraction (0.2 keeps 80% of it).
   */
  public static int darken(int color, double fraction) {
    double keep = 1.0 - fraction;
    // Channels are truncated, not rounded: with fraction 0.25, red 201 becomes (int) 150.75 = 150.
    return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
        (int) (Color.blue(color) * keep));
  }
}

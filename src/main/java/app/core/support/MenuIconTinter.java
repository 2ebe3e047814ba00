/*
 * Recolours a menu item's icon in place.
 */
package app.core.support;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

public class MenuIconTinter {
  /**
   * Tints the item's icon with the colour resource; the icon is mutated so other users of the
   * same drawable keep their colour.
   */
  public static void tint(Context context, MenuItem item, int colorResId) {
    Drawable icon = item.getIcon();
    // Items without an icon are left as they are.
    if (icon == null) return;
    icon = icon.mutate();
    // SRC_IN keeps the icon's shape and paints all of it in the one colour.
    icon.setColorFilter(ContextCompat.getColor(context, colorResId), PorterDuff.Mode.SRC_IN);
    item.setIcon(icon);
  }
}

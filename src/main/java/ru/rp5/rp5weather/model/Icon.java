/*
 * Holds one icon as a bitmap or a resource id, plus an animation flag.
 */
package ru.rp5.rp5weather.model;

import android.graphics.Bitmap;

public class Icon {
    public boolean animated = false;
    public Bitmap bitmap = null;
    public int resourceId = 0;
}

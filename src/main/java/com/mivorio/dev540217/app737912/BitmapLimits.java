/*
 * Publishes two process-wide bitmap size bounds as mutable static fields that any code can read or
 * overwrite.
 */
package com.mivorio.dev540217.app737912;

/**
 * The largest bitmap a canvas of this device can draw, as MaxTextureSizeLinearLayout last read it
 * from a hardware canvas. The defaults suit software canvases.
 */
public class BitmapLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}

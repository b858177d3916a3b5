package com.selnenix.cartunes.themes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Builds the colour filters that tint the player's icons to a theme's colours.
 */
public class ColorFilterGenerator
{
    /**
     * Average of the pixels that are not fully transparent. 0 for a null or fully transparent
     * bitmap.
     */
    public static int getAverageColor(Bitmap bitmap)
    {
        int color = 0;
        if (bitmap != null)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

            long red = 0, green = 0, blue = 0, count = 0;
            for (int pixel : pixels)
            {
                if (Color.alpha(pixel) > 0)
                {
                    red += Color.red(pixel);
                    green += Color.green(pixel);
                    blue += Color.blue(pixel);
                    count++;
                }
            }
            if (count > 0)
            {
                color = Color.rgb((int)(red / count), (int)(green / count), (int)(blue / count));
            }
        }
        return color;
    }

    /**
     * Shifts an icon whose average colour is origColor towards targetColor. Icon sets that use the
     * colour matrix (Chrome) keep their shading: the hue is rotated by the difference of the two
     * hues, then contrast (percent, 0 = unchanged) is applied. The others are tinted by multiplying
     * with the target colour, as the toolbar and widget icons are. A target of 0 means no filter
     * (null).
     */
    public static ColorFilter adjustHue(IconSet.IconTheme theme, int origColor, int targetColor, int contrast)
    {
        if (targetColor == 0)
        {
            return null;
        }
        if (!theme.usesColorMatrixHueTransform())
        {
            return new PorterDuffColorFilter(targetColor, PorterDuff.Mode.MULTIPLY);
        }

        float[] origHsv = new float[3];
        float[] targetHsv = new float[3];
        Color.colorToHSV(origColor, origHsv);
        Color.colorToHSV(targetColor, targetHsv);

        ColorMatrix cm = new ColorMatrix();
        cm.postConcat(getHueRotation(targetHsv[0] - origHsv[0]));
        cm.postConcat(getContrast(contrast));
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Rotation of the hue around the grey axis, keeping luminance (the matrix of SVG's
     * feColorMatrix hueRotate).
     */
    private static ColorMatrix getHueRotation(float degrees)
    {
        double radians = Math.toRadians(degrees);
        float cos = (float)Math.cos(radians);
        float sin = (float)Math.sin(radians);
        float lumR = 0.213f;
        float lumG = 0.715f;
        float lumB = 0.072f;
        return new ColorMatrix(new float[] {
                lumR + cos * (1 - lumR) + sin * -lumR, lumG + cos * -lumG + sin * -lumG, lumB + cos * -lumB + sin * (1 - lumB), 0, 0,
                lumR + cos * -lumR + sin * 0.143f, lumG + cos * (1 - lumG) + sin * 0.140f, lumB + cos * -lumB + sin * -0.283f, 0, 0,
                lumR + cos * -lumR + sin * -(1 - lumR), lumG + cos * -lumG + sin * lumG, lumB + cos * (1 - lumB) + sin * lumB, 0, 0,
                0, 0, 0, 1, 0 });
    }

    /**
     * Scales the colours away from (or towards) mid grey; 0 percent is the identity.
     */
    private static ColorMatrix getContrast(int percent)
    {
        float scale = 1 + percent / 100f;
        float translate = 128 * (1 - scale);
        return new ColorMatrix(new float[] {
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0 });
    }
}

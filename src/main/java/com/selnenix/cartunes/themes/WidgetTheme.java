/*
 * Builds a snapshot of one theme's widget colors, its background resource and its icon set by
 * reading them from a ThemeManager in the constructor. The colors and ids are copied once there,
 * while the icon set is kept as a reference, and getIcon passes icon requests on to it. getThemeId
 * returns the theme resource id taken at construction.
 */
package com.selnenix.cartunes.themes;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selnenix.cartunes.R;

/**
 * This represent the set of attributes and icons that a theme
 * provides. This is a static class for a specific a time.
 */
public class WidgetTheme {

    public int primaryTextColor;
    public int secondaryTextColor;
    public int dividerColor;
    public int notificationBackground;
    public Integer widgetBackgroundColor;
    public Integer widgetBackgroundId;
    IconSet mIconSet;
    long themeId;

    public WidgetTheme(ThemeManager themeManager) {
        themeId = themeManager.getThemeResId();
        mIconSet = themeManager.getIconSet();
        primaryTextColor = themeManager.getThemeColorValue(R.attr.widgetPrimaryText, Color.BLACK);
        secondaryTextColor = themeManager.getThemeColorValue(R.attr.widgetSecondaryText, Color.BLACK);
        // Divider and notification background pass a color resource id plus a true flag as their
        // fallback, unlike the text colors, which default to the literal Color.BLACK.
        dividerColor = themeManager.getThemeColorValue(R.attr.widgetDividerColor, R.color.divider, true);
        notificationBackground = themeManager.getThemeColorValue(R.attr.notificationBackground, R.color.window_background_dark, true);

        // Both background values are boxed Integers rather than ints, and they are read without a
        // fallback argument.
        widgetBackgroundId = themeManager.getThemeResourceValue(R.attr.widgetBackground);
        widgetBackgroundColor = themeManager.getThemeColorValue(R.attr.widgetBackgroundColor);
    }

    public Bitmap getIcon(WidgetType widgetType, IconSet.Icon icon) {
        return mIconSet.getIcon(widgetType, icon);
    }

    public long getThemeId() {
        return themeId;
    }
}

/*
 * Holds the app's current theme in a process-wide instance and turns theme attributes into ints,
 * colours and resource ids for the rest of the UI. A ContextThemeWrapper is styled from a theme
 * sku, and attribute lookups resolve against it. setTheme records the sku, saves it to prefs when
 * the theme has a style, restyles the wrapper, rebuilds the WidgetTheme, has an existing IconSet
 * re-tint, and asks the WidgetManager to refresh widgets. The tint helpers apply the resolved
 * colours to drawables, bitmaps, toolbar and menu icons, and toast and dialog backgrounds.
 * create(Context) builds the instance only once, while create(Context, Theme) replaces it.
 */
package com.selnenix.cartunes.themes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.remotecontrol.WidgetManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

public class ThemeManager {
    public static final String THEME_PREF_KEY = "current_theme_id";

    private static ThemeManager sInstance;

    private Context mContext;
    private ContextThemeWrapper mContextThemeWrapper;
    private WidgetTheme mWidgetTheme;
    private IconSet mIconSet;
    private String mThemeSku;

    public static void create(Context context) {
        // Later calls are ignored, so the first Context passed is kept.
        if (sInstance == null) {
            sInstance = new ThemeManager(context);
        }
    }

    public static void create(Context context, Resources.Theme theme) {
        // Always replaces the instance, even if one already exists.
        sInstance = new ThemeManager(context, theme);
    }

    public static ThemeManager getInstance() { return sInstance; }

    public ThemeManager(Context context) { this(context, null); }

    public ThemeManager(Context context, Resources.Theme theme) {
        mContext = context;

        // With an explicit theme, neither prefs nor setTheme is used, so mThemeSku stays null and
        // applyTheme does nothing for this instance.
        if (theme != null) {
            mContextThemeWrapper = new ContextThemeWrapper(mContext, theme);
        } else {
            // Set the default theme, and then apply any current theme from prefs
            mContextThemeWrapper = new ContextThemeWrapper(mContext, R.style.Theme_CarTunes_Default);
            String currentThemeSku = CarTunesApp.getPref(mContext, THEME_PREF_KEY, null);
            // A stored sku that maps to no theme falls back to the default theme inside setTheme.
            setTheme(currentThemeSku);
        }
    }

    public void setTheme(String sku) {
        setTheme(StoreCatalogDefinition.Theme.getThemeFromSku(sku));
    }

    public void setTheme(StoreCatalogDefinition.Theme theme) {
        if (theme == null)
            theme = StoreCatalogDefinition.DefaultTheme;
        // The sku is recorded even when the theme has no style, so getThemeSku and isCurrentTheme
        // still report it.
        mThemeSku = theme.getSku();
        int themeResId = theme.getStyleId();
        // A style id of 0 leaves the saved pref untouched and shows the default style.
        if (themeResId != 0) {
            CarTunesApp.setPref(mContext, THEME_PREF_KEY, theme.getSku());
            mContextThemeWrapper.setTheme(themeResId);
        } else {
            mContextThemeWrapper.setTheme(R.style.Theme_CarTunes_Default);
        }

        // Rebuilt after the wrapper is restyled so it reads the new attributes. The IconSet is
        // refreshed only if it has already been created.
        mWidgetTheme = new WidgetTheme(this);
        if (mIconSet != null) {
            mIconSet.onThemeChanged();
        }
        WidgetManager widgetManager = CarTunesApp.getApplication(mContext).getWidgetManager();
        if (widgetManager != null)
            widgetManager.refreshAllWidgets();
    }

    public String getThemeSku() { return mThemeSku; }

    /**
     * Indicates if the given theme sku matches the current theme, but only if
     * it's a valid theme sku.
     *
     * @param sku
     * @return  true if the sku refers to the theme that is applied to the ThemeManager
     */
    public boolean isCurrentTheme(String sku) {
        // Example: with "theme_blue" current, isCurrentTheme("theme_blue") is true. A matching sku
        // without either prefix, such as "plugin_x", gives false.
        return sku != null && sku.equals(mThemeSku) && (sku.startsWith("test_theme_") || sku.startsWith("theme_"));
    }

    public int getThemeResId() { return mContextThemeWrapper != null ? mContextThemeWrapper.getThemeResId() : R.style.Theme_CarTunes_Default; }

    public WidgetTheme getWidgetTheme() {
        if (mWidgetTheme == null) {
            mWidgetTheme = new WidgetTheme(this);
        }
        return mWidgetTheme;
    }

    public IconSet getIconSet() {
        if (mIconSet == null) {
            mIconSet = new IconSet(mContext, this);
        }
        return mIconSet;
    }

    public void applyTheme(Activity activity) {
        // Skipped for instances built with an explicit theme, since their sku is null.
        if (mContextThemeWrapper != null && mThemeSku != null) {
            int themeResourceId = mContextThemeWrapper.getThemeResId();
            if (themeResourceId != 0) {
                activity.setTheme(mContextThemeWrapper.getThemeResId());
            }
        }
    }

    public void applyDialogTheme(Activity activity) {
        applyTheme(activity);

        Window window = activity.getWindow();
        Drawable background = activity.getResources().getDrawable(R.drawable.window_dialog_background);
        window.setBackgroundDrawable(background);
        // Dims what lies behind the dialog window to 80 percent.
        window.setDimAmount(0.8f);
    }

    public Integer getThemeIntValue(int attrId) {
        Integer intValue = null;
        if (mContextThemeWrapper != null) {
            TypedValue tv = new TypedValue();
            // Returns null when the attribute does not resolve, so callers can tell "missing"
            // apart from a real 0.
            boolean isResolved = mContextThemeWrapper.getTheme().resolveAttribute(attrId, tv, true);
            if (isResolved) {
                intValue = tv.data;
            }
        }
        return intValue;
    }

    public Integer getThemeResourceValue(int attrId) {
        Integer value = null;
        if (mContextThemeWrapper != null) {
            TypedValue tv = new TypedValue();
            boolean isResolved = mContextThemeWrapper.getTheme().resolveAttribute(attrId, tv, true);
            if (isResolved) {
                value = tv.resourceId;
            }
        }

        return value;
    }

    public int getThemeIntValue(int attrId, int defaultValue) {
        Integer intValue = getThemeIntValue(attrId);
        // Example: getThemeIntValue(R.attr.shadowIconSet, 0) gives 0 when the theme does not
        // define the attribute.
        return intValue != null ? intValue : defaultValue;
    }

    public int getAccentColorValue() {
        // Falls back to loading R.color.accent; the unboxing assumes that fallback yields a value.
        return getThemeColorValue(R.attr.colorAccent, R.color.accent, true);
    }

    public Integer getThemeColorValue(int attrId) {
        return getThemeColorValue(attrId, null, false);
    }

    public Integer getThemeColorValue(int attrId, Integer defaultValue) {
        return getThemeColorValue(attrId, defaultValue, false);
    }

    public Integer getThemeColorValue(int attrId, Integer colorResourceId, boolean loadResource) {
        Integer colorValue = getThemeIntValue(attrId);
        // In order: a resolved attribute wins. Otherwise, with loadResource false, the second
        // argument itself is returned as the colour, so fixIconColors gets 0xffffffff (white).
        // With loadResource true, the resource is loaded, and if it is missing the id itself is
        // returned.
        if (colorValue == null) {
            colorValue = colorResourceId;
            if (colorResourceId != null && loadResource) {
                try {
                    colorValue = mContextThemeWrapper.getResources().getColor(colorResourceId);
                }
                catch (Resources.NotFoundException exception) {
                    colorValue = colorResourceId;
                }
            }
        }
        return colorValue;
    }

    public Drawable applyTint(Drawable drawable, int attrId) {
        if (drawable != null) {
            Integer color = getThemeIntValue(attrId);
            if (color != null) {
                // The tint is set through the compat wrapper, and the unwrapped drawable is then
                // handed back to the caller.
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, color);
                drawable = DrawableCompat.unwrap(drawable);
            }
        }
        return drawable;
    }

    public Drawable getTintedDrawable(int resourceId, int tintAttrId) {
        Drawable drawable = null;

        try {
            drawable = mContext.getResources().getDrawable(resourceId);
        } catch (Resources.NotFoundException e) {
            return drawable;
        }

        Integer color = getThemeColorValue(tintAttrId);
        if (color != null && drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            // mutate keeps the tint from changing the state shared with other drawables loaded
            // from the same resource.
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        return drawable;
    }

    public Bitmap getTintedBitmap(int resourceId, int attrId)  {
        final Resources res = mContext.getResources();
        final Bitmap startBitmap = BitmapFactory.decodeResource(res, resourceId);
        // If decoding yields null, applyTint passes the null through.
        return applyTint(startBitmap, attrId);
    }

    public Bitmap applyTint(Bitmap bitmap, int attrId) {

        final Bitmap modifiedBitmap;
        Integer newColor = getThemeColorValue(attrId);

        if (newColor != null && bitmap != null) {

            // The source is drawn through the multiply filter onto a new mutable bitmap of its
            // size.
            modifiedBitmap = Bitmap.createBitmap(
                    bitmap.getWidth(), bitmap.getHeight(), // width, height
                    Bitmap.Config.ARGB_8888);
            // Copying the density makes the new bitmap scale the same way as the source when
            // drawn.
            modifiedBitmap.setDensity(bitmap.getDensity());

            Paint tintPaint = new Paint();

            // MULTIPLY scales each pixel by the tint. A white pixel becomes the tint colour, black
            // stays black, and alpha is multiplied as well.
            tintPaint.setColorFilter(new PorterDuffColorFilter(newColor, PorterDuff.Mode.MULTIPLY));

            Canvas canvas = new Canvas(modifiedBitmap);
            canvas.drawBitmap(bitmap, 0f, 0f, tintPaint);
        } else {
            // With no colour or no bitmap, the input object is returned unchanged.
            modifiedBitmap = bitmap;
        }

        return modifiedBitmap;
    }

    public void fixIconColors(ActionBar actionBar, Toolbar toolbar) {
        if (toolbar != null) {
            // Also explicitly set the overflow icon color
            int iconColor = ThemeManager.getInstance().getThemeColorValue(R.attr.toolbarIconColor, 0xffffffff);
            Drawable drawable = toolbar.getOverflowIcon();
            if (drawable != null) {
                drawable.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            }

            // Set the up arrow back button color
            drawable = mContext.getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            // SRC_ATOP paints iconColor over every opaque pixel of the arrow, keeping only its
            // shape. The overflow icon above is multiplied instead.
            drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
            // Whenever a toolbar is passed, actionBar must be non-null.
            actionBar.setHomeAsUpIndicator(drawable);
        }
    }

    public void fixMenuIconColors(Menu menu) {
        // Explicitly set the icon menu item icon colors
        int iconColor = ThemeManager.getInstance().getThemeColorValue(R.attr.toolbarIconColor, 0xffffffff);
        // Only top-level items are tinted; icons inside submenus are left unchanged.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem menuItem = menu.getItem(i);
            Drawable drawable = menuItem.getIcon();
            if (drawable != null) {
                drawable.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    public void setToastTintedBackground(View view) {
        // Set the toast background from the accent color

        ThemeManager theme = ThemeManager.getInstance();
        // Nothing is changed until an instance has been created.
        if (theme != null) {
            Integer dialogWindowBackgroundResource = theme.getThemeResourceValue(R.attr.toastWindowBackground);
            if (dialogWindowBackgroundResource != null) {
                // Resolved from the theme and then tinted with the accent colour. Without the
                // attribute, the fixed background below is used.
                Drawable background = theme.getTintedDrawable(dialogWindowBackgroundResource, R.attr.colorAccent);
                view.setBackgroundDrawable(background);
            } else {
                view.setBackgroundResource(R.drawable.window_dialog_background);
            }
        }
    }

    public void setDialogTintedBackground(Window window) {
        // Set the dialog background from the accent color

        ThemeManager theme = ThemeManager.getInstance();
        if (theme != null) {
            Integer dialogWindowBackgroundResource = theme.getThemeResourceValue(R.attr.dialogWindowBackground);
            if (dialogWindowBackgroundResource != null) {
                // Same scheme as the toast background, using the dialog attribute and a window
                // instead of a view.
                Drawable background = theme.getTintedDrawable(dialogWindowBackgroundResource, R.attr.colorAccent);
                window.setBackgroundDrawable(background);
            } else {
                window.setBackgroundDrawableResource(R.drawable.window_dialog_background);
            }
        }
    }
}

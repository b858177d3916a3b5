/*
 * Maps each playback icon and icon style to a drawable resource, and keeps decoded bitmaps for
 * three targets: notification and home widget bitmaps tinted from theme attributes, and untinted
 * player bitmaps. The constructor allocates one slot per Icon and calls onThemeChanged, which
 * reads the notify and widget styles from the ThemeManager and refills both tinted arrays.
 * setPlayerIconTheme decodes player bitmaps only when the style changes, and each time it runs it
 * re-reads the shadow settings. createShadowDrawable uses those settings, and getIcon picks the
 * array by WidgetType. Player slots stay null until setPlayerIconTheme has run once.
 */
package com.selnenix.cartunes.themes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.selnenix.cartunes.R;

public class IconSet {

    public static enum Icon {
        Play_Pause,
        Next,
        Previous,
        Playlist,
        Infinite,
        Shuffle,
        Repeat,
        Voice,
        Play,
        Pause;

        /**
         * Each constant holds its own full [style][icon] table, built the first time getResId runs
         * on that constant, so the same table can be built once per constant.
         */
        int[][] resourceIds;

        int getResId(IconTheme theme) {
            if (resourceIds == null)
                createFullResourceIdArray();

            // Example: Next in the Ring style reads resourceIds[1][1], which is buttons_next_ring.
            return resourceIds[theme.index()][index()];
        }

        int index() { return ordinal(); }

        void createFullResourceIdArray() {
            // Sizes come from the enum lengths, so a newly added constant gets a slot, but it
            // reads 0 until a resource is assigned below.
            resourceIds = new int[IconTheme.values().length][Icon.values().length];

            int next = Next.ordinal();
            int infinite = Infinite.ordinal();
            int play = Play.ordinal();
            int playPause = Play_Pause.ordinal();
            int pause = Pause.ordinal();
            int repeat = Repeat.ordinal();
            int previous = Previous.ordinal();
            int shuffle = Shuffle.ordinal();
            int voice = Voice.ordinal();
            int playlist = Playlist.ordinal();
            int simpleTheme = IconTheme.Simple.ordinal();
            int ringTheme = IconTheme.Ring.ordinal();
            int chromeRedTheme = IconTheme.Chrome.ordinal();

            resourceIds[simpleTheme][next] = R.drawable.buttons_next;
            resourceIds[simpleTheme][infinite] = R.drawable.buttons_infinite;
            resourceIds[simpleTheme][play] = R.drawable.buttons_play;
            resourceIds[simpleTheme][playPause] = R.drawable.buttons_play_pause;
            resourceIds[simpleTheme][pause] = R.drawable.buttons_pause;
            resourceIds[simpleTheme][repeat] = R.drawable.buttons_repeat;
            resourceIds[simpleTheme][previous] = R.drawable.buttons_previous;
            resourceIds[simpleTheme][shuffle] = R.drawable.buttons_shuffle;
            resourceIds[simpleTheme][voice] = R.drawable.buttons_voice;
            resourceIds[simpleTheme][playlist] = R.drawable.buttons_playlist;

            resourceIds[ringTheme][next] = R.drawable.buttons_next_ring;
            resourceIds[ringTheme][infinite] = R.drawable.buttons_infinite_ring;
            // In the Ring style, Play and Play_Pause share one drawable. In the Chrome block,
            // Play, Play_Pause and Pause all share one.
            resourceIds[ringTheme][play] = R.drawable.buttons_play_pause_ring;
            resourceIds[ringTheme][playPause] = R.drawable.buttons_play_pause_ring;
            resourceIds[ringTheme][pause] = R.drawable.buttons_pause_ring;
            resourceIds[ringTheme][repeat] = R.drawable.buttons_repeat_ring;
            resourceIds[ringTheme][previous] = R.drawable.buttons_previous_ring;
            resourceIds[ringTheme][shuffle] = R.drawable.buttons_shuffle_ring;
            resourceIds[ringTheme][voice] = R.drawable.buttons_voice_ring;
            resourceIds[ringTheme][playlist] = R.drawable.buttons_playlist_ring;

            resourceIds[chromeRedTheme][next] = R.drawable.buttons_next_chrome_red;
            resourceIds[chromeRedTheme][infinite] = R.drawable.buttons_infinite_chrome_red;
            resourceIds[chromeRedTheme][play] = R.drawable.buttons_play_pause_chrome_red;
            resourceIds[chromeRedTheme][playPause] = R.drawable.buttons_play_pause_chrome_red;
            resourceIds[chromeRedTheme][pause] = R.drawable.buttons_play_pause_chrome_red;
            resourceIds[chromeRedTheme][repeat] = R.drawable.buttons_repeat_chrome_red;
            resourceIds[chromeRedTheme][previous] = R.drawable.buttons_previous_chrome_red;
            resourceIds[chromeRedTheme][shuffle] = R.drawable.buttons_shuffle_chrome_red;
            resourceIds[chromeRedTheme][voice] = R.drawable.buttons_voice_chrome_red;
            resourceIds[chromeRedTheme][playlist] = R.drawable.buttons_playlist_chrome_red;
        }

        public boolean isWidgetIcon() {
            // Six icons qualify; Playlist, Infinite, Shuffle and Repeat return false.
            return this == Play || this == Pause || this == Voice || this == Play_Pause
                || this == Previous || this == Next;
        }
    }

    public static enum IconTheme {
        Simple,
        Ring,
        Chrome;

        int index() { return ordinal(); }

        /**
         * Only Chrome returns true.
         */
        boolean usesColorMatrixHueTransform() { return this == Chrome; }
    }

    Context context;
    ThemeManager themeManager;
    IconTheme mNotifyIconTheme;
    /**
     * Indexed by Icon ordinal, as are the other two bitmap arrays.
     */
    Bitmap[] tintedNotifyIcons;
    IconTheme mWidgetIconTheme;
    Bitmap[] tintedWidgetIcons;
    IconTheme mPlayerIconTheme;
    /**
     * Both shadow values are refreshed from the theme on each setPlayerIconTheme call, and
     * createShadowDrawable reads them.
     */
    int mShadowIconSet;
    int mPlayerIconShadowAlpha;
    Bitmap[] untintedPlayerIcons;

    public IconSet(Context context, ThemeManager themeManager) {
        this.context = context;
        this.themeManager = themeManager;
        untintedPlayerIcons = new Bitmap[Icon.values().length];
        tintedNotifyIcons = new Bitmap[Icon.values().length];
        tintedWidgetIcons = new Bitmap[Icon.values().length];
        // Must come after the arrays are allocated, because onThemeChanged writes into them.
        onThemeChanged();
    }

    public Bitmap getIcon(WidgetType widgetType, Icon icon) {
        int iconIndex = icon.index();
        // Any widget type other than Notify and HomeWidget gets the untinted player bitmaps.
        return widgetType == WidgetType.Notify ? tintedNotifyIcons[iconIndex]
                : widgetType == WidgetType.HomeWidget ? tintedWidgetIcons[iconIndex]
                : untintedPlayerIcons[iconIndex];
    }

    public void onThemeChanged() {
        // Without a ThemeManager the tinted arrays keep their null entries.
        if (themeManager != null) {
            // An unresolved attribute yields 0, which is Simple. The value is used as an ordinal,
            // so anything outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            int notifyIconThemeValue = themeManager.getThemeIntValue(WidgetType.Notify.getIconSetAttribute(), 0);
            int widgetIconThemeValue = themeManager.getThemeIntValue(WidgetType.HomeWidget.getIconSetAttribute(), 0);
            IconTheme newNotifyIconTheme = IconTheme.values()[notifyIconThemeValue];
            IconTheme newWidgetIconTheme = IconTheme.values()[widgetIconThemeValue];

            for (Icon icon : Icon.values()) {
                int iconIndex = icon.index();
                // Each bitmap is decoded and tinted again on every call, even if the style has not
                // changed, because the tint colour may have.
                tintedNotifyIcons[iconIndex] = themeManager.getTintedBitmap(icon.getResId(newNotifyIconTheme), R.attr.notificationIconTint);
                tintedWidgetIcons[iconIndex] = themeManager.getTintedBitmap(icon.getResId(newWidgetIconTheme), R.attr.widgetIconTint);
            }

            // The style fields are recorded only after both arrays have been refilled.
            mNotifyIconTheme = newNotifyIconTheme;
            mWidgetIconTheme = newWidgetIconTheme;
        }
    }

    public IconTheme setPlayerIconTheme(int iconThemeValue) {
        // Like onThemeChanged, this indexes by ordinal, so the value must be between 0 and 2.
        IconTheme newPlayerIconTheme = IconTheme.values()[iconThemeValue];

        // The first call always decodes, because mPlayerIconTheme starts null. Later calls with
        // the same style reuse the existing bitmaps.
        if (mPlayerIconTheme != newPlayerIconTheme) {
            Resources res = context.getResources();

            for (Icon icon : Icon.values()) {
                int iconIndex = icon.index();
                int source = icon.getResId(newPlayerIconTheme);
                untintedPlayerIcons[iconIndex] = BitmapFactory.decodeResource(res, source);
            }
        }

        mPlayerIconTheme = newPlayerIconTheme;
        // Needs a non-null themeManager. Unresolved attributes give 0, which means shadow set 0
        // and alpha 0.
        mShadowIconSet = themeManager.getThemeIntValue(R.attr.shadowIconSet, 0);
        mPlayerIconShadowAlpha = themeManager.getThemeIntValue(R.attr.playerIconShadowAlpha, 0);

        return mPlayerIconTheme;
    }

    public BitmapDrawable createShadowDrawable(Icon icon) {
        BitmapDrawable shadowDrawable = null;

        // An alpha of 0 or less means no shadow, and the method returns null.
        if (mPlayerIconShadowAlpha > 0) {
            Resources res = context.getResources();
            int drawShadow = 0;
            // Only shadow set 1 has drawables. Play and Pause have none there, so drawShadow stays
            // 0 for them and null is returned.
            if (mShadowIconSet == 1) {
                if (icon == Icon.Next) {
                    drawShadow = R.drawable.buttons_next_shadow;
                }
                else if (icon == Icon.Infinite) {
                    drawShadow = R.drawable.buttons_infinite_shadow;
                }
                else if (icon == Icon.Play_Pause) {
                    drawShadow = R.drawable.buttons_play_pause_shadow;
                }
                else if (icon == Icon.Repeat) {
                    drawShadow = R.drawable.buttons_repeat_shadow;
                }
                else if (icon == Icon.Previous) {
                    drawShadow = R.drawable.buttons_previous_shadow;
                }
                else if (icon == Icon.Voice) {
                    drawShadow = R.drawable.buttons_voice_shadow;
                }
                else if (icon == Icon.Shuffle) {
                    drawShadow = R.drawable.buttons_shuffle_shadow;
                }
                else if (icon == Icon.Playlist) {
                    drawShadow = R.drawable.buttons_playlist_shadow;
                }
            }

            if (drawShadow > 0) {
                Bitmap b = BitmapFactory.decodeResource(res, drawShadow);
                shadowDrawable = new BitmapDrawable(res, b);
            }
        }

        return shadowDrawable;
    }

    public int getPlayerIconShadowAlpha() {
        return mPlayerIconShadowAlpha;
    }
}

/*
 * Names the three surfaces that draw themed icons and maps each one to the theme attribute for its
 * icon set.
 */
package com.selnenix.cartunes.themes;

import com.selnenix.cartunes.R;

public enum WidgetType {

    Notify,
    Player,
    HomeWidget;

    public int getIconSetAttribute() {
        return Notify == this ? R.attr.notificationIconSet :
                HomeWidget == this ? R.attr.widgetIconSet :
                        R.attr.playerIconSet;
    }
}

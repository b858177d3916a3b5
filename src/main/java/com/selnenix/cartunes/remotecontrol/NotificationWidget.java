package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.R;
import com.selnenix.cartunes.themes.WidgetType;

// NOTE: be careful messing with this class, it is sensative to the theme colors...

public class NotificationWidget extends WidgetAbstract {

    public NotificationWidget(Context context, WidgetType type, int layout) {
        super(context, type, layout);
    }

    /**
     * The container background gets the theme's notificationBackground after the base theme is
     * applied, so it overrides whatever the base class set.
     */
    @Override
    protected void applyTheme() {
        super.applyTheme();
        mViews.setInt(R.id.container, "setBackgroundColor", mWidgetTheme.notificationBackground);
    }
}

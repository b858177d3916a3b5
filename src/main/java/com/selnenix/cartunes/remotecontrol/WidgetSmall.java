package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.themes.WidgetType;

/**
 * Small home-screen widget: the base renderer with its own layout, themed like the basic widget.
 */
public class WidgetSmall extends WidgetAbstract
{
    /**
     * All rendering is in WidgetAbstract. This class only passes on its type and layout.
     */
    public WidgetSmall(Context context, WidgetType type, int layout)
    {
        super(context, type, layout);
    }
}

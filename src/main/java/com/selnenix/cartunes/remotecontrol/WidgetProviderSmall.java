package com.selnenix.cartunes.remotecontrol;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;

//This class pretty much should be the exact same, just with a different layout to load in the init layout function
public class WidgetProviderSmall extends WidgetProviderAbstract
{
    @Override
    WidgetAbstract getWidget(Context context)    {   return CarTunesApp.getApplication(context).getWidgetManager().getWidgetSmall();   }
}

package com.selnenix.cartunes.plugins;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

/**
 * Base of the plugins that PluginManager creates with newInstance(), so every subclass needs a
 * no-argument constructor. onCreated runs right after construction and before any other call.
 */
public abstract class Plugin
{
    /**
     * Both are null until onCreated.
     */
    CarTunesApp mContext;
    BillingManager mBillingManager;

    void onCreated(CarTunesApp app)
    {
        mContext = app;
        mBillingManager = app.getBillingManager();
    }

    /**
     * Asks the billing manager every time, so a refund or new purchase shows at once.
     */
    public boolean isOwned()
    {
        return mBillingManager.isOwned(getItemDefinition());
    }

    /**
     * The store item this plugin is sold as; isOwned looks it up.
     */
    abstract StoreCatalogDefinition.Plugin getItemDefinition();

    abstract void setEnabled(boolean enable, boolean showToast);

    abstract boolean isEnabled();

    /**
     * Hooks with no default behavior; subclasses override those they need.
     */
    void onEngineStarted(MediaPlaybackEngine engine)
    {
    }

    void onEngineDestroyed()
    {
    }
}

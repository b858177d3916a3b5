/*
 * Builds a horizontal drawer row that shows one plugin's name, icon and an enable switch.
 * setPlugin binds a StoreItem whose definition must be a StoreCatalogDefinition.Plugin. Toggling
 * the switch asks the app's PluginManager to enable or disable that plugin, and tapping the name
 * opens its settings. The hosting Context must be an Activity for the settings tap, and setPlugin
 * must run before the name is tapped, because both listeners read mPlugin.
 */
package com.selnenix.cartunes.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.plugins.PluginManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.store.StoreItem;

public class DrawerPlugin extends LinearLayout {

    Context mContext;
    ImageView mIcon;
    StoreCatalogDefinition.Plugin mPlugin;
    PluginManager mPluginManager;
    SwitchCompat mSwitch;
    StoreItem mStoreItem;
    TextView mTitle;
    CompoundButton.OnCheckedChangeListener mSwitchToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // If the manager reports a state other than the one requested, the switch is set back
            // to the real state. That setChecked call fires this listener again, which then calls
            // setEnabled with the restored value.
            boolean isEnabled = mPluginManager.setEnabled(mPlugin, isChecked, true);
            if (isEnabled != isChecked) mSwitch.setChecked(isEnabled);
        }
    };

    public DrawerPlugin(Context context) {
        super(context);
        initialize(context);
    }

    public DrawerPlugin(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }


    public DrawerPlugin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        mContext = context;
        CarTunesApp app = CarTunesApp.getApplication(context);
        mPluginManager = app.getPluginManager();

        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Inflating with this view as root attaches the drawer_plugin children directly to the
        // row, and the three lookups below expect those ids to exist in that layout.
        inflate(context, R.layout.drawer_plugin, this);
        mTitle = (TextView) findViewById(R.id.plugin_name);
        mSwitch = (SwitchCompat) findViewById(R.id.plugin_toggle);
        mIcon = (ImageView) findViewById(R.id.plugin_icon);

        mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PluginManager.openSettings((Activity) mContext, mPlugin);
            }
        });
    }

    public void setPlugin(StoreItem storeItem) {
        mStoreItem = storeItem;
        mPlugin = (StoreCatalogDefinition.Plugin) storeItem.getItemDefinition();
        mTitle.setText(storeItem.getName());
        mIcon.setImageResource(mPlugin.getIconResourceId());
        // The listener is detached while the stored state is applied, so binding a row does not
        // call setEnabled as if the user had toggled the switch.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(mPluginManager.isEnabled(mPlugin));
        mSwitch.setOnCheckedChangeListener(mSwitchToggleListener);
    }
}

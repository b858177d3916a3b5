/*
 * Defines the store catalogue for plugins, theme sets, themes and combo packs, with each item's
 * store SKU, display name, images and category. Each of the four enums implements ItemDefinition,
 * so store code can handle any item through one interface. The catalogue also decides which themes
 * and plugins each combo pack unlocks: Theme.isPartOfCombo and Plugin.isPartOfCombo answer per
 * item, and ComboPack counts the matches to build its info text. Most SKUs are built from the
 * lower-cased constant name, so renaming a constant changes its SKU.
 */
package com.selnenix.cartunes.store;

import android.content.res.Resources;
import android.graphics.Color;

import com.selnenix.cartunes.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StoreCatalogDefinition {

	/**
	 * Granted without purchase: Theme.isFree compares against this value.
	 */
	public static final Theme DefaultTheme =  Theme.White_Blue;

	/**
	 * Builds the list in the order packs, theme sets, themes, plugins, calling each item's getSku.
	 * It does not remove duplicates. Calling it also fills in each pack's lazily derived pack
	 * name.
	 */
	public static List<String> getFullSkuList() {
		List<String> rawList = new ArrayList<String>();
		for(final ComboPack item : ComboPack.values()) {
			rawList.add(item.getSku());
		}
		for(final ThemeSet item : ThemeSet.values()) {
			rawList.add(item.getSku());
		}
		for(final Theme item : Theme.values()) {
			rawList.add(item.getSku());
		}
		for(final Plugin item : Plugin.values()) {
			rawList.add(item.getSku());
		}
		return rawList;
	}
	
	public enum ItemType {
		ComboPack,
		Plugin,
		Theme,
		ThemeSet
	}
	
	/**
	 * Lets store code read any catalogue item without knowing its concrete enum.
	 * getImageResourceId and getCategoryNameResId may return 0, and getInfoText may return null,
	 * when an item has no value.
	 */
	public interface ItemDefinition {
		ItemType getItemType(); 
		String getSku();
		String getDefaultName();
		int getCategoryNameResId();
		int getImageResourceId();
		String getInfoText(Resources res);
	}
	
	/**
	 * Installable features. Entries built with the three-argument constructor have no preference
	 * key (null) and no preference XML (0). Equalizer has a key but its preference XML is 0.
	 */
	public enum Plugin implements ItemDefinition {
		Equalizer(
				R.drawable.plugin_eq,
				R.drawable.theme_accent_image_blue,
				R.drawable.ic_action_settings,
				"plugin_prefs_equalizer",
				0
				),

		Crossfade(
				R.drawable.plugin_transitions,
				R.drawable.theme_accent_image_purple,
				R.drawable.ic_menu_crossfade, 
				"plugin_prefs_track_transition",
				R.xml.plugin_prefs_track_transition 
				),
		
		Sleep_Timer(
				R.drawable.plugin_sleep_timer,
				R.drawable.theme_accent_image_orange,
				R.drawable.ic_menu_sleep,
				"plugin_sleep_timer",
				R.xml.plugin_prefs_sleep_timer 
				),
		
		Last_FM_Scrobble(
				R.drawable.plugin_lastfm,
				R.drawable.theme_accent_image_red,
				R.drawable.ic_menu_share,
				"plugin_prefs_lastfm",
				R.xml.plugin_prefs_lastfm 
				),
		
		Album_Art_Download(
				R.drawable.default_album_art_large,
				R.drawable.theme_accent_image_green,
				R.drawable.ic_menu_gallery,
				"plugin_prefs_album_art",
				R.xml.plugin_prefs_album_art 
				),
		
		Ad_Removal(
				R.drawable.plugin_no_ads,
				R.drawable.theme_accent_image_road,
				R.drawable.ic_menu_gallery
				)
		;

		/**
		 * Explicit SKU override. No entry supplies one, so getSku always falls back to the derived
		 * name.
		 */
		String mSku;
		
		String mPrefKey;
		int mPrefResId;
		int mDetailImageResId;
		int mImageResId;
		int mIconResId;

		
		Plugin(int detailImageResId, int imageResId, int iconResId) {
			this(detailImageResId, imageResId, iconResId, null, 0, null);
		}
		
		Plugin(int detailImageResId, int imageResId, int iconResId, String prefKey, int prefResId) {
			this(detailImageResId, imageResId, iconResId, prefKey, prefResId, null);
		}
		
		Plugin(int detailImageResId, int imageResId, int iconResId, String prefKey, int prefResId, String sku) {
			mSku = sku;
			mPrefKey = prefKey;
			mPrefResId = prefResId;
			mDetailImageResId = detailImageResId;
			mImageResId = imageResId;
			mIconResId = iconResId;
		}
		
		/**
		 * Example: Last_FM_Scrobble gives "plugin_last_fm_scrobble". Locale.US keeps lower-casing
		 * independent of the device locale.
		 */
		public String getSku() { return mSku != null ? mSku : "plugin_" + this.name().toLowerCase(Locale.US); }
		/**
		 * Example: Sleep_Timer gives "Sleep Timer".
		 */
		public String getDefaultName() { return this.name().replace('_', ' '); }
		public int getImageResourceId() { return mImageResId; }
		public int getCategoryNameResId() { return R.string.market_category_plugins; }
		public String getInfoText(Resources res) { return null; }
		@Override public ItemType getItemType() { return ItemType.Plugin; }
		
		
		/**
		 * Infinity and Everything include every plugin. For the other packs, Equalizer,
		 * Album_Art_Download and Ad_Removal are always included, and the later branches only
		 * decide the other three plugins. This gives Bronze 4 plugins (adding Sleep_Timer),
		 * Classic 5 (adding Crossfade and Last_FM_Scrobble) and Silver all 6. Because Equalizer is
		 * caught by the first check, its test inside the Bronze branch never decides anything.
		 */
		public boolean isPartOfCombo(ComboPack pack) {
			boolean result = true;
			if(!pack.canAccessAllPlugins()) {
				if(this == Plugin.Equalizer || this == Plugin.Album_Art_Download || this == Plugin.Ad_Removal) {
					result = true; // Equalizer, album art download, and ad removal available in all combo packs
				} else if(pack == ComboPack.Bronze) {
					result = this == Plugin.Equalizer || this == Plugin.Sleep_Timer;
				} else if(pack == ComboPack.Classic) {
					result = this == Plugin.Crossfade || this == Plugin.Last_FM_Scrobble;
				} else { 
					result =  (this == Plugin.Sleep_Timer || this == Plugin.Crossfade || this == Plugin.Last_FM_Scrobble)
							&& pack == ComboPack.Silver;
				}
			}
			return result;
		}
		
		public boolean isFreeWithPurchase() { 
			return this == Ad_Removal || this == Album_Art_Download; 
		}
		
		public boolean isIncludedWithPro() { 
			return 
				this == Equalizer ||  
				this == Album_Art_Download || 
				this == Crossfade || 
				this == Ad_Removal || 
				this == Last_FM_Scrobble; 
		}

		/**
		 * Ad_Removal is the only plugin without a screen of its own.
		 */
		public boolean hasUI() {
			return this != Ad_Removal;
		}

		public boolean enabledByDefault() {
			return this == Album_Art_Download || this == Ad_Removal;
		}

		public int getItemDetailImageResId() {
			return mDetailImageResId;
		}
		public int getIconResourceId() {
			return mIconResId;
		}
		
		public int getPrefsResourceId() {
			return mPrefResId;
		}
		
		public String getPrefKey() { return mPrefKey; }
		
		/**
		 * Maps the enum to its implementation class. Last_FM_Scrobble and Ad_Removal return null,
		 * so callers must check for null before creating an instance.
		 */
		public Class<? extends com.selnenix.cartunes.plugins.Plugin> getPluginClass()
		{
			return 
				this == Equalizer 
					? com.selnenix.cartunes.plugins.EqualizerPlugin.class
					: this == Sleep_Timer 
						? com.selnenix.cartunes.plugins.SleepTimerPlugin.class
						: this == Crossfade 
							? com.selnenix.cartunes.plugins.CrossfadePlugin.class
							: this == Album_Art_Download 
								? com.selnenix.cartunes.plugins.AlbumArtPlugin.class : null
			;
		}

		/**
		 * Linear scan that returns the first plugin whose key equals the argument. It returns null
		 * for a null key or no match. Ad_Removal can never match because its key is null.
		 */
		public static Plugin getPluginForPrefKey(String prefKey) {
			Plugin result = null;
			if(prefKey != null) {
				for (final Plugin item : Plugin.values()) {
					if(prefKey.equals(item.getPrefKey())) {
						result = item;
						break;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Groups themes for display and sale. The boolean marks a hidden set, and only Other is
	 * hidden, which keeps its themes out of the all-access packs.
	 */
	public enum ThemeSet implements ItemDefinition {
		Basic_White(false),
		Basic_Black(false),
		Color_Block(false),
		Craqueleur(false),
		Chrome(false),
		Animal_Print(false),
		White_Plastic(false),
		Other(true);
		
		private boolean isHidden;
		
		ThemeSet(boolean isHidden) {
			this.isHidden = isHidden;
		}
		
		ThemeSet() {
			this(false);
		}
		
		public boolean isHidden() { return isHidden; }
				
		/**
		 * Example: White_Plastic gives "theme_pack_white_plastic".
		 */
		@Override
		public String getSku() { return "theme_pack_" + this.name().toLowerCase(Locale.US); }
		
		@Override
		public String getDefaultName() { return this.name().replace('_', ' ');}
		/**
		 * Theme sets have no image or category name, so these return 0.
		 */
		@Override
		public int getImageResourceId() { return 0; }
		@Override
		public int getCategoryNameResId() { return 0; }
		public String getInfoText(Resources res) { return null; }
		@Override public ItemType getItemType() { return ItemType.ThemeSet; }
		
		/**
		 * Picks one of two fixed grey canvas colours. The first is used for Basic_White,
		 * White_Plastic and Color_Block, the second for all other sets.
		 */
		public int getCanvasColor() {
			return 
				this == Basic_White || this == White_Plastic || this == Color_Block 
					? Color.parseColor("#111111")
					: Color.parseColor("#555555")
					;
		}
		 
	}

	public enum SubscriptionType {
		Monthly,
		Quarterly,
		Yearly 
	}

	/**
	 * Bundles of themes and plugins. Bronze, Silver and Infinity carry a yearly subscription type.
	 * Classic and Everything carry none and are one-off packs.
	 */
	public enum ComboPack implements ItemDefinition {
		Classic(
				R.drawable.theme_accent_image_blueberry, 
				R.drawable.star_white
			),
		Bronze(
				R.drawable.theme_accent_image_bronze, 
				R.drawable.star_white, 
				SubscriptionType.Yearly,
				"basic"
			),
		Silver(
				R.drawable.theme_accent_image_silver, 
				R.drawable.star_white, 
				SubscriptionType.Yearly,
				"enhanced"
			),
		Infinity(
				R.drawable.theme_accent_image_black, 
				R.drawable.star_white, 
				SubscriptionType.Yearly 
			),
		Everything(
				R.drawable.theme_accent_image_road,
				R.drawable.star_white
				)
		;
		
		int mImageResId;
		int mIconResId;
		SubscriptionType mSubscriptionType;
		/**
		 * Forms part of the SKU. When it is null it is filled in lazily by getSku.
		 */
		String mPackName;
		
		// Non-subscription pack
		ComboPack(int imageResId, int iconResId) {
			this(imageResId, iconResId, null, null);
		}
 
		// Subscription pack
		ComboPack(int imageResId, int iconResId, SubscriptionType type) {
			this(imageResId, iconResId, type, null);
		}
		
		ComboPack(int imageResId, int iconResId, SubscriptionType type, String packName) {
			mImageResId = imageResId;
			mIconResId = iconResId;
			mSubscriptionType = type;
			mPackName = packName;
		}
		
		/**
		 * On its first call with a null or empty pack name, this stores the lower-cased constant
		 * name in the field, changing shared enum state. Infinity always returns a fixed SKU even
		 * though it has a subscription type. Results: Bronze gives "pack_subscription_basic",
		 * Silver gives "pack_subscription_enhanced", Classic gives "pack_classic", Everything
		 * gives "pack_everything".
		 */
		@Override
		public String getSku()
		{ 
			if(mPackName == null || mPackName.isEmpty()) {
				mPackName = this.name().toLowerCase(Locale.US);
			}
			return 
				this == Infinity 
					? "pack_subscription_infinity_annual" 
					: mSubscriptionType != null 
							? "pack_subscription_" + mPackName
							: "pack_" + mPackName; 
		}
		
		@Override
		public String getDefaultName() { return this.name().replace('_', ' '); }

		@Override
		public int getImageResourceId() { return mImageResId; }
		public int getCategoryNameResId() { return R.string.market_category_packages; }
		
		/**
		 * Chooses the themes-only string only when the pack has themes and no plugins. Otherwise
		 * it formats both counts. Every pack has at least three plugins through
		 * Plugin.isPartOfCombo, so the combo string is the one produced. Example: Silver formats
		 * 12 themes and 6 plugins.
		 */
		@Override
		public String getInfoText(Resources res) {
			int themeQty =  getThemeQty();
			int pluginQty =  getPluginQty();
			return 
				themeQty > 0 && pluginQty <= 0
					? res.getString(R.string.market_pack_themes, themeQty)
					: res.getString(R.string.market_pack_combo, themeQty, pluginQty)
			;
		}
		
		/**
		 * Only Infinity and Everything unlock everything. Theme and plugin membership tests check
		 * this first.
		 */
		public boolean canAccessAllThemes() {
			return this == ComboPack.Infinity || this == ComboPack.Everything;
		}
		
		public boolean canAccessAllPlugins() {
			return this == ComboPack.Infinity || this == ComboPack.Everything;
		}
		
		@Override
		public ItemType getItemType() { return ItemType.ComboPack; }
		public SubscriptionType getSubscriptionType() { return mSubscriptionType; }
		public int getIconResourceId() { return mIconResId; }
		
		/**
		 * Counts themes whose isPartOfCombo accepts this pack. With the current tables this gives
		 * Classic 1, Bronze 8, Silver 12, and Infinity and Everything 44: all 46 themes except the
		 * two in the hidden Other set.
		 */
		public int getThemeQty() {
			int qty = 0;
			for (Theme filterItem : Theme.values()) {
				qty += filterItem.isPartOfCombo(this) ? 1 : 0; 
			}
			return qty;
		}
		
		/**
		 * Counts plugins accepted by Plugin.isPartOfCombo. This gives Bronze 4, Classic 5, and 6
		 * for the other three packs.
		 */
		public int getPluginQty() {
			int qty = 0;
			for (Plugin filterItem : Plugin.values()) {
				qty += filterItem.isPartOfCombo(this) ? 1 : 0; 
			}
			return qty;
		}
	}
	
	/**
	 * Each theme has a preview image, an Android style and exactly one theme set. Glass_Blue
	 * reuses Dark_Blue's preview image. Zebra is the only theme given an info string.
	 */
	public enum Theme implements ItemDefinition {
		Dark_Blue(R.drawable.theme_dark_blue, R.style.Theme_CarTunes_Dark_Blue, ThemeSet.Basic_Black),
		Dark_Orange(R.drawable.theme_dark_orange, R.style.Theme_CarTunes_Dark_Orange, ThemeSet.Basic_Black),
		Dark_Green(R.drawable.theme_dark_green, R.style.Theme_CarTunes_Dark_Green, ThemeSet.Basic_Black),
		Dark_Pink(R.drawable.theme_dark_pink, R.style.Theme_CarTunes_Dark_Pink, ThemeSet.Basic_Black),
		Dark_Purple(R.drawable.theme_dark_purple, R.style.Theme_CarTunes_Dark_Purple, ThemeSet.Basic_Black),
		Dark_Red(R.drawable.theme_dark_red, R.style.Theme_CarTunes_Dark_Red, ThemeSet.Basic_Black),
		Dark_Yellow(R.drawable.theme_dark_yellow, R.style.Theme_CarTunes_Dark_Yellow, ThemeSet.Basic_Black),
		White_Blue(R.drawable.theme_white_blue, R.style.Theme_CarTunes_White_Blue, ThemeSet.Basic_White),
		White_Orange(R.drawable.theme_white_orange, R.style.Theme_CarTunes_White_Orange, ThemeSet.Basic_White),
		White_Green(R.drawable.theme_white_green, R.style.Theme_CarTunes_White_Green, ThemeSet.Basic_White),
		White_Navy(R.drawable.theme_white_navy, R.style.Theme_CarTunes_White_Navy, ThemeSet.Basic_White),
		White_Pink(R.drawable.theme_white_pink, R.style.Theme_CarTunes_White_Pink, ThemeSet.Basic_White),
		White_Purple(R.drawable.theme_white_purple, R.style.Theme_CarTunes_White_Purple, ThemeSet.Basic_White),
		White_Red(R.drawable.theme_white_red, R.style.Theme_CarTunes_White_Red, ThemeSet.Basic_White),
		Block_Cherry(R.drawable.theme_block_cherry, R.style.Theme_CarTunes_Block_Cherry, ThemeSet.Color_Block),
		Block_Grape(R.drawable.theme_block_grape, R.style.Theme_CarTunes_Block_Grape, ThemeSet.Color_Block),
		Block_Gray(R.drawable.theme_block_gray, R.style.Theme_CarTunes_Block_Gray, ThemeSet.Color_Block),
		Block_Blue(R.drawable.theme_block_blue, R.style.Theme_CarTunes_Block_Blue, ThemeSet.Color_Block),
		Block_Red(R.drawable.theme_block_red, R.style.Theme_CarTunes_Block_Red, ThemeSet.Color_Block),
		Block_Orange(R.drawable.theme_block_orange, R.style.Theme_CarTunes_Block_Orange, ThemeSet.Color_Block),
		Block_Green(R.drawable.theme_block_green, R.style.Theme_CarTunes_Block_Green, ThemeSet.Color_Block),
		Block_Pink(R.drawable.theme_block_pink, R.style.Theme_CarTunes_Block_Pink, ThemeSet.Color_Block),
		Block_Purple(R.drawable.theme_block_purple, R.style.Theme_CarTunes_Block_Purple, ThemeSet.Color_Block),
		Plastic_Purple(R.drawable.theme_plastic_purple, R.style.Theme_CarTunes_Plastic_Purple, ThemeSet.White_Plastic),
		Plastic_Red(R.drawable.theme_plastic_red, R.style.Theme_CarTunes_Plastic_Red, ThemeSet.White_Plastic),
		Plastic_Blue(R.drawable.theme_plastic_blue, R.style.Theme_CarTunes_Plastic_Blue, ThemeSet.White_Plastic),
		Plastic_Orange(R.drawable.theme_plastic_orange, R.style.Theme_CarTunes_Plastic_Orange, ThemeSet.White_Plastic),
		Plastic_Green(R.drawable.theme_plastic_green, R.style.Theme_CarTunes_Plastic_Green, ThemeSet.White_Plastic),
		Plastic_Pink(R.drawable.theme_plastic_pink, R.style.Theme_CarTunes_Plastic_Pink, ThemeSet.White_Plastic),
		Chrome_Gunmetal(R.drawable.theme_chrome_gunmetal, R.style.Theme_CarTunes_Chrome_Gun_Metal, ThemeSet.Chrome),
		Chrome_Grape(R.drawable.theme_chrome_grape, R.style.Theme_CarTunes_Chrome_Grape, ThemeSet.Chrome),
		Chrome_Blue(R.drawable.theme_chrome_blue, R.style.Theme_CarTunes_Chrome_Blue, ThemeSet.Chrome),
		Chrome_Cherry(R.drawable.theme_chrome_cherry, R.style.Theme_CarTunes_Chrome_Cherry, ThemeSet.Chrome),
		Chrome_Green(R.drawable.theme_chrome_green, R.style.Theme_CarTunes_Chrome_Green, ThemeSet.Chrome),
		Craqueleur_Red(R.drawable.theme_craqueleur_red, R.style.Theme_CarTunes_Craqueleur_Red, ThemeSet.Craqueleur),
		Craqueleur_Purple(R.drawable.theme_craqueleur_purple, R.style.Theme_CarTunes_Craqueleur_Purple, ThemeSet.Craqueleur),
		Craqueleur_Pink(R.drawable.theme_craqueleur_pink, R.style.Theme_CarTunes_Craqueleur_Pink, ThemeSet.Craqueleur),
		Craqueleur_Blue(R.drawable.theme_craqueleur_blue, R.style.Theme_CarTunes_Craqueleur_Blue, ThemeSet.Craqueleur),
		Craqueleur_Orange(R.drawable.theme_craqueleur_orange, R.style.Theme_CarTunes_Craqueleur_Orange, ThemeSet.Craqueleur),
		Craqueleur_Green(R.drawable.theme_craqueleur_green, R.style.Theme_CarTunes_Craqueleur_Green, ThemeSet.Craqueleur),
		Leopard_Snow(R.drawable.theme_leopard_snow, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Snow, ThemeSet.Animal_Print),
		Leopard_Dark(R.drawable.theme_leopard_dark, R.style.Theme_CarTunes_Dark_Plastic_Leopard_Gold, ThemeSet.Animal_Print),
		Zebra(R.drawable.theme_zebra, R.style.Theme_CarTunes_Dark_Plastic_Zebra_Gold, ThemeSet.Animal_Print, null, R.string.license_zebra_stripes),
		Leopard_Light(R.drawable.theme_leopard_light, R.style.Theme_CarTunes_Light_Leopard_Gold, ThemeSet.Animal_Print),
		Smooth_Black(R.drawable.theme_smooth_black, R.style.Theme_CarTunes_Dark_Smooth_Black, ThemeSet.Other),
		Glass_Blue(R.drawable.theme_dark_blue, R.style.Theme_CarTunes_Dark_Glass_Blue, ThemeSet.Other),
		;
		
		String mSku;
		int mImageResId;
		int mStyleId;
		ThemeSet mThemeSet; // Themes can only belong to one pack at the moment
		int mInfoResId;

		Theme(int imageResId, int styleId, ThemeSet themeSet) { 
			// Passing a null SKU makes getSku derive one, and an info id of 0 makes getInfoText
			// return null.
			this(imageResId, styleId, themeSet, null, 0);
		}
		
		Theme(int imageResId, int styleId, ThemeSet themeSet, String sku, int infoResId) { 
			mSku = sku;
			mStyleId = styleId;
			mImageResId = imageResId;
			mThemeSet = themeSet;
			mInfoResId = infoResId;
		}
		
		@Override
		public String getSku() { return mSku != null ? mSku : "theme_" + this.name().toLowerCase(Locale.US); }
		
		@Override
		public String getDefaultName() { return this.name().replace('_', ' '); }

		public int getCategoryNameResId() { return R.string.market_category_themes; }
		
		@Override
		public String getInfoText(Resources res) { 
			// An id of 0 or less means there is no info text.
			return mInfoResId <= 0 ? null : res.getString(mInfoResId); 
		}
		@Override
		public int getImageResourceId() { return mImageResId; }
		public int getStyleId() { return mStyleId; }
		public ThemeSet getThemePack() { return mThemeSet; }
		@Override public ItemType getItemType() { return ItemType.Theme; }
		
		/**
		 * Compares against each theme's derived SKU in declaration order and returns the first
		 * match. It returns null for a null or empty SKU, or for an unknown one.
		 */
		public static Theme getThemeFromSku(String sku) {
			Theme result = null;
			if(sku != null && !sku.isEmpty()) {
				for (final Theme item : Theme.values()) {
					if(item.getSku().equals(sku)) {
						result = item;
						break;
					}
				}
			}
			return result;
		}
		
		/**
		 * Only White_Blue, the DefaultTheme, is free.
		 */
		public boolean isFree() {
			return this == DefaultTheme;
		}
				
		/**
		 * The checks run in order. First, all-access packs take every theme outside a hidden set.
		 * Next, Classic takes only Dark_Blue. Then eight listed themes go to Bronze and Silver,
		 * and four more go to Silver alone. Every other theme belongs to no limited pack. Example:
		 * Dark_Blue with Bronze skips the Classic check and matches the eight-theme list.
		 */
		public boolean isPartOfCombo(ComboPack pack) {
			boolean result = true;
			if(pack.canAccessAllThemes()) {
				result = !mThemeSet.isHidden();
			} else if(this == Theme.Dark_Blue && pack == ComboPack.Classic) {
				result = true;
			} else if(
				this == Theme.Block_Blue || this == Theme.Block_Red 
				|| this == Theme.Dark_Blue || this == Theme.Dark_Green || this == Theme.Dark_Pink || this == Theme.Dark_Orange 
				|| this == Theme.White_Green || this == Theme.White_Orange) {
				
				result = pack == ComboPack.Bronze || pack == ComboPack.Silver;
				
			} else if(this == Theme.Plastic_Purple || this == Theme.Craqueleur_Red || this == Theme.Craqueleur_Blue || this == Theme.Zebra) {
				result = pack == ComboPack.Silver;
			} else {
				result = false;
			}
			return result;
		}
	}
}

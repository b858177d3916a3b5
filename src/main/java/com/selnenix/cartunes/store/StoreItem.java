/*
 * Wraps one store catalog entry (a theme, plugin, combo pack or plain definition) together with
 * its billing data, and answers questions about its name, price text, kind and ownership. A
 * constructor copies the sku and the per-kind flags from the definition. setBillingData later
 * looks up SkuDetails and Purchase by that sku and clears the free flag. getName and
 * getFullPriceInfo prefer the billing data and fall back to the definition's default name or an
 * empty price.
 */
package com.selnenix.cartunes.store;

import android.content.res.Resources;

import com.selnenix.cartunes.R;

import java.io.Serializable;

public class StoreItem implements Serializable {
    StoreCatalogDefinition.ItemDefinition mItemDefinition;
    SkuDetails mSkuDetails;
    Purchase mPurchase;
    /**
     * The key used to look up this item's billing records in an Inventory; it is copied once from
     * the definition.
     */
    String sku;
    int mIconResourceId;
    String mInfoText;
    boolean isOwned;
    boolean isFree;
    boolean isFreeWithPurchase;

    public StoreItem(StoreCatalogDefinition.Theme theme) {
        // Only themes carry a free flag from their definition. Plugins and combo packs leave
        // isFree false.
        this((StoreCatalogDefinition.ItemDefinition)theme);
        isFree = theme.isFree();
    }

    public StoreItem(StoreCatalogDefinition.Plugin plugin) {
        this((StoreCatalogDefinition.ItemDefinition)plugin);
        mIconResourceId = plugin.getIconResourceId();
        isFreeWithPurchase = plugin.isFreeWithPurchase();
    }

    public StoreItem(StoreCatalogDefinition.ComboPack combo) {
        this((StoreCatalogDefinition.ItemDefinition)combo);
        mIconResourceId = combo.getIconResourceId();
    }

    /**
     * Leaves the icon id at 0 and every flag false. The kind-specific constructors fill those in
     * after delegating here.
     */
    public StoreItem(StoreCatalogDefinition.ItemDefinition item) {
        sku = item.getSku();
        mItemDefinition = item;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        // Before setBillingData attaches details, the catalog's default name is shown. After that,
        // the store title is shown with its trailing parenthetical removed.
        return mSkuDetails != null ? removeAppName(mSkuDetails.getTitle()) : mItemDefinition.getDefaultName();
    }

    public String getFullPriceInfo(Resources res) {
        // With no billing data, the price is empty, so the wrapper strings below are formatted
        // with "".
        String priceString = mSkuDetails == null ? "" : mSkuDetails.getPrice();
        StoreCatalogDefinition.SubscriptionType subscriptionType = null;
        if (isComboPack()) {
            StoreCatalogDefinition.ComboPack pack = (StoreCatalogDefinition.ComboPack)mItemDefinition;
            subscriptionType = pack.getSubscriptionType();
        }

        // Only combo packs can have a subscription type, so every other kind gets the for-life
        // wording. A type other than the three listed leaves the bare price.
        if (subscriptionType == null)
            priceString = res.getString(R.string.market_for_life, priceString);
        else if (subscriptionType == StoreCatalogDefinition.SubscriptionType.Monthly)
            priceString = res.getString(R.string.market_subscription_monthly, priceString);
        else if (subscriptionType == StoreCatalogDefinition.SubscriptionType.Quarterly)
            priceString = res.getString(R.string.market_subscription_quarterly, priceString);
        else if (subscriptionType == StoreCatalogDefinition.SubscriptionType.Yearly)
            priceString = res.getString(R.string.market_subscription_yearly, priceString);

        return priceString;
    }

    public StoreCatalogDefinition.ItemDefinition getItemDefinition() { return mItemDefinition; }

    public boolean isFree() {
        return isFree;
    }
    public boolean isFreeWithPurchase() { return isFreeWithPurchase; }
    public boolean isOwned() { return isOwned; }
    public boolean isTheme() { return mItemDefinition instanceof StoreCatalogDefinition.Theme; }
    public boolean isThemeSet() { return mItemDefinition instanceof StoreCatalogDefinition.ThemeSet; }
    public boolean isComboPack() { return mItemDefinition instanceof StoreCatalogDefinition.ComboPack; }
    public boolean isSubscription() {
        boolean isSubscription = false;
        if (isComboPack()) {
            StoreCatalogDefinition.ComboPack comboPack =  (StoreCatalogDefinition.ComboPack)mItemDefinition;
            // A combo pack with no subscription type counts as a one-time purchase.
            isSubscription = comboPack.getSubscriptionType() != null;
        }
        return isSubscription;
    }
    public boolean isPlugin() { return mItemDefinition instanceof StoreCatalogDefinition.Plugin; }
    public boolean isPartOfCombo(StoreCatalogDefinition.ComboPack comboPack) {
        // Only plugins and themes can belong to a combo pack; theme sets, combo packs and plain
        // definitions report false.
        return isPlugin() ? ((StoreCatalogDefinition.Plugin) mItemDefinition).isPartOfCombo(comboPack)
                : isTheme() ? ((StoreCatalogDefinition.Theme) mItemDefinition).isPartOfCombo(comboPack)
                : false;
    }
    public SkuDetails getSkuDetails() { return mSkuDetails; }
    public Purchase getPurchaseDetails() { return mPurchase; }
    public int getImageResourceId() { return mItemDefinition.getImageResourceId(); }
    public int getIconResourceId() { return mIconResourceId; }
    public String getInfo() { return mInfoText; }

    public void setInfoText(String infoText) {
        mInfoText = infoText;
    }

    public void setBillingData(Inventory inventory) {
        // Both lookups use the sku copied in the constructor, so the item must have been built
        // from a definition with the matching store sku.
        mSkuDetails = inventory.getSkuDetails(sku);
        mPurchase = inventory.getPurchase(sku);
        // Runs whatever the theme definition said, so a theme that started as free reads as not
        // free once billing data is attached.
        isFree = false;
    }

    public void setIsOwned(boolean isOwned) { this.isOwned = isOwned; }

    // Remove the app name in parentheses at the end of the sku detail title, if present
    private static String removeAppName(String name) {
        if (name != null && !name.isEmpty()) {
            int i = name.lastIndexOf('(');
            // For "Blue Skin (My App)", lastIndexOf gives 10, which is above 4, so "Blue Skin " is
            // kept, trailing space included. For "Pro (Lite)", the '(' is at 4, so the title stays
            // whole.
            if (i > 4)
                name = name.substring(0, i);
        }
        return name;
    }
}

/*
 * Base for dialog fragments: onCreate removes the title bar, and onStart asks the theme manager,
 * if an instance exists, to tint the dialog window's background.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.selnenix.cartunes.themes.ThemeManager;

public abstract class AbstractDialogFragment extends DialogFragment
{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

	@Override
	public void onStart()
	{
		super.onStart();

		ThemeManager tm = ThemeManager.getInstance();
		if (tm != null) {
			tm.setDialogTintedBackground(getDialog().getWindow());
		}
	}
}

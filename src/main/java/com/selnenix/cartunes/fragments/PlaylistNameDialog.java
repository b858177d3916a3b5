/*
 * Shows a one-field dialog that creates a MediaStore playlist on the external volume, using the
 * trimmed name the user types. A text watcher keeps the create button in step with whether the
 * name is blank. On click the new row is inserted, its URI goes straight to the target fragment,
 * and the dialog dismisses itself. Cancel dismisses without calling the target.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenix.cartunes.R;

/**
 * Asks for the name of a new playlist and creates it. The target fragment gets
 * onActivityResult(requestCode, RESULT_OK, intent) with the new playlist's URI as the intent's
 * data.
 */
public class PlaylistNameDialog extends AbstractDialogFragment
{
	public static void createPlaylist(FragmentManager fragmentManager, Fragment target, int requestCode)
	{
		PlaylistNameDialog dialog = new PlaylistNameDialog();
		// The target and request code must be set before showing, because the create click reads
		// them back through getTargetFragment and getTargetRequestCode.
		dialog.setTargetFragment(target, requestCode);
		dialog.show(fragmentManager, "PlaylistNameDialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_library, container, false);
		((TextView) rootView.findViewById(R.id.dialogMessage)).setText(R.string.library_playlist_name_prompt);
		final EditText nameText = (EditText) rootView.findViewById(R.id.dialogEditText);
		nameText.setVisibility(View.VISIBLE);
		final Button okButton = (Button) rootView.findViewById(R.id.dialogOk);
		okButton.setText(R.string.library_create_playlist);
		// A playlist needs a name: the button stays off while the name is blank.
		okButton.setEnabled(false);
		nameText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Example: "   " trims to length 0, so the button stays off; " Road " enables it
				// and is later stored as "Road".
				okButton.setEnabled(s.toString().trim().length() > 0);
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues values = new ContentValues(1);
				values.put(MediaStore.Audio.Playlists.NAME, nameText.getText().toString().trim());
				// ContentResolver.insert can return null; the target then still gets RESULT_OK,
				// with an intent that carries no data.
				Uri uri = getActivity().getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
				// The target is called synchronously, before dismiss, while the dialog is still
				// attached.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().setData(uri));
				dismiss();
			}
		});
		rootView.findViewById(R.id.dialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return rootView;
	}
}

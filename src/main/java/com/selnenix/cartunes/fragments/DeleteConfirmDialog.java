/*
 * showDeleteDialog packs the message and the track ids into the dialog's arguments. The dialog
 * reads the message back when it builds its view. The delete button deletes those tracks, reports
 * how many in a toast and closes.
 */
package com.selnenix.cartunes.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;

/**
 * Asks before deleting tracks from the device; only the delete button deletes them.
 */
public class DeleteConfirmDialog extends AbstractDialogFragment
{
	public static void showDeleteDialog(Fragment fragment, String description, long[] ids)
	{
		DeleteConfirmDialog dialog = new DeleteConfirmDialog();
		// The data goes in arguments rather than fields so that the framework can restore it when
		// it re-creates the dialog.
		Bundle args = new Bundle();
		args.putString("description", description);
		args.putLongArray("ids", ids);
		dialog.setArguments(args);
		// The tag lets the fragment manager find this dialog later by name.
		dialog.show(fragment.getFragmentManager(), "DeleteConfirmDialog");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialog_library, container, false);
		((TextView) rootView.findViewById(R.id.dialogMessage)).setText(getArguments().getString("description"));
		Button okButton = (Button) rootView.findViewById(R.id.dialogOk);
		okButton.setText(R.string.library_delete);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ids are read when the button is clicked, so the click acts on the set
				// restored with the dialog.
				long[] ids = getArguments().getLongArray("ids");
				MusicUtils.deleteTracks(getActivity(), ids);
				// The id count picks the plural form and also fills in the number; for example, 3
				// ids give the plural text for 3 with 3 in it.
				CarTunesApp.showToast(getActivity(), getResources().getQuantityString(R.plurals.library_tracks_deleted,
						ids.length, ids.length));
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

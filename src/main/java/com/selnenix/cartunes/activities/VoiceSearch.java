package com.selnenix.cartunes.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.engine.MediaPlaybackListener;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.voice.SearchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that plays music by voice. It waits for the media service connection before launching
 * the recognizer, then runs the search on the results and closes itself.
 */
public class VoiceSearch extends Activity {
	private MediaPlayerConnection mServiceController;
    
	ArrayList<String> matches;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public static final int PROCESSING_STATUS = 1;
    public static final int NO_RESULTS = 2;
    
	private boolean mVoiceSearchEnabled = false;
	MediaPlaybackListener mMediaPlaybackListener = new MediaPlaybackListener() {
		@Override
		public void receive(PlayState.MediaPlaybackNotification data) {}

		@Override
		public void onConnected() {
			// Only search or voice-command launches start recognition. Any other intent, or a null
			// one, leaves the activity showing its processing layout.
			Intent originalIntent = VoiceSearch.this.getIntent();
			String action = null;
			if (originalIntent != null && originalIntent.getAction() != null) {
				action = originalIntent.getAction();
			}
        
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "VoiceSearch->intent=" + action);          
			if (Intent.ACTION_SEARCH.equals(action) || Intent.ACTION_VOICE_COMMAND.equals(action)) {
				// Recognition starts only once the service is connected, because startVoiceSearch
				// pauses playback through mServiceController.
				startVoiceSearch(VoiceSearch.this, mServiceController, null, mVoiceSearchEnabled);
			}
		}
		
	};

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only NO_RESULTS is acted on. PROCESSING_STATUS and any other code are ignored.
			if (msg.what == NO_RESULTS) {
				SearchUtils.showNoResultsMessage(VoiceSearch.this);
			}
		}
	};

    @Override 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.voice_search_processing);
        // Checked once at creation. A recognizer installed while this activity is open is not seen
        // until it is created again.
        mVoiceSearchEnabled = isVoiceSearchEnabled(this);

        mServiceController = new MediaPlayerConnection(this, mMediaPlaybackListener);
    }
	
	@Override
	protected void onStart() {	
		super.onStart();
		mServiceController.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mServiceController.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * True when at least one activity can handle ACTION_RECOGNIZE_SPEECH.
	 */
	public static boolean isVoiceSearchEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		return activities.size() != 0;
	}
	
	/**
	 * If fragment is non-null, the result goes to that fragment's onActivityResult; otherwise it
	 * goes to the activity's. When recognition is unavailable, a non-cancelable dialog is shown
	 * and playback is not paused.
	 */
	public static void startVoiceSearch(final Activity activity, final MediaPlayerConnection serviceController, Fragment fragment, boolean voiceSearchEnabled) {
		if (!voiceSearchEnabled) {	
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.voice_search_disabled)
			    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setCancelable(false)
				.show();
		
		} else {
			// Playback is paused with the VoiceSearch pause type before the recognizer opens, so
			// the microphone does not pick up the music.
			serviceController.doPause(PlayState.PauseType.VoiceSearch);
			String voiceSearchPrompt = activity.getResources().getString(R.string.voice_command_prompt);
		
			Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// Free-form recognition in US English. The prompt comes from resources, and at most 5
			// candidate phrases are requested.
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
			voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, voiceSearchPrompt);
			voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
			if (fragment != null) {
				fragment.startActivityForResult(voiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
			} else {
				activity.startActivityForResult(voiceIntent, VOICE_RECOGNITION_REQUEST_CODE);
			}
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The matches are kept in a field so the posted Runnable reads the same list.
				// handleVoiceSearchResults may lowercase its entries in place.
				matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				// Posting defers the search until after onActivityResult returns.
				mHandler.post(
					new Runnable() {
						@Override
						public void run() {
							if (handleVoiceSearchResults(VoiceSearch.this, mServiceController, mHandler, matches)) {
								finish();  // Return to home screen if we played a song.
								// A 0,0 transition closes without animation, so the return to the
								// previous screen looks instant.
								overridePendingTransition(0,0);  
								
							} else if (isFinishing() == false) {
								mHandler.sendEmptyMessage(NO_RESULTS);
							}
						}
						
					});
				
			} else {
				// Recognition was cancelled or failed, so the voice-search pause is undone before
				// closing.
				mServiceController.doVoicePauseResume();
				finish();  // Return to home screen if recognition failed.
				overridePendingTransition(0,0);  
			}
		}
	}
    
    /**
     * Returns true only if the search played something. It lowercases allVoiceMatches in place,
     * and an empty list returns false without searching.
     */
    public static boolean handleVoiceSearchResults(final Activity activity, final MediaPlayerConnection serviceController, Handler handler, ArrayList<String> allVoiceMatches) {
    	boolean songPlayed = false;
    	if (allVoiceMatches.size() > 0) {  	
			// Finds the keyword in the voice results if there is one, and finds the
			// voice result string with the keyword removed from it.
        	Context appContext = activity.getApplicationContext();
        	
			String keyword = null;
			outerloop:
			for (int i = 0; i < allVoiceMatches.size(); i++) {
				String result = allVoiceMatches.get(i);
				String oneOfAllResults = result.toLowerCase();
				// This is a reference comparison: the entry is written back only when toLowerCase
				// produced a new string.
				if (oneOfAllResults != result) {
					allVoiceMatches.set(i, oneOfAllResults);
				}
				result = oneOfAllResults;

				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Orig Voice Result " + (i+1) + ": " + result);
				for (int j = 0; j < SearchUtils.keywords.length; j++) {
					// A keyword matches on everything after its first character, which acts as a
					// marker. The first match across all results, in result order, wins.
					if (songPlayed == false && result != null && result.startsWith(SearchUtils.keywords[j].substring(1))) {
						keyword = SearchUtils.keywords[j];
						break outerloop;
					}
				}
			}
			
			if (keyword != null) {
				CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "**** Keyword = " + keyword);
				ArrayList<String> tmpMatchList = allVoiceMatches;
				allVoiceMatches = new ArrayList<String>();
				for (int j = 0; j < tmpMatchList.size(); j++) {
					String oneOfMatches = tmpMatchList.get(j);
					// Results that start with the keyword body and have text after it are kept.
					// Each one has keyword.length() characters removed from its front, which is
					// one more than the matched prefix; for a 6-character keyword, "play x" style
					// input loses 6 characters.
					if (oneOfMatches.startsWith(keyword.substring(1)) && oneOfMatches.length() > keyword.length()) {
						allVoiceMatches.add(oneOfMatches.substring(keyword.length()));
					}
				}
				for (int i = 0; i < allVoiceMatches.size(); i++) {
					String w = allVoiceMatches.get(i);
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Modified Voice Result List " + (i+1) + ": " + w);
				}
				// Keywords whose marker is "0" only strip text; the search then runs with no
				// keyword.
				if (keyword.startsWith("0")) {
					keyword = null;
				}
			}
			
			// Removes null and empty entries from the voice results.
			ArrayList<String> finalVoiceMatches = new ArrayList<String>();
			for (int i = 0; i < allVoiceMatches.size(); i++) {
				String w = allVoiceMatches.get(i);
				if (w != null && !w.equals("")) { 
					CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "Final Voice Result " + (i+1) + ": " + w);
					finalVoiceMatches.add(w);
				}
			}
			// This tests allVoiceMatches, not finalVoiceMatches, so the search can run on an empty
			// final list when every entry was blank.
			if (allVoiceMatches.size() > 0) {
				SearchUtils searchUtils = new SearchUtils(appContext, serviceController);
				songPlayed = searchUtils.executeSearchAlgorithm(activity, handler, finalVoiceMatches, keyword);
			}
			
		}
    	
		return songPlayed;
    }
}

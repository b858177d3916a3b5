/*
 * Turns a list of recognized voice phrases into playback. It queries the media store for artists,
 * albums, titles, playlists and genres, consults the custom normalized-name database, and can
 * switch equalizer presets. executeSearchAlgorithm runs eight passes that loosen step by step,
 * from an exact match on the top phrase to partial matches on the rest, and stops at the first
 * pass that starts playback or sets a preset. Every media store search builds its where clause and
 * bind arguments with createWhereClause, then acts through the MediaPlayerConnection given at
 * construction.
 */
package com.selnenix.cartunes.voice;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.R;
import com.selnenix.cartunes.activities.VoiceSearch;
import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.engine.MediaPlayerConnection;
import com.selnenix.cartunes.plugins.EqualizerPlugin;
import com.selnenix.cartunes.store.StoreCatalogDefinition;
import com.selnenix.cartunes.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchUtils {

	/**
	 * Each entry begins with one of the SEARCH_ digit codes below, followed by the spoken phrase;
	 * "2play album", for example, belongs to SEARCH_ALBUM.
	 */
	public static final String[] keywords = new String[] {
			"3play song", "3play track", "3play file", "3play mp3", "1play artist",
		"1play band", "2play album", "4play playlist", "5play genre", "5play category",
		"5play style", "3song", "3track", "3file", "3mp3", "1artist", "1band",
		"2album", "4playlist", "5genre", "5category", "5style", "0play", "0listen to",
		"6set eq to", "6set e q to", "6set e q 2", "6set equalizer to", "6set equalizer 2",
		"6set equalizer", "6set eq", "6set e q", "6use preset", "6set preset",
		"6equalizer", "6preset", "6eq", "6e q" };
	
	/**
	 * executeSearchAlgorithm tests the keyword with startsWith against these codes. A null keyword
	 * searches every category except EQ, and EQ is searched only for a keyword that starts with
	 * "6".
	 */
	public static final String SEARCH_ANY =			"0";
	public static final String SEARCH_ARTIST = 		"1";
	public static final String SEARCH_ALBUM = 		"2";
	public static final String SEARCH_TITLE = 		"3";
	public static final String SEARCH_PLAYLIST = 	"4";
	public static final String SEARCH_GENRE = 		"5";
	public static final String SEARCH_EQ = 			"6";
	
	MediaPlayerConnection mServiceController;
	Context mContext;
	
	public SearchUtils(Context context, MediaPlayerConnection aController)
	{
		mContext = context;
		mServiceController = aController;
	}
		
	/**
	 * allVoiceMatches must not be empty, because its first entry is removed into nMatches. The
	 * removal changes the caller's list, so passes over "all results" cover only the remaining
	 * phrases. Returns true as soon as one search starts playback or sets a preset.
	 */
	public boolean executeSearchAlgorithm(Activity activity, Handler handler, ArrayList<String> allVoiceMatches, String keyword) {
        Context context = activity.getApplicationContext();
        boolean resultFound = false;
        ArrayList<String> nMatches = new ArrayList<String>();

		nMatches.add(allVoiceMatches.remove(0));

		ArrayList<String> tmpList = null;
		MatchType matchType = null;
		boolean doKeyMatch = false;
		String status = null;

		// default CarTunes algorithm

		CustomDatabaseManager databaseManager = new CustomDatabaseManager(context);

		try {
			databaseManager.open();
		} catch (SQLiteException e) {
			CarTunesApp.sendException(e);
		}

		// The loop is labeled so that a hit, or a finishing activity, leaves all eight passes at
		// once.
		processingIteration:
		for (int i = 0; i < 8; i++) {
			switch (i) {
				case 0:
					// First iteration - Exact match on first result
					tmpList = nMatches;
					matchType = MatchType.EXACT_MATCH;
					doKeyMatch = false;
					status = "Checking Exact Match on #1";
					break;

				case 1:
					// Second iteration - Custom database search on first result
					tmpList = nMatches;
					matchType = MatchType.EXACT_MATCH;
					doKeyMatch = false;
					status = "Checking Normalized Results on #1";
					break;

				case 2:
					// Third iteration - Custom database search on all results
					tmpList = allVoiceMatches;
					matchType = MatchType.EXACT_MATCH;
					doKeyMatch = false;
					status = "Checking Normalized Results on All Voice Results";
					break;

				case 3:
					// Fourth iteration - Word match on first result
					tmpList = nMatches;
					matchType = MatchType.WORD_MATCH;
					doKeyMatch = false;
					status = "Checking Word Match on #1";
					break;

				case 4:
					// Fifth iteration - Exact match on all results
					tmpList = allVoiceMatches;
					matchType = MatchType.EXACT_MATCH;
					doKeyMatch = false;
					status = "Checking Exact Match on All Voice Results";
					break;

				case 5:
					// Sixth iteration - Word match on all results
					tmpList = allVoiceMatches;
					matchType = MatchType.WORD_MATCH;
					doKeyMatch = false;
					status = "Checking Word Match on All Voice Results";
					break;

				case 6:
					// Seventh iteration - Partial match on first result
					tmpList = nMatches;
					matchType = MatchType.PARTIAL_MATCH;
					doKeyMatch = false;
					status = "Checking Partial Match on #1";
					break;

				case 7:
					// Eighth iteration - Partial match on All results
					tmpList = allVoiceMatches;
					matchType = MatchType.PARTIAL_MATCH;
					doKeyMatch = false;
					status = "Checking Partial Match on All Voice Results";
					break;
			}

			// Once the activity is finishing, the search stops and returns the result reached so
			// far.
			if (activity == null || !activity.isFinishing()) {
				// Passes over the remaining phrases do nothing when the recognizer returned only
				// one phrase.
				if (tmpList != null && tmpList.size() != 0) {
					CarTunesApp.log(LogLevel.VERBOSE, status);

					// Passes 1 and 2 query only artist, album and title in the custom database.
					// Playlists, genres and EQ are left to the media store passes.
					if (i == 1 || i == 2) {
						// Each category runs only while nothing has been found, so the first hit
						// in the order artist, album, title wins.
						if ((keyword == null || keyword.startsWith(SEARCH_ARTIST)) && !resultFound) {
							resultFound = DatabaseUtils.searchCustomMediaDatabase(this, databaseManager, tmpList, DatabaseRowNormalized.Type.ARTIST);
						}
						if ((keyword == null || keyword.startsWith(SEARCH_ALBUM)) && !resultFound) {
							resultFound = DatabaseUtils.searchCustomMediaDatabase(this, databaseManager, tmpList, DatabaseRowNormalized.Type.ALBUM);
						}
						if ((keyword == null || keyword.startsWith(SEARCH_TITLE)) && !resultFound) {
							resultFound = DatabaseUtils.searchCustomMediaDatabase(this, databaseManager, tmpList, DatabaseRowNormalized.Type.TITLE);
						}
					} else {
						if (doKeyMatch) {
							if ((keyword == null || keyword.startsWith(SEARCH_ARTIST)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.ARTIST_KEY, matchType, doKeyMatch);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_ALBUM)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.ALBUM_KEY, matchType, doKeyMatch);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_TITLE)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.TITLE_KEY, matchType, doKeyMatch);
							}
						} else {
							// The first hit in the order artist, album, title, playlist, genre, EQ
							// ends the pass.
							if ((keyword == null || keyword.startsWith(SEARCH_ARTIST)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.ARTIST, matchType, doKeyMatch);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_ALBUM)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.ALBUM, matchType, doKeyMatch);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_TITLE)) && !resultFound) {
								resultFound = searchExactMatch(tmpList, MediaStore.Audio.Media.TITLE, matchType, doKeyMatch);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_PLAYLIST)) && !resultFound) {
								resultFound = searchPlaylist(tmpList, matchType);
							}
							if ((keyword == null || keyword.startsWith(SEARCH_GENRE)) && !resultFound) {
								resultFound = searchGenre(tmpList, matchType);
							}
                            // setEqualizerPreset returns false for any pass that is not
                            // EXACT_MATCH, so only passes 0 and 4 can change the preset.
                            if ((keyword != null && keyword.startsWith(SEARCH_EQ)) && !resultFound) {
                                resultFound = setEqualizerPreset(tmpList, matchType);
                            }
						}
					}

					// A hit in any pass skips all looser passes after it.
					if (resultFound) {
						break processingIteration;
					}
				}
			} else {
				break processingIteration;
			}
		}

        return resultFound;
	}
	
	/**
	 * Builds "column != '' AND (column LIKE ? OR ...)" and appends the bind arguments to
	 * filterWords in the same order as the placeholders. For WORD_MATCH, "rock" adds three
	 * placeholders with "rock %", "% rock" and "% rock %". For PARTIAL_MATCH it adds one
	 * placeholder with "%rock%". Phrases of two characters or fewer fall back to one plain LIKE
	 * with the phrase itself.
	 */
	static String createWhereClause(Collection<String> matches,
            String searchColumn, MatchType matchType, boolean doKeyMatch, List<String> filterWords) {
		StringBuilder where = new StringBuilder();
		where.append(searchColumn + " != '' AND (");
		int i = 0;
        for (String result : matches) {
        	
        	// For word and partial matches, at most the first five phrases are used, which bounds
        	// the number of OR terms; exact matches use every phrase.
        	if (i > 4 && matchType != MatchType.EXACT_MATCH) {
        		break;
        	}
        	
        	if (i > 0) {
                where.append(" OR ");
            }
        	
            where.append(searchColumn + " LIKE ?");

            // keyFor turns the phrase into the media store's key form, so it compares against the
            // *_KEY columns.
            if (doKeyMatch) {
            	result = MediaStore.Audio.keyFor(result);
            }

            if (matchType == MatchType.WORD_MATCH && result.length()>2) {
            	filterWords.add(result + " %");
            	filterWords.add("% " + result);
            	filterWords.add("% " + result + " %");
            	where.append(" OR " + searchColumn + " LIKE ?");
            	where.append(" OR " + searchColumn + " LIKE ?");
            } else if (matchType == MatchType.PARTIAL_MATCH && result.length()>2) {
            	filterWords.add("%" + result + "%");
            } else {
                filterWords.add(result);
            }
            
            i++;
        }
        where.append(")");
		return where.toString();
	}
	
	/**
	 * Handles every MatchType. It queries the audio at STORAGE_LOCATION, sorted by artist key,
	 * album key and track, and when any row matches it plays the whole cursor from position 0.
	 * Returns false when nothing matches, when the query throws IllegalStateException, or when
	 * playAll throws NullPointerException.
	 */
	public boolean searchExactMatch(Collection<String> matches, String
            searchColumn, MatchType matchType, boolean doKeyMatch) {
        Cursor mediaCursor = null;
        try {
	        List<String> filterWords = new ArrayList<>();
	        String whereclause = createWhereClause(matches,
	                searchColumn, matchType, doKeyMatch, filterWords);
	
	        // An empty matches collection yields no bind arguments, so no query is made.
	        if (filterWords.size() > 0) {
	            String orderclause = MediaStore.Audio.Media.ARTIST_KEY + ", " +
	                MediaStore.Audio.Media.ALBUM_KEY + ", " +
	                MediaStore.Audio.Media.TRACK;
	            String[] cols = new String[] {
	                    MediaStore.Audio.Media._ID,
	                    MediaStore.Audio.Media._ID,
	                    MediaStore.Audio.Media.ARTIST,
	                    MediaStore.Audio.Media.TITLE,
	                    MediaStore.Audio.Media.ALBUM
	            };
	            mediaCursor = MusicUtils.query(mContext, MediaPlaybackEngine.STORAGE_LOCATION, cols,
	                    whereclause, filterWords.toArray(new String[0]), orderclause);

	            if (mediaCursor != null && mediaCursor.getCount() > 0) {
	                CarTunesApp.log(LogLevel.VERBOSE,"******** found match for " + filterWords.toString());
	                try {
	                    mServiceController.playAll(mContext, mediaCursor, 0);
	                    return true;
	                } catch(NullPointerException e) {
	                    CarTunesApp.sendException(e);
	                }
	            }
	        }
            return false;
        } catch (IllegalStateException e) {
            Log.e(CarTunesApp.TAG, "", e);
            return false;
        } finally {
            // The finally block closes the cursor on every path, including after playAll has
            // returned.
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
	}
	
	/**
	 * First compares the localized "recently added" name, lower-cased, with each phrase. An equal
	 * phrase, or one within the edit limit, plays the recently added list. Otherwise it plays the
	 * playlist, first by name order, whose name matches the LIKE clause built for matchType.
	 */
	public boolean searchPlaylist(Collection<String> matches, MatchType matchType) {
        CarTunesApp.log(LogLevel.VERBOSE, "searchPlaylist");

        //check for Recently Added
        String recentlyAdded = mContext.getString(R.string.recentlyadded);
        if (recentlyAdded != null && recentlyAdded.length() > 0) {
            recentlyAdded = recentlyAdded.toLowerCase();
            // A 14-character name, for example, allows 14/4 = 3 edits.
            int acceptableEditDistance = recentlyAdded.length() / 4;
            for (String match : matches) {
                if (recentlyAdded.equals(match) || StringUtils.getLevenshteinDistance(recentlyAdded, match, acceptableEditDistance) >= 0) {
                    mServiceController.playRecentlyAdded(mContext);
                    return true;
                }
            }
        }

        List<String> filterWords = new ArrayList<>();
        String whereclause = createWhereClause(matches, MediaStore.Audio.Playlists.NAME, matchType, false, filterWords);

        String orderclause = MediaStore.Audio.Playlists.NAME;

        String[] cols = new String[] {
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
        };

        Cursor playlistsCursor = MusicUtils.query(mContext,
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cols,
                whereclause, filterWords.toArray(new String[0]), orderclause);

        if (playlistsCursor != null) {
            try {
                // Only the first row is used, so with name ordering the alphabetically first
                // matching playlist plays.
                if (playlistsCursor.moveToNext()) {
                    Log.d(VoiceSearch.class.getName(), "found playlist: " + playlistsCursor.getString(1));
                    mServiceController.playPlaylist(mContext, playlistsCursor.getLong(0));
                    return true;
                }
                return false;
            } finally {
                playlistsCursor.close();
            }
        }
        return false;
    }

    /**
     * Works like the playlist search without the recently added check: the first genre by name
     * whose name matches the LIKE clause is played.
     */
    public boolean searchGenre(Collection<String> matches, MatchType matchType) {
        CarTunesApp.log(LogLevel.VERBOSE, "searchGenre");

        List<String> filterWords = new ArrayList<>();
        String whereclause = createWhereClause(matches,
                MediaStore.Audio.Genres.NAME, matchType, false,
                filterWords);

        String orderclause = MediaStore.Audio.Genres.NAME;

        String[] cols = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };

        Cursor genresCursor = MusicUtils.query(mContext,
                MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, cols,
                whereclause, filterWords.toArray(new String[0]), orderclause);

        if (genresCursor != null) {
            try {
                if (genresCursor.moveToNext()) {
                    Log.d(VoiceSearch.class.getName(), "found genre: " + genresCursor.getString(1));
                    mServiceController.playGenre(mContext, genresCursor.getLong(0));
                    return true;
                }
            } finally {
                genresCursor.close();
            }
        }
        return false;
    }

    /**
     * Only exact matches count, and phrases are compared with plain equals against normalized
     * preset names. The phrases must therefore already be normalized the same way. When the plugin
     * is not owned, or no equalizer is available, it shows the matching toast and returns false.
     */
    public boolean setEqualizerPreset(Collection<String> matches, MatchType matchType) {
        if (matchType != MatchType.EXACT_MATCH) {
            return false;
        }

        CarTunesApp.log(LogLevel.VERBOSE, "Searching EQ Preset");

        CarTunesApp application = CarTunesApp.getApplication(mContext);

        boolean isOwned = application.getBillingManager().isOwned(StoreCatalogDefinition.Plugin.Equalizer);

        EqualizerPlugin equalizerPlugin = isOwned ? application.getPluginManager().getEqualizer() : null;
        Equalizer equalizer = (equalizerPlugin == null) ? null : equalizerPlugin.getEqualizer(true);

        if (!isOwned) {
            CarTunesApp.getApplication(mContext).showToast(R.string.plugin_not_authorized);
        } else if (equalizer != null) {
            String customPresetName = mContext.getString(R.string.equalizer_custom_preset_name);
            customPresetName = StringUtils.normalize(customPresetName);
            // The preset names are normalized once up front, so checking each phrase takes only
            // plain equals calls.
            String[] presetList = new String[equalizer.getNumberOfPresets()];
            for (short i = 0; i < equalizer.getNumberOfPresets(); i++)
            {
                presetList[i] = StringUtils.normalize(equalizer.getPresetName(i));
            }

            for (String voiceResult : matches)
            {
                // The custom preset name is checked before the built-in presets and is selected
                // with index -1.
                if (voiceResult.equals(customPresetName)) {
                    mServiceController.doVoicePauseResume();
                    equalizerPlugin.setEqualizerPreset(-1);
                    return true;
                }

                for (short i = 0; i < presetList.length; i++)
                {
                    // A built-in preset is selected by its position i, the same index that
                    // getPresetName used.
                    if (voiceResult.equals(presetList[i])) {
                        mServiceController.doVoicePauseResume();
                        equalizerPlugin.setEqualizerPreset(i);
                        return true;
                    }
                }
            }
        } else {
            CarTunesApp.getApplication(mContext).showToast(R.string.plugin_not_found);
        }

        return false;
    }
	
    /**
     * Static, so callers without a SearchUtils instance can report an empty search.
     */
    public static void showNoResultsMessage(Context context) {
        CarTunesApp.showToast(context, R.string.voice_search_no_results);
        
        // Plays a short beep at volume 100 on the notification stream alongside the toast, as
        // audible feedback, and releases the generator once the beep is over.
        final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                tg.release();
            }
        }, 1000);
    }
}

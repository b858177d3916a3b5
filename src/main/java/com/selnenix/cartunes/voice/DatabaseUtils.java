/*
 * Matches voice results loosely against the custom name database for one entity type and, on a
 * hit, hands the stored full names to SearchUtils for playback. It first tries each normalized
 * voice result as a direct database lookup. It then falls back to scanning rows near the result's
 * length, accepting rows that compare equal under the shared collator or that lie within an
 * edit-distance limit. The collator is built once in the static initializer and shared by every
 * call.
 */
package com.selnenix.cartunes.voice;

import android.database.Cursor;
import android.provider.MediaStore;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.data.CustomDatabaseManager;
import com.selnenix.cartunes.utils.StringUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DatabaseUtils {
	private final static long DB_MODULO_REFRESH_TIME = 600000;
	private final static long DB_MODULO_REFRESH_SIZE = 25;
	/**
	 * PRIMARY strength makes compare ignore case and accent differences, so "Beyoncé" and
	 * "beyonce" compare as equal.
	 */
	private static Collator collator = null;

	static {
		if (collator == null) {
			collator = Collator.getInstance(Locale.US);
			collator.setStrength(Collator.PRIMARY);
		}
	}
	
	/**
	 * Returns true only when the database is open, some names were found and the type is one of
	 * the five handled kinds. The return value of the playback call is not checked.
	 */
	public static boolean searchCustomMediaDatabase(SearchUtils searchUtils, CustomDatabaseManager databaseManager, ArrayList<String> voiceResults, DatabaseRowNormalized.Type entityType) {
		if (databaseManager.isOpen()) {
			List<String> searchResults = null;

			// The loop stops at the first voice result that yields rows. If none does,
			// searchResults keeps the last lookup's null or empty list, and the fallback below
			// runs.
			for (String exactMatch : voiceResults) {
				exactMatch = StringUtils.normalize(exactMatch);
				searchResults = databaseManager.getSearchResults(exactMatch, entityType);

				if (searchResults != null && searchResults.size() > 0) {
					CarTunesApp.log(LogLevel.VERBOSE, "Found exact match in custom local database!");
					break;
				}
			}

			if (searchResults == null || searchResults.size() == 0) {
				searchResults = new ArrayList<String>();
				for (String voiceResult : voiceResults) {
					voiceResult = StringUtils.normalize(voiceResult);
					// Allows one edit per four characters. For example, "metallica" (9 characters)
					// gets 9/4 = 2 edits, giving a length window of 7 to 11.
					int acceptableEditDistance = voiceResult.length()/4;
					CarTunesApp.log(LogLevel.VERBOSE, "Searching " + entityType.toString() + ": acceptableEditDistance for " + voiceResult + " is " + acceptableEditDistance);

					Cursor partialMatches = null;

					// Results under four characters would allow zero edits, so they are skipped and
					// the later voice results are tried.
					if (voiceResult.length() < 4) {
						continue;
					}
					// Candidates are narrowed to rows within the length window before any edit
					// distance is computed.
					partialMatches = databaseManager.doSearchStringLength(voiceResult.length()-acceptableEditDistance, voiceResult.length()+acceptableEditDistance, entityType);
					if (partialMatches != null) {
						try {
							if (partialMatches.getCount() > 0) {
								CarTunesApp.log(LogLevel.VERBOSE, "Found " + partialMatches.getCount() + " possible matches.");
								while (partialMatches.moveToNext()) {
									DatabaseRowNormalized customDatabaseRow = new DatabaseRowNormalized(partialMatches);
									String tmpNorm = customDatabaseRow.getNormalized();
									boolean levenshteinMatch = false;
									int compareResult = collator.compare(tmpNorm, voiceResult);
									int editDistance = -1;
									if (compareResult == 0) {
										levenshteinMatch = true;
									} else {
										// A negative return means the strings are not within
										// acceptableEditDistance of each other.
										editDistance = StringUtils.getLevenshteinDistance(tmpNorm, voiceResult, acceptableEditDistance);
										if (editDistance >= 0) {
											levenshteinMatch = true;
										}
									}

									if (editDistance >= 0) {
										CarTunesApp.log(LogLevel.VERBOSE, compareResult + "=" + voiceResult + "," + tmpNorm + ", editDistance=" + editDistance);
									}

									if (levenshteinMatch) {
										String fullName = customDatabaseRow.getName();
										searchResults.add(customDatabaseRow.getName());
										CarTunesApp.log(LogLevel.VERBOSE, "Adding " + fullName + " to results");
									}
								}
							}
						}
						finally {
							// Closing in finally releases the cursor even if building a row or
							// comparing names throws.
							partialMatches.close();
						}
					}

					// stop after the first voice result that produced matches
					if (searchResults.size() > 0) {
						break;
					}
				}
			}

			if (searchResults != null && searchResults.size() > 0) {
				// Artists are searched again with PARTIAL_MATCH, while the other kinds use
				// EXACT_MATCH against the stored full names.
				if (entityType == DatabaseRowNormalized.Type.GENRE) {
					searchUtils.searchGenre(searchResults, MatchType.EXACT_MATCH);
				} else if (entityType == DatabaseRowNormalized.Type.PLAYLIST) {
					searchUtils.searchPlaylist(searchResults, MatchType.EXACT_MATCH);
				} else if (entityType == DatabaseRowNormalized.Type.ALBUM) {
					searchUtils.searchExactMatch(searchResults, MediaStore.Audio.Media.ALBUM, MatchType.EXACT_MATCH, false);
				} else if (entityType == DatabaseRowNormalized.Type.TITLE) {
					searchUtils.searchExactMatch(searchResults, MediaStore.Audio.Media.TITLE, MatchType.EXACT_MATCH, false);
				} else if (entityType == DatabaseRowNormalized.Type.ARTIST) {
					searchUtils.searchExactMatch(searchResults, MediaStore.Audio.Media.ARTIST, MatchType.PARTIAL_MATCH, false);
				} else {
					return false;
				}
				
				return true;
			}
		}
		
		return false;
	}
}

/*
 * Match strengths that decide which SQL LIKE patterns are built when media is searched by voice.
 */
package com.selnenix.cartunes.voice;

public enum MatchType {
	EXACT_MATCH, WORD_MATCH, PARTIAL_MATCH
}

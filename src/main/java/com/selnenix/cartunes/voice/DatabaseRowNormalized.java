/*
 * Holds one row of the custom voice-search table: an id, a full name, a normalized form of that
 * name, a cached search string and an entity type. The cursor constructor copies each column by
 * name and keeps null wherever the column holds null. It also maps the stored numeric type back to
 * an enum constant. The setters let callers build or change a row by hand.
 */
package com.selnenix.cartunes.voice;

import android.database.Cursor;

public class DatabaseRowNormalized {
	String id= null;
	String name = null;
	String normalized = null;
	String cachedSearch = null;
	Type type = null;
	
	public DatabaseRowNormalized() {
	}
	
	/**
	 * The cursor must already be positioned on a row and must include the columns _id, full_name,
	 * normalized_name, cached_voice_search and type.
	 */
	public DatabaseRowNormalized(Cursor queryCursor) {
		if (queryCursor.isNull(queryCursor.getColumnIndex("_id"))) {
    		id = null;
        } else {
        	id = queryCursor.getString(queryCursor.getColumnIndex("_id"));
        }
		
		if (queryCursor.isNull(queryCursor.getColumnIndex("full_name"))) {
    		name = null;
        } else {
        	name = queryCursor.getString(queryCursor.getColumnIndex("full_name"));
        }
		
		if (queryCursor.isNull(queryCursor.getColumnIndex("normalized_name"))) {
    		normalized = null;
        } else {
        	normalized = queryCursor.getString(queryCursor.getColumnIndex("normalized_name"));
        }
		
		if (queryCursor.isNull(queryCursor.getColumnIndex("cached_voice_search"))) {
    		cachedSearch = null;
        } else {
        	cachedSearch = queryCursor.getString(queryCursor.getColumnIndex("cached_voice_search"));
        }
		
		if (queryCursor.isNull(queryCursor.getColumnIndex("type"))) {
    		type = null;
        } else {
        	// A stored number that no constant carries, such as 9, leaves type null. The ids are
        	// distinct, so at most one constant can match.
        	long lookupId = queryCursor.getLong(queryCursor.getColumnIndex("type"));
        	for (Type currType : Type.values()) {
        		if (lookupId == currType.getId()) {
        			type = currType;
        		}
        	}
        }
	}
	
	public String getID() {
	    return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getNormalized() {
		return normalized;
	}
	
	public String getCachedSearch() {
		return cachedSearch;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setNormalized(String normalized) {
		this.normalized = normalized;
	}
	
	public void setCachedSearch(String cachedSearch) {
		this.cachedSearch = cachedSearch;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	/**
	 * Each constant carries the number stored in the type column, and a display name through
	 * toString that the search logs print.
	 */
	public enum Type {
		ARTIST(1) {
			public String toString() {
				return "Artist";
			}
		},
		ALBUM(2) {
			public String toString() {
				return "Album";
			}
		},
		TITLE(3) {
			public String toString() {
				return "Title";
			}
		},
		PLAYLIST(4) {
			public String toString() {
				return "Playlist";
			}
		},
		GENRE(5) {
			public String toString() {
				return "Genre";
			}
		};
		
		private final long id;
		
		private Type(long id) {
			this.id = id;
		}
		
		public long getId() {
			return id;
		}
	}
}

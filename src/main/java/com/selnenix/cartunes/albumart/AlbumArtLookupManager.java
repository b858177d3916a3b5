/*
 * Resolves album art for media library items and reports it to an AlbumArtListener. One shared
 * manager keeps an LRU cache of art wrapper arrays, keyed either by item type plus id or by artist
 * and album name. findAlbumArt answers from that cache when it can; otherwise it shows default art
 * and starts an AlbumArtLookupTask on the thread pool. In the background the task maps the item to
 * album rows through MediaStore, collects local art paths and, if the album art download plugin is
 * owned, falls back to URLs stored by AlbumArtDatabaseManager. Back on the main thread it caches
 * the outcome and calls the listener.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.MusicUtils;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.engine.MediaPlaybackEngine;
import com.selnenix.cartunes.store.BillingManager;
import com.selnenix.cartunes.store.StoreCatalogDefinition;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class AlbumArtLookupManager {
    /**
     * Caps every result array built in onPostExecute, so multi-art items show at most four albums
     * even when more rows qualify.
     */
    public static final int MULTI_ART_SIZE=4; //number of albums to grab art for in multi art

    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a partly
     * built manager.
     */
    private static volatile AlbumArtLookupManager instance=null;
    /**
     * Values are arrays because multi-art items store several albums under one key; single-art
     * items store one element, or none when a recent check found nothing.
     */
    private LruCache<String, AlbumArtUtils.AlbumSongIdWrapper[]> mMemoryCache;

    //cached column numbers from last query.  SHOULD be the same every time for effeciency
    private int mAlbumColumnId=-1;
    /**
     * Like mAlbumColumnId, these stay -1 until the first non-empty cursor of a lookup task fills
     * them. They are then reused for every later cursor, which works because both album queries
     * request the same four columns in the same order.
     */
    private int mAlbumColumnName=-1;
    private int mAlbumColumnArtist=-1;
    private int mAlbumColumnArtPath=-1;

    /**
     * Kept for the manager's whole life and used for every query and database lookup, so it is the
     * context of whichever caller first created the shared instance.
     */
    private Context mContext;

    public AlbumArtLookupManager(Context context) {
        // LruCache without a sizeOf override counts entries, so at most 500 keys are kept before
        // the least recently used is evicted.
        mMemoryCache = new LruCache<String, AlbumArtUtils.AlbumSongIdWrapper[]>(500);
        mContext=context;
    }

    /**
     * The context is used only on the first call; later callers get the existing manager whatever
     * context they pass.
     */
    public static AlbumArtLookupManager getInstance(Context context) {
        //Double check locking pattern
        if (instance == null) { //check for the first time

            synchronized (AlbumArtLookupManager.class) {   //check for the second time.
                //if there is no instance available... create new one
                if (instance == null) {
                    instance = new AlbumArtLookupManager(context);
                }

            }
        }
        return instance;
    }

    /**
     * Gives null only when both names are null; if just one is null it appears as the text null in
     * the key, e.g. artist=null&album=Abbey Road.
     */
    public AlbumArtUtils.AlbumSongIdWrapper[] getCache(String artistName, String albumTitle) {
        if (artistName !=null || albumTitle !=null ) {
            return mMemoryCache.get("artist=" + artistName + "&album=" + albumTitle);
        }
        else {
            return null;
        }
    }

    /**
     * The key is the type's toString followed by the id with no separator; a negative id means no
     * item and always misses.
     */
    public AlbumArtUtils.AlbumSongIdWrapper[] getCache(MediaLibraryActivity.Type listItemType, long listItemId) {
        if (listItemId < 0) {
            return null;
        }
        else {
            return mMemoryCache.get(listItemType.toString() + listItemId);
        }
    }

    /**
     * Builds the same artist/album key as the lookup above, so entries written here are found by
     * getCache with the same names; when both names are null nothing is stored.
     */
    public void setCache(String artistName, String albumTitle, AlbumArtUtils.AlbumSongIdWrapper[] infoList) {
        if (artistName !=null || albumTitle !=null ) {
            mMemoryCache.put("artist=" + artistName + "&album=" + albumTitle, infoList);
        }
    }

    /**
     * Only positive ids are stored, so an id of zero or below is never cached under a type key.
     */
    public void setCache(MediaLibraryActivity.Type listItemType, long listItemId, AlbumArtUtils.AlbumSongIdWrapper[] infoList) {
        if (listItemId > 0) {
            mMemoryCache.put(listItemType.toString() + listItemId, infoList);
        }
    }

    /**
     * Cancels any task still running for this listener first, so a recycled view cannot later get
     * art meant for its previous item. A null wrapper then leaves the listener as it is.
     */
    public void findAlbumArt(MediaLibraryActivity.Type listItemType, long albumId, AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapper, AlbumArtListener listener) {
        listener.cancelAsyncTask();
        if (albumSongIdWrapper != null) {
            if (albumSongIdWrapper.hasAlbumArtLocation()) {
                //If it has a path in the wrapper.. just cache and pass it along to the listener
                AlbumArtUtils.AlbumSongIdWrapper includedAlbumSongIdWrapper[] = {albumSongIdWrapper};
                // Storing under both keys lets a later request by item id or by artist and album
                // name hit the cache without a query.
                setCache(listItemType, albumId, includedAlbumSongIdWrapper);
                setCache(albumSongIdWrapper.artistName, albumSongIdWrapper.albumName, includedAlbumSongIdWrapper);
                listener.foundPathData(albumSongIdWrapper);
            }
            else { //if no path.. then get it!
                findAlbumArt(listItemType, albumId, albumSongIdWrapper.artistName, albumSongIdWrapper.albumName, listener);
            }
        }
    }

    public void findAlbumArt(MediaLibraryActivity.Type listItemType, long albumId, AlbumArtListener listener) {
        findAlbumArt(listItemType, albumId, null, null, listener);
    }

    /**
     * Checks the type/id cache before the name cache; either hit answers at once on the calling
     * thread.
     */
    public void findAlbumArt(MediaLibraryActivity.Type listItemType, long albumId, String artistName, String albumName, AlbumArtListener listener) {
        listener.cancelAsyncTask();
        AlbumArtUtils.AlbumSongIdWrapper[] listItemArtInfoList=getCache(listItemType,albumId);
        if (listItemArtInfoList == null) {
            listItemArtInfoList=getCache(artistName,albumName);
        }
        if (listItemArtInfoList!=null) {
            if (! listItemType.isMultiArt()) {
                // An empty cached array is the stored result of a recent failed check, so
                // single-art listeners get null instead of starting another lookup.
                listener.foundPathData((listItemArtInfoList.length == 0) ? null : listItemArtInfoList[0]);
            } else {
                listener.foundMultiplePathData(listItemArtInfoList);
            }
        } //end check cached
        else {
            // Default art is shown at once so the view is never blank while the background task
            // runs.
            listener.showDefaultArt();
            AlbumArtLookupTask task=new AlbumArtLookupTask(listener,listItemType,albumId,artistName,albumName);
            // Registering the task lets the listener's cancelAsyncTask stop it if the view is
            // reused before it ends.
            listener.setAsyncTask(task);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            catch (RejectedExecutionException e) {
                // If the pool refuses the task it is only logged; the listener keeps the default
                // art and nothing is cached, so a later call tries again.
                CarTunesApp.log(CarTunesApp.LogLevel.WARN,"",e);
            }
        }
    }

    /**
     * A null cursor leaves the indices as they were.
     */
    private void getAlbumColumnIndices(Cursor cursor) {
        if (cursor != null) {
            this.mAlbumColumnId = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            this.mAlbumColumnName = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM);
            this.mAlbumColumnArtist = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
            this.mAlbumColumnArtPath = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART);
        }
    }


    //careful calling from two threads!
    private DatabaseRowAlbumArt loadCachedUrl(String artistName, String albumName, List<AlbumArtUtils.AlbumSongIdWrapper> albumSongIdWrapperList) {
        // Returns the database row even when it holds no usable URL, so the caller can still read
        // whether the row was checked recently.
        DatabaseRowAlbumArt albumArtData=AlbumArtDatabaseManager.getInstance(mContext).getAlbumArtRow(artistName,albumName);
        if (albumArtData != null) {
            String artUrl = albumArtData.getSelectedUrl();
            // Only a non-blank selected URL yields a result; it is cached under the artist/album
            // key and appended to the caller's list, which is how this method hands back what it
            // found.
            if (artUrl != null &&!artUrl.trim().isEmpty()) {
                AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapper = new AlbumArtUtils.AlbumSongIdWrapper(artistName, albumName);
                albumSongIdWrapper.artUrl = artUrl;
                AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapperArray[] = {albumSongIdWrapper};
                setCache(artistName, albumName, albumSongIdWrapperArray);
                albumSongIdWrapperList.add(albumSongIdWrapper);
            }
        }
        return albumArtData;
    }

    /**
     * A negative requestCount keeps the whole list; otherwise the array is cut down, e.g. six
     * wrappers with requestCount 4 give four, and two wrappers give an array of two. A null list
     * gives null.
     */
    private AlbumArtUtils.AlbumSongIdWrapper[] convertToArray(List<AlbumArtUtils.AlbumSongIdWrapper> albumSongIdWrapperList,int requestCount) {
        AlbumArtUtils.AlbumSongIdWrapper[] albumSongIdWrapperArray=null;

        if (albumSongIdWrapperList!=null) {
            int size;
            if (requestCount <0) {
                size=albumSongIdWrapperList.size();
            }
            else {
                size=Math.min(requestCount, albumSongIdWrapperList.size());
            }
            albumSongIdWrapperArray=new AlbumArtUtils.AlbumSongIdWrapper[size];
            for (int i=0;((i<albumSongIdWrapperArray.length)&&(i<albumSongIdWrapperList.size()));i++) {
                albumSongIdWrapperArray[i]=albumSongIdWrapperList.get(i);
            }
        }
        return albumSongIdWrapperArray;
    }


    /**
     * Sorting by art path descending puts albums that have a path ahead of those with none, since
     * SQLite sorts nulls lowest and the empty string below any other text.
     */
    public Cursor getAlbumListForArtist(long artistId) {
        final String[] cols = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.AlbumColumns.ALBUM,
                MediaStore.Audio.AlbumColumns.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART
        };
        Uri artistAlbumUri = MediaStore.Audio.Artists.Albums.getContentUri("external",
                artistId);
        return MusicUtils.query(mContext, artistAlbumUri,
                cols, null, null, MediaStore.Audio.Albums.ALBUM_ART+ " DESC", 1);
    }

    /**
     *
     * @param itemList can be null if this is an ALBUM (use itemId parameter)
     * @param itemId only used when itemList is empty.  = -1 otherwise
     */
    public Cursor getAlbumArtCursor(MediaLibraryActivity.Type idType, long itemList[], long itemId, int resultLimit) {
        // Same columns, in the same order, as getAlbumListForArtist, so the shared column indices
        // fit both cursors.
        final String[] albumcursor_cols = new String[] { MediaStore.Audio.Albums._ID,
                MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST,
                MediaStore.Audio.AlbumColumns.ALBUM_ART };

        String query;
        // A set removes repeated albums, so ten tracks from one album give a single album id in
        // the query.
        Set<Long> albumIdSet = new HashSet<>();
        if (itemList !=null && itemList.length > 0) {
            String trackcursor_cols[] = new String[] {
                    MediaStore.Audio.Media.ALBUM_ID
            };
            Long[] idList = new Long[itemList.length];
            for (int i = 0; i < itemList.length; i++)
                idList[i] = itemList[i];
            // Track ids go straight into the where clause, e.g. tracks 5 and 9 give _id in (5,9).
            String where = MediaStore.Audio.Media._ID + " in (" +
                    TextUtils.join(",", idList) + ")";
            Cursor cursor = MusicUtils.query(mContext,
                    MediaPlaybackEngine.STORAGE_LOCATION, trackcursor_cols,
                    where, null, null);
            long lastalbumid = -1;
            for (int i = 0, len = cursor.getCount(); i < len; i++) {
                cursor.moveToNext();
                long nextalbumid = cursor.getLong(0);
                // Skips a row whose album equals the previous row's; the set also drops duplicates
                // that are not next to each other.
                if (nextalbumid == lastalbumid && nextalbumid != 0) {
                    continue;
                }
                lastalbumid = nextalbumid;
                albumIdSet.add(lastalbumid);
            } //end for loop for songlist
            cursor.close();
        }
        else {
            if (itemId < 0) {
                // With no track list and no valid album id there is nothing to query, so null is
                // returned and the task finds no rows.
                return null;
            }
            else {
                albumIdSet.add(itemId);
            }
        }
        query= MediaStore.Audio.Albums._ID + " in (" + TextUtils.join(",", albumIdSet) + ")";
        // For single-art types only albums that already have art are wanted; multi-art types keep
        // albums without art so the download fallback can still use their names.
        if (! idType.isMultiArt()) { //don't worry about if album art missing if multi art!
            query = query + "AND "+MediaStore.Audio.Albums.ALBUM_ART +" is not null and " + MediaStore.Audio.Albums.ALBUM_ART + "!=''";
        }
            return MusicUtils.query(mContext, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    albumcursor_cols, query, null, null,resultLimit);
    }


    private class AlbumArtLookupTask extends AsyncTask<Void, Void, Void> {

        /**
         * A weak reference so the task does not keep a discarded listener alive; onPostExecute
         * skips the callback if it has been collected.
         */
        private Reference<AlbumArtListener> mListener;
        /**
         * Filled only from doInBackground and read only in onPostExecute, which AsyncTask runs
         * after the background work ends.
         */
        private List<AlbumArtUtils.AlbumSongIdWrapper> mArtIdWrapperList=new ArrayList<>();
        private MediaLibraryActivity.Type type;
        private long id = -1;
        private String mArtistName;
        private String mAlbumName;
        /**
         * Set only when nothing was found and the database row for the names says it was checked
         * recently; it lets an empty result be cached and shown as default art.
         */
        private boolean mIsRecentlyChecked;

        public AlbumArtLookupTask(AlbumArtListener listener, MediaLibraryActivity.Type listItemType, long itemId,String artistName,String albumName) {
            mListener = new WeakReference<AlbumArtListener>(listener);
            type = listItemType;
            id = itemId;
            mArtistName = artistName;
            mAlbumName = albumName;
            mIsRecentlyChecked=false;
        }

        protected Void doInBackground(Void... noparams) {
            if (!isCancelled()) {
                if (type != null) {
                    // Artist, Album and Track need one picture; the other, multi-art, types
                    // collect up to MULTI_ART_SIZE albums.
                    int requestCount=MULTI_ART_SIZE;
                    Cursor resultCursor = null;
                    if (type == MediaLibraryActivity.Type.Artist) {
                        requestCount=1;
                        resultCursor = getAlbumListForArtist(id);
                    }
                    else if (type == MediaLibraryActivity.Type.Album) {
                        requestCount=1;
                        resultCursor=getAlbumArtCursor(type, null, id, requestCount);
                    }
                    else if (type == MediaLibraryActivity.Type.Track) {
                        requestCount=1;
                        long[] itemList=new long[1];
                        itemList[0] = id;
                        // A track is looked up as a one-song list, so its album id comes from the
                        // track table first.
                        resultCursor=getAlbumArtCursor(type, itemList, -1, 20);
                    } //end track
                    else if (type==MediaLibraryActivity.Type.Playlist) {
                        long[] itemList=MusicUtils.getSongListForPlaylist(mContext, id, 35);
                        resultCursor=getAlbumArtCursor(type, itemList, -1, 20);
                    }
                    else if (type==MediaLibraryActivity.Type.RecentlyAdded) {
                        long[] itemList=MusicUtils.getRecentlyAdded(mContext, 35);
                        resultCursor=getAlbumArtCursor(type, itemList, -1, 20);
                    }
                    else if (type==MediaLibraryActivity.Type.Podcasts) {
                        long[] itemList=MusicUtils.getPodcasts(mContext, 30);
                        resultCursor=getAlbumArtCursor(type, itemList, -1, 20);
                    }
                    else  { //GENRE
                        long[] itemList=MusicUtils.getSongListForGenre(mContext, id, 35);
                        resultCursor=getAlbumArtCursor(type, itemList, -1, 20);
                    }
                    if ((resultCursor != null) && (resultCursor.getCount() > 0)) {
                        resultCursor.moveToFirst();
                        // Get column indices
                        // Tasks run at once on the pool, so one must not read the indices while
                        // another is still setting them.
                        synchronized (AlbumArtLookupManager.this) {
                            if (mAlbumColumnId<0) { //only need to do it once per object
                                getAlbumColumnIndices(resultCursor);
                            }
                        }
                        // Stops once enough art is found, so a single-art lookup ends at the first
                        // album with a path.
                        while ((!resultCursor.isAfterLast()) && (mArtIdWrapperList.size() < requestCount)) {
                            String albumArtPath = resultCursor.getString(mAlbumColumnArtPath);
                            //If we found it!
                            if (albumArtPath !=null && !albumArtPath.trim().isEmpty()) {
                                long albumId = resultCursor.getLong(mAlbumColumnId);
                                String albumName = resultCursor.getString(mAlbumColumnName);
                                String artistName = resultCursor.getString(mAlbumColumnArtist);
                                AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapper = new AlbumArtUtils.AlbumSongIdWrapper(albumId, -1, artistName, albumName);
                                albumSongIdWrapper.artPath = albumArtPath;
                                AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapperArray[] = {albumSongIdWrapper};
                                // Each album found is cached under its own album id too, so
                                // opening that album later needs no query.
                                setCache(MediaLibraryActivity.Type.Album, albumId, albumSongIdWrapperArray);
                                setCache(mArtistName, mAlbumName, albumSongIdWrapperArray);
                                mArtIdWrapperList.add(albumSongIdWrapper);
                            }
                            //learn artist and album names of songs with no album art
                            else if ((mArtistName==null || mAlbumName==null) && (!type.isMultiArt())){
                                // Only the first art-less row's names are kept, since both names
                                // are set together; they feed the database lookup after the loop
                                // when no local art exists.
                                mArtistName = resultCursor.getString(mAlbumColumnArtist);
                                mAlbumName = resultCursor.getString(mAlbumColumnName);
                            }

                            resultCursor.moveToNext();
                        }
                        //only if the album art download plugin is owned
                        if (resultCursor !=null && BillingManager.isOwned(mContext, StoreCatalogDefinition.Plugin.Album_Art_Download)) {
                            // Rewinds only when the first pass fell short; when it filled the list
                            // the next loop would not run anyway.
                            if (mArtIdWrapperList.size() < requestCount) {
                                resultCursor.moveToFirst();
                            }
                            //Lookup files with no images but have artist and album
                            while ((!resultCursor.isAfterLast()) && (mArtIdWrapperList.size() < requestCount)) {
                                String albumArtPath = resultCursor.getString(mAlbumColumnArtPath);
                                if (albumArtPath == null || albumArtPath.trim().isEmpty()) {
                                    String artName = resultCursor.getString(mAlbumColumnArtist);
                                    String albumName = resultCursor.getString(mAlbumColumnName);
                                    // A row missing either name is skipped, because stored URLs
                                    // are found by artist and album name.
                                    if (artName != null && albumName != null) {
                                        loadCachedUrl(artName, albumName, mArtIdWrapperList);
                                    }
                                }
                                resultCursor.moveToNext();
                            }
                        }
                    } //end if found cursor
                    if (resultCursor != null) {
                        resultCursor.close();
                    }
                } //end if (type != null) {
                // Last resort for the caller's names, or names learned above, when no cursor row
                // gave art. It runs even when the plugin is not owned.
                if ((mArtIdWrapperList.isEmpty()) && (mArtistName!=null && mAlbumName!=null)) {
                    DatabaseRowAlbumArt albumArtData=loadCachedUrl(mArtistName, mAlbumName, mArtIdWrapperList);
                    if (albumArtData != null) {
                        mIsRecentlyChecked=albumArtData.isRecent();
                    }
                }
            }
            return null;
        } //end doinBackground

        protected void onPostExecute(Void unused) {
            // Result arrays hold at most MULTI_ART_SIZE wrappers, whatever type was asked for.
            AlbumArtUtils.AlbumSongIdWrapper[] albumSongIdWrapperArray=convertToArray(mArtIdWrapperList, MULTI_ART_SIZE);
            AlbumArtUtils.AlbumSongIdWrapper albumSongIdWrapper=null;
            if (! type.isMultiArt() && mArtIdWrapperList.size()>0) {
                albumSongIdWrapper=mArtIdWrapperList.get(0);
            }
            // Caching on a recent check with no art stores an empty array, so repeated requests
            // for the same item stop starting tasks until it is evicted. Single-art results
            // without a location that were not checked recently are left uncached, so a later call
            // looks again.
            if (type.isMultiArt() || (albumSongIdWrapper != null && albumSongIdWrapper.hasAlbumArtLocation()) || mIsRecentlyChecked) {
                //cache for next time
                setCache(type, id, albumSongIdWrapperArray);
                // Does nothing when both names are still null, e.g. a playlist request with no
                // names given.
                setCache(mArtistName, mAlbumName, albumSongIdWrapperArray);
            }

            AlbumArtListener listener=mListener.get();
            // A cancelled task still caches its results above but never calls back, because the
            // listener may now show another item.
            if (!isCancelled() && listener!=null) {
                if (type.isMultiArt()) {
                    listener.foundMultiplePathData(albumSongIdWrapperArray);
                }
                else if ((albumSongIdWrapper!=null) && (albumSongIdWrapper.hasAlbumArtLocation())) {
                    listener.foundPathData(albumSongIdWrapper);
                }
                //recently checked and no image url found
                else if (mIsRecentlyChecked) {
                    listener.showDefaultArt();
                }
                else {
                    // Reached for single-art items with no local path and no recent check; the
                    // listener gets the names used for the search, which may be null.
                    listener.cachedUrlNotFound(mArtistName,mAlbumName);
                }
            }
        } //end post execute

    }
}

/*
 * Keeps the play queue as an ordered list of audio ids, each tagged with a played order that
 * records the listening history, plus the index of the current item. setNowPlayingPosition numbers
 * each newly played item one past the current one, and popHistory walks that numbering back to
 * step to the previous item. Methods that take a MediaPlayerTransaction hand their queue-position
 * change to it instead of changing mPlayPos themselves, and flag list changes on it. serialize and
 * deserialize carry the ids and played orders as two parallel semicolon-separated hex strings that
 * line up by index.
 */
package com.selnenix.cartunes.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingList implements Serializable {
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;
    /**
     * Lookup table for addAsHexadecimal, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexdigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Every position argument and mPlayPos is an index into this list.
     */
    final List<NowPlayingItem> mList = new ArrayList<>();
    /**
     * Marked transient, so Java serialization skips it and it is null in a restored instance;
     * addToPlayList checks it for null before use.
     */
    transient MediaPlaybackEngine mMediaPlaybackEngine;
    // Index of the current item in mList, or -1 when there is none.
    private int mPlayPos = -1;

    public NowPlayingList(MediaPlaybackEngine mediaPlaybackEngine) {
        mMediaPlaybackEngine = mediaPlaybackEngine;
    }

    public int size() {
        return mList.size();
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void clear() {
        mPlayPos = -1;
        mList.clear();
    }

    int getQueuePosition() {
        return mPlayPos;
    }

    NowPlayingItem getCurrentItem() {
        return mPlayPos >= 0 && mPlayPos < mList.size() ? mList.get(mPlayPos) : null;
    }

    void setQueuePosition(int newQueuePosition) {
        mPlayPos = newQueuePosition;
    }

    /**
     * Sets Now playing position. The new item gets the next played order; if there is no history yet,
     * the History is reset and the newQueuePosition will start the History.
     */
    long setNowPlayingPosition(int newQueuePosition) {
        // Stays -1 when the position is out of range or has no item.
        long audioId = -1;
        if (newQueuePosition >= 0 && newQueuePosition < mList.size()) {
            // Reselecting the current item keeps its existing played order instead of giving it a
            // new one.
            if (mPlayPos == newQueuePosition) {
                if (getCurrentItem() != null) {
                    audioId = getCurrentItem().audioId;
                }
            } else {
                // Read before mPlayPos moves, so it is the old current item's order plus one; if
                // that item has order 2, the new item gets 3.
                int newPlayOrder = getHistorySize();
                // Set the current item.
                mPlayPos = newQueuePosition;

                // Update current item.
                NowPlayingItem newItem = getCurrentItem();
                if (newItem != null) {
                    // No current item, or a current item that was never played, gives 0: the whole
                    // history is wiped and the new item starts it at order 0.
                    if (newPlayOrder <= 0) {
                        newPlayOrder = 0;
                        clearHistory();
                    }

                    if (newItem != null) {
                        // Set the currently Played order.
                        newItem.playedOrder = newPlayOrder;
                    }
                    audioId = newItem.audioId;
                }
            }
        } else {
            // An out-of-range value is stored as is, so getCurrentItem then returns null until a
            // valid position is set.
            mPlayPos = newQueuePosition;
        }
        return audioId;
    }

    int getHistorySize() {
        NowPlayingItem item = getCurrentItem();
        // The current item's order plus one, so an item with order 4 gives a history of 5 entries,
        // and an unplayed current item (order -1) gives 0.
        return item != null ? item.playedOrder + 1 : 0;
    }

    boolean isPlayed(int position) {
        if (position >= 0 && position < mList.size()) {
            NowPlayingItem item = mList.get(position);
            if (item != null && item.playedOrder >= 0) {
                return true;
            }
        }
        return false;
    }

    void popHistory(MediaPlayerTransaction transaction) {
        if (getHistorySize() > 0 && mPlayPos >= 0) {
            NowPlayingItem currentItem = getCurrentItem();

            int currPlayIndex = currentItem.playedOrder;
            if (currPlayIndex >= 0) {
                // Fast path: if the item just before the current one carries the next lower order,
                // it is the previous item; with the current item at index 5 and order 3, and index
                // 4 at order 2, the current item is unmarked and the position moves to 4.
                if (mPlayPos > 0 && mList.get(mPlayPos - 1).playedOrder == currPlayIndex - 1) {
                    currentItem.playedOrder = -1;
                    if (transaction != null) {
                        transaction.setQueuePosition(mPlayPos - 1);
                    } else {
                        mPlayPos--;
                    }
                } else {
                    // When the history is not sequential, loop through the history to find the previous item immediately
                    // before the current item.
                    NowPlayingItem prevItem = null;
                    int prevItemIndex = -1;
                    for (int i = 0; i < mList.size(); i++) {
                        if (i != mPlayPos) {
                            NowPlayingItem tmpItem = mList.get(i);
                            // Entries other than the current item with an order equal to or above
                            // the current one are unmarked as they are passed, trimming history
                            // that came after the current point.
                            if (tmpItem.playedOrder >= currPlayIndex) {
                                tmpItem.playedOrder = -1;
                            } else if (tmpItem.playedOrder == currPlayIndex - 1) {
                                prevItem = tmpItem;
                                prevItemIndex = i;
                                break;
                            } else {
                                // Without an exact predecessor, the entry with the highest lower
                                // order seen so far is kept as the best match.
                                if (prevItem == null || tmpItem.playedOrder > prevItem.playedOrder) {
                                    prevItem = tmpItem;
                                    prevItemIndex = i;
                                }
                            }
                        }
                    }
                    // When no earlier entry is found, the current item keeps its order and the
                    // position stays the same.
                    if (prevItem != null) {
                        currentItem.playedOrder = -1;
                        if (transaction != null && prevItem != null) {
                            // Set the transaction queue position to the previous item found.
                            transaction.setQueuePosition(prevItemIndex);
                        } else {
                            mPlayPos = prevItemIndex;
                        }
                    }
                }
            }
        }
    }

    int getUnplayedCount() {
        int unplayedCount = 0;
        for (NowPlayingItem item : mList) {
            // Only items with a negative played order count as unplayed.
            if (item.playedOrder < 0) {
                unplayedCount++;
            }
        }
        return unplayedCount;
    }

    void clearHistory() {
        for (NowPlayingItem nowPlayingItem : mList) {
            nowPlayingItem.playedOrder = -1;
        }
    }

    public long[] getQueue() {
        // Holds the instance lock while copying the ids, so moveQueueItem, which locks the same
        // object, cannot reorder the list during the copy.
        synchronized (this) {
            long[] result = new long[mList.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = mList.get(i).audioId;
            }
            return result;
        }
    }

    /*
     * This is a convenience method to queue up a
     * list of songs at once.
     */
    void addToPlayList(MediaPlayerTransaction transaction, long[] list, int position) {
        // A null or empty list leaves the queue, the shuffle mode and the transaction untouched.
        if (list != null && list.length != 0) {
            if (mMediaPlaybackEngine != null) {
                mMediaPlaybackEngine.getShuffleMode().setOneShotMode(false);
            }
            List<NowPlayingItem> newList = new ArrayList<>(list.length);
            for (int index = 0; index < list.length; index++) {
                newList.add(new NowPlayingItem(list[index]));
            }

            // A negative position replaces the whole queue, a position past the end appends, and
            // any other position inserts before the item at that index.
            if (position < 0) {
                mList.clear();
                mList.addAll(newList);
            } else if (position > mList.size()) {
                mList.addAll(mList.size(), newList);
            } else {
                mList.addAll(position, newList);
            }
            if (transaction != null) {
                transaction.setQueueListChanged();
            }
        }
    }

    public void moveQueueItem(MediaPlayerTransaction transaction, int index1, int index2) {
        synchronized (this) {
            if (index1 >= 0 && index1 < mList.size()) {
                // A target past the end is clamped to the last index, so the item moves to the end
                // of the list.
                if (index2 >= mList.size()) {
                    index2 = mList.size() - 1;
                }
                NowPlayingItem item = mList.remove(index1);
                mList.add(index2, item);
                // Stays -1 when the current item is not affected by the move.
                int newQueuePosition = -1;
                // Moving the item down shifts the items between the two indexes up by one: moving
                // index 1 to 4 with the current item at 3 puts it at 2. If the moved item is the
                // current one, the position follows it to index2.
                if (index1 < index2) {
                    if (mPlayPos == index1) {
                        newQueuePosition = index2;
                    } else if (mPlayPos >= index1 && mPlayPos <= index2) {
                        newQueuePosition = mPlayPos - 1;
                    }
                } else if (index2 < index1) {
                    // Moving the item up shifts the items in between down by one, so the current
                    // item's index grows by one.
                    if (mPlayPos == index1) {
                        newQueuePosition = index2;
                    } else if (mPlayPos >= index2 && mPlayPos <= index1) {
                        newQueuePosition = mPlayPos + 1;
                    }
                }
                if (transaction != null) {
                    transaction.setQueuePosition(newQueuePosition);
                    transaction.setQueueListChanged();
                } else {
                    if (newQueuePosition >= 0) {
                        mPlayPos = newQueuePosition;
                    }
                }
            }
        }
    }

    /*
     * Removes all instances of the audioId from the mList.
     */
    public int removeTrack(MediaPlayerTransaction transaction, long id) {
        int removedCount = 0;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).audioId == id) {
                removedCount += removeTracks(transaction, i, i);
                // Removal shifts the next item into index i, so i is checked again.
                i--;
            }
        }
        if (removedCount > 0 && transaction != null) {
            transaction.setQueueListChanged();
        }
        return removedCount;
    }

    /*
     * Removes the tracks from first to last (inclusive) from the mList.
     *
     * @return number of tracks deleted
     */
    int removeTracks(MediaPlayerTransaction transaction, int first, int last) {
        // Check the inputs.
        if (last < first) return 0;
        // The range is clamped to the list before any indexes are computed, so last - first + 1
        // counts only the tracks that exist.
        if (first < 0) first = 0;
        if (last >= mList.size()) last = mList.size() - 1;

        // Null means the position needs no later change.
        Integer newPlayPos = null;
        if (first <= mPlayPos && mPlayPos <= last) {
            // If the current item is removed, the item that slides into the first removed slot
            // becomes current.
            newPlayPos = first;
        } else if (mPlayPos > last) {
            // A current item after the range is shifted at once, even when a transaction is given:
            // removing indexes 2 through 4 with the current item at 7 moves it to 4.
            mPlayPos -= (last - first + 1);
        }

        //  Delete the selected tracks from the list.
        mList.subList(first, last + 1).clear();
        if (transaction != null) {
            transaction.setQueueListChanged();
        }
        // An emptied list has no current item, and a position left past the new end wraps to the
        // start.
        if (mList.size() == 0) {
            newPlayPos = -1;
        } else if (mPlayPos >= mList.size()) {
            newPlayPos = 0;
        }
        if (transaction != null && newPlayPos != null) {
            transaction.setQueuePosition(newPlayPos);
        } else if (newPlayPos != null) {
            mPlayPos = newPlayPos;
        }
        return last - first + 1;
    }

    /*
     * Appends hex-encoded numbers (least significant digit first) separated by semi-colons.
     * If the value is zero, a "0" is added. If the value is negative, then a
     * dash is added.
     */
    public void serialize(StringBuilder queueBuilder, StringBuilder historyBuilder) {
        for (NowPlayingItem item : mList) {
            addAsHexadecimal(queueBuilder, item.audioId);
            addAsHexadecimal(historyBuilder, item.playedOrder);
        }
    }

    /**
     * Writes the digits least significant first, so 0x1a2 becomes "2a1;". Every negative number is
     * written as "-;", which reads back as -1.
     */
    private static void addAsHexadecimal(StringBuilder builder, long number) {
        if (number == 0) {
            builder.append("0;");
        } else if (number < 0) {
            builder.append("-;");
        } else {
            while (number != 0) {
                int digit = (int) (number & 0xf);
                number >>= 4;
                builder.append(hexdigits[digit]);
            }
            builder.append(";");
        }
    }

    public void deserialize(String queue, String history) {
        if (queue != null && !queue.isEmpty()) {
            // Parsed ids are appended to mList as unplayed items, and the list is not cleared
            // first.
            NowPlayingList.deserializeLongs(queue, new DeserializeListener() {
                @Override
                public void add(long val) {
                    mList.add(new NowPlayingItem(val));
                }

                @Override
                public void error() {
                    // A malformed queue string clears the list, dropping any ids added before the
                    // bad character.
                    mList.clear();
                }
            });

            // History values are matched to items by index, so a history string with more entries
            // than the queue has its extra values ignored.
            if (mList.size() != 0 && history != null && !history.isEmpty()) {
                NowPlayingList.deserializeLongs(history, new DeserializeListener() {
                    int index = 0;

                    @Override
                    public void add(long val) {
                        if (index >= 0 && index < mList.size()) {
                            NowPlayingItem item = mList.get(index);
                            if (item != null) {
                                item.playedOrder = (int) val;
                            }
                        }
                        index++;
                    }

                    @Override
                    public void error() {
                        mList.clear();
                    }
                });
            }
        }
    }

    public static void deserializeLongs(String text, DeserializeListener listener) {
        if (listener != null) {
            int textLen = text != null ? text.length() : 0;
            // Strings shorter than two characters produce no values.
            if (textLen > 1) {
                long n = 0;
                int shift = 0;
                for (int i = 0; i < textLen; i++) {
                    char c = text.charAt(i);
                    // A value is passed on only when a semicolon ends it, so trailing digits
                    // without one are dropped.
                    if (c == ';') {
                        listener.add(n);
                        n = 0;
                        shift = 0;
                    } else {
                        if (c == '-') {
                            // A dash sets the value to -1 without advancing the digit shift.
                            n = -1;
                        } else {
                            if (c >= '0' && c <= '9') {
                                // Each digit sits 4 bits above the one before it, so "2a1" reads
                                // back as 2 + (10 << 4) + (1 << 8) = 0x1a2.
                                n += (long) (c - '0') << shift;
                            } else if (c >= 'a' && c <= 'f') {
                                // Letters a through f give the digit values 10 through 15.
                                n += (long) (c + 10 - 'a') << shift;
                            } else {
                                // bogus, clear the list
                                listener.error();
                                // Parsing stops at the first invalid character, and values already
                                // passed to the listener are not taken back.
                                return;
                            }
                            shift += 4;
                        }
                    }
                }
            }
        }
    }

    interface DeserializeListener {
        void add(long val);

        void error();
    }

    static class NowPlayingItem {
        long audioId;
        /**
         * -1 means the item has not been played; a value of 0 or more is its place in the
         * listening history.
         */
        int playedOrder;

        public NowPlayingItem(long id) {
            audioId = id;
            playedOrder = -1;
        }
    }
}

package com.dalvonix.gfriendnewsongs;

/**
 * A running track-info lookup, as the screens keep it: they only cancel it. The three tasks are
 * AsyncTasks, whose cancel(boolean) fulfils this.
 */
public interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}

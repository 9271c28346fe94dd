/*
 * Throttles thumbnail loading to at most ten running LoadImageTasks and parks the rest in a list.
 * When a task finishes, nextQueue starts the next one, preferring tasks whose row lies in the
 * visible range set by the scroll listener. It scans from the newest end while isReverse is set or
 * priority picks remain, and from the oldest end otherwise. Tasks whose ImageView now shows
 * another id are dropped unstarted.
 */
package com.symerel.photomoviecreator_core.musicpicker;

import java.util.LinkedList;

public class ThumbnailQueue {

	private static final int TASK_NUM = 10;

	private int queueSize = 0;
	public boolean isReverse = false;
	private int priorityItemCount =0;
	int activeTasks = 0;
	private int minVisibleIndex = 0;
	private int maxVisibleIndex = 0;
	/**
	 * Set when a search found no visible task, so later picks skip the scan and take from the end
	 * until a new task or range arrives.
	 */
	private boolean isOobOnly = false;

	LinkedList<LoadImageTask> queue = new LinkedList<LoadImageTask>();

	public void addQueue(LoadImageTask task) {

		synchronized (this.queue) {
			if (this.activeTasks < TASK_NUM) { // Append to AsyncTask

				this.activeTasks++;

				task.setDelegate(this);
				task.execute();

			} else { // Appended to Queue
				// With a cap set, the oldest entry is dropped once the list exceeds it, so a cap
				// of 5 lets the list settle at 6 entries. Zero means no cap.
				if (queueSize > 0 && queueSize < queue.size())
					queue.poll();

				queue.add(task);
				this.isOobOnly = false;
			}
		}
	}

	public void nextQueue() {

		synchronized (this.queue) {

			// The caller's task has finished, freeing its slot.
			this.activeTasks--;

			boolean itemFound = false;

			while (!itemFound) {

				int queueSize = this.queue.size();

				if (queueSize > 0) {

					int qindex;
					LoadImageTask task;

					if (this.isReverse || this.priorityItemCount > 0) {

					    qindex = queueSize - 1;

						if (!this.isOobOnly) {
							int index = queue.get(qindex).index;
							while (!((this.maxVisibleIndex >= index) && (this.minVisibleIndex <= index))) {
								qindex--;
								if (qindex < 0) {
									break;
								}
								index = this.queue.get(qindex).index;
							}
						}

						if (qindex < 0) { // Have no more item to visit, so get out of range one
							task = this.queue.removeLast();
							this.isOobOnly = true;
						} else {
							task = queue.remove(qindex);
						}

						// Counts down on each pick from this branch, even when only isReverse
						// chose it, so it can drop below zero; loadEdge treats that as none left.
						this.priorityItemCount--;
					} else {

						qindex = 0;

						if (!this.isOobOnly) {
							int index = this.queue.get(qindex).index;
							while (!((this.maxVisibleIndex >= index) && (this.minVisibleIndex <= index))) {
								qindex++;
								if (qindex >= queueSize) {
									break;
								}
								index = this.queue.get(qindex).index;
							}
						}

						if (qindex >= queueSize) { // Have no more item to visit, so get out of range one
							task = this.queue.poll();
							this.isOobOnly = true;
						} else {
							task = queue.remove(qindex);
						}
					}

					// A stale task is discarded without taking a slot, and the loop tries the next
					// one.
					if (task.id == (Long)task.imageView.getTag()) { // Task Running
						this.activeTasks++;
						itemFound = true;

						task.setDelegate(this);
						task.execute();
					}
				} else {
					break;
				}
			}
		}
	}

	public synchronized void clear() {

		synchronized (this.queue) {
			queue.clear();
		}
	}

	public void loadEdge(int itemCount) {

		synchronized (this.queue) {
			// Starts a new priority burst only when the previous one is used up.
			if (this.priorityItemCount <= 0) {
				this.priorityItemCount = itemCount;
			}
		}
	}

	public void setCurrentRange(int start, int end) {

		synchronized (this.queue) {
			// A new range makes the next pick scan again.
			this.isOobOnly = false;
			this.minVisibleIndex = start;
			this.maxVisibleIndex = end;
		}
	}

	public void setQueueSize(int number) {
		this.queueSize = number;
	}
}

/*
 * Gates the scheduled and series recording syncs so tryRecordingsSync runs them only once per
 * opening of the gate, which opens five minutes after a reset or at once after clear.
 */
package com.brivoto.totalguide.services;

import com.brivoto.totalguide.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SynchronizationService {
	
	private static Timer timer;
    private static SyncTask recordingsSync;

    static {
    	timer = new Timer();
    	// 1000 * 60 * 5 = 300000 ms, five minutes.
    	recordingsSync = new SyncTask(timer, 1000 * 60 * 5) {
			protected void doTask() {
				Utils.postToUIThread(new Runnable() {
					public void run() {
						RecordingService.performScheduledRecordingSync();
						RecordingService.performSeriesRecordingSync();
					}
				});
			}
		};
    }
	
	public static void clear() {
		clearRecordingsSync();
	}
	
	// Lets doTask run once, then only again after reset() and the interval has elapsed
	public static class SyncTask {
		private Timer timer;
		private int interval;
		/**
		 * Starts false, so tryTask does nothing until a reset's timer fires or clear runs.
		 */
		private volatile boolean isEnabled;
		private TimerTask task;
		
		public SyncTask(Timer timer, int interval) {
			this.timer = timer;
			this.interval = interval;
			isEnabled = false;
		}
		
		/**
		 * Cancelling the previous TimerTask restarts the countdown on every reset.
		 */
		public void reset() {
			if (task != null) { task.cancel(); }
			task = new TimerTask() {
				public void run() {
					isEnabled = true;
				}
			};
			timer.schedule(task, interval);
		}
		
		public void clear() {
			isEnabled = true;
			if (task != null) { task.cancel(); }
		}
		
		/**
		 * synchronized so only one caller can see the flag true and run doTask.
		 */
		public synchronized void tryTask() {
			if (isEnabled) {
				isEnabled = false;
				doTask();
			}
		}
		
		protected void doTask() { }
	}

	public static void tryRecordingsSync() {
		if (recordingsSync != null) {
			recordingsSync.tryTask();
		}
	}

	public static void resetRecordingsSync() {
		if (recordingsSync != null) {
			recordingsSync.reset();
		}
	}
	
	public static void clearRecordingsSync() {
		if (recordingsSync != null) {
			recordingsSync.clear();
		}
	}
}

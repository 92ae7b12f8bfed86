/*
 * Builds the home screen's curated programme list from four airing feeds (What's On TV and movies,
 * For You TV and movies), the user's favourites and scheduled recordings, and hands the merged
 * result to registered listeners. A lazily created singleton owns one CuratedCollector per feed.
 * Each collector wraps a CuratedProgramCollection that is seeded from the disk cache and refilled
 * by a network request whenever it holds fewer than three current programs. Each collector reports
 * completion into a bitmask through finishedCollecting, and once every required feed bit is set,
 * populateCuratedPrograms rebuilds the lists in the background, copies them into the shared lists
 * on the main thread and notifies listeners. Favourite airings are fetched one favourite ID at a
 * time through a queue, with each reply starting the next request, and a collection round begins
 * only when startCollecting is called.
 */
package com.brivoto.totalguide.services;

import android.os.AsyncTask;

import com.brivoto.totalguide.ForYouActivity;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ForYouDetailsHandler;
import com.brivoto.totalguide.handlers.ForYouHandler;
import com.brivoto.totalguide.handlers.FutureAiringsPaginatedResponseHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ListDataHandler;
import com.brivoto.totalguide.handlers.PageDataHandler;
import com.brivoto.totalguide.handlers.WhatsOnHandler;
import com.brivoto.totalguide.models.ForYouList;
import com.brivoto.totalguide.models.ForYouListType;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class HomeScreenService {
	private static String logTag = "HOMESCREENSERVICE";
	/**
	 * Created by onServiceObject on first use and set back to null by cleanCollections;
	 * initialized is never reset in this class, so the disk-cache reload runs only for the first
	 * instance.
	 */
	private static HomeScreenService serviceObject = null;
	private static boolean initialized = false;
	/**
	 * Cache file names that collections save themselves under, read back in onServiceObject and
	 * tryGetFromDisk.
	 */
	private static String whatsOnTVFile = "whatsOnTVFile.cache";
	private static String whatsOnMovieFile = "whatsOnMovieFile.cache";
	private static String forYouTVFile = "forYouTVFile.cache";
	private static String forYouMovieFile = "forYouMovieFile.cache";
	private static String favouritesFile = "favouritesFile.cache";
	
	/**
	 * Bitmask of CollectorType values reported in the current round, e.g. TV (1) then Movie (2)
	 * gives 3; it is reset to 0 once the required set is complete.
	 */
	int collectorsAggregator = 0;
	
	/**
	 * Each feed collection is built with the cache file name it writes itself to.
	 */
	CuratedProgramCollection whatsOnTVCollection = new CuratedProgramCollection(whatsOnTVFile);
	CuratedProgramCollection whatsOnMovieCollection = new CuratedProgramCollection(whatsOnMovieFile);
	CuratedProgramCollection forYouTVCollection = new CuratedProgramCollection(forYouTVFile);
	CuratedProgramCollection forYouMovieCollection = new CuratedProgramCollection(forYouMovieFile);
	
	
	/**
	 * Same bit layout as CollectorType: all is true only for the exact four-feed mask 15, and any
	 * is true when at least one of the four feed bits is set, so FAV (16) alone gives false.
	 */
	private enum Collected {
		WHATS_ON_TV (1),
		WHATS_ON_MOVIE (1 << 1),
		FOR_YOU_TV (1 << 2),
		FOR_YOU_MOVIE (1 << 3),
		WHATS_ON (WHATS_ON_TV.getValue() | WHATS_ON_MOVIE.getValue()),
		FOR_YOU (FOR_YOU_TV.getValue() | FOR_YOU_MOVIE.getValue()),
		FAV(1 << 4),
		ALL (WHATS_ON.getValue() | FOR_YOU.getValue());
		
		private final int v;
		Collected(int newValue) {
			v = newValue;
		}
		public int getValue() {
			return v;
		}
		public static boolean all(int mask) {
			return ALL.getValue() == mask; 
		}
		public static boolean any(int mask) {
			return ((WHATS_ON_TV.v & mask) != 0 || (WHATS_ON_MOVIE.v & mask) != 0 ||
					(FOR_YOU_TV.v & mask) != 0 || (FOR_YOU_MOVIE.v & mask) != 0);
		}
	}

	/**
	 * Synchronized because reports arrive from background collect() calls as well as from
	 * main-thread callbacks. OR-ing makes a repeated report harmless. With For You hidden the
	 * target is 3, so TV (1) followed by Movie (2) completes the round, clears the mask and starts
	 * populating.
	 */
	private synchronized void finishedCollecting(CollectorType aggregator) {
		collectorsAggregator |= aggregator.getValue();
		if(CollectorType.allCollected(collectorsAggregator)) {
			collectorsAggregator = 0;
			populateCuratedPrograms();
		}
	}
	
	/**
	 * Sends the What's On movie request with this collector's SimpleAiringsHandler, whose replies
	 * fill the collection and report completion.
	 */
	CuratedCollector whatsOnMovieCollector = new CuratedCollector(whatsOnMovieCollection, CollectorType.WHATS_ON_MOVIE) {
		@Override
		void doCollectionRequest() {
			fetchWhatsOn(handler, GatewayDataType.GatewayDataType_MOVIE);			
		}
	};
	
	CuratedCollector whatsOnTVCollector = new CuratedCollector(whatsOnTVCollection, CollectorType.WHATS_ON_TV) {
		@Override
		void doCollectionRequest() {
			fetchWhatsOn(handler, GatewayDataType.GatewayDataType_TV);
		}
	};
	
	/**
	 * A new ForYouDetailCallHandler starts with no URL, so each request first fetches the For You
	 * list to find the movie list URL and then requests its details.
	 */
	CuratedCollector forYouMovieCollector = new CuratedCollector(forYouMovieCollection, CollectorType.FOR_YOU_MOVIE) {
		@Override
		void doCollectionRequest() {
			handler = new ForYouDetailCallHandler(this, ForYouActivity.Movie);
			((ForYouDetailCallHandler)handler).makeUrlCall();
		}
	};
	
	CuratedCollector forYouTVCollector = new CuratedCollector(forYouTVCollection, CollectorType.FOR_YOU_TV) {
		@Override
		void doCollectionRequest() {
			handler = new ForYouDetailCallHandler(this, ForYouActivity.Tv);
			((ForYouDetailCallHandler)handler).makeUrlCall();
		}
	};
	
	/**
	 * Listeners are held weakly so that registering does not keep them reachable; cleared entries
	 * are pruned in notifyListeners.
	 */
	private ArrayList<WeakReference<ProgramListHandler>> listReceivers = new ArrayList<WeakReference<ProgramListHandler>>();
	private FavCollection favCollection = new FavCollection(favouritesFile);
	private DVRCollection dvrCollection = new DVRCollection();
	/**
	 * The getters return these same list objects, and onPostExecute refills them in place, so a
	 * caller that keeps a reference sees each new result.
	 */
	private List<CuratedItem> curatedPrograms = new ArrayList<CuratedItem>();
	private List<CuratedItem> curatedProgramsHavingImages = new ArrayList<CuratedItem>();
	
	/**
	 * Called from onPostExecute, so on the main thread, with the two shared lists.
	 */
	public interface ProgramListHandler {
		public void newList(List<CuratedItem> curatedPrograms, List<CuratedItem> curatedProgramsHavingImages);
	}
	
	/**
	 * allCollected picks the round's target per selected MSO: only WHATS_ON (3) when For You is
	 * hidden, otherwise ALL (15). FAV (16) is in neither mask, so favourites never hold back
	 * populating.
	 */
	private enum CollectorType {
		WHATS_ON_TV (1),
		WHATS_ON_MOVIE (1 << 1),
		FOR_YOU_TV (1 << 2),
		FOR_YOU_MOVIE (1 << 3),
		WHATS_ON (WHATS_ON_TV.getValue() | WHATS_ON_MOVIE.getValue()),
		FOR_YOU (FOR_YOU_TV.getValue() | FOR_YOU_MOVIE.getValue()),
		FAV(1 << 4),
		ALL (WHATS_ON.getValue() | FOR_YOU.getValue());
		
		private final int v;
		CollectorType(int newValue) {
			v = newValue;
		}
		public int getValue() {
			return v;
		}
		public static boolean allCollected(int mask) {
			boolean isForYouHidden = SupportedMSOHelper.getInstance().isForYouHiddenForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());
			if(isForYouHidden)
				return WHATS_ON.getValue() == mask;
			else 
				return ALL.getValue() == mask;
		}
	}
	
	/**
	 * Clears the shared lists, empties every collection (which also overwrites their cache files
	 * with empty data) and drops the instance. The next access builds a fresh one without
	 * reloading from disk.
	 */
	public static synchronized void cleanCollections() {
		LogService.d(logTag, "Cleaning all collections in home screen service.");
		onServiceObject().clearDataStructures();
		serviceObject = null;
	}
	
	public static void listenToChanges(ProgramListHandler handler) {
		onServiceObject().addHandler(handler);
	}
	
	/**
	 * Runs on an AsyncTask worker. Each required collector is asked to collect, and then
	 * favourites are synced.
	 */
	public static void startCollecting() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				boolean isForYouHidden = SupportedMSOHelper.getInstance().isForYouHiddenForMSO(SupportedMSOHelper.getInstance().getSelectedMSO().getMsoIdentifier());
				if(isForYouHidden)
				{
					// Only when every required collector has run and dropped below three current
					// programs is hasRunOnce cleared, so each waits for new data before reporting.
					// Otherwise a run-once collector reports straight away from what it holds, and
					// any reply it later receives is stored without reporting again.
					if(onServiceObject().whatsOnMovieCollector.needsSync() &&
							onServiceObject().whatsOnTVCollector.needsSync()) {
						onServiceObject().whatsOnMovieCollector.hasRunOnce = false;
						onServiceObject().whatsOnTVCollector.hasRunOnce = false;
					}
					onServiceObject().whatsOnMovieCollector.collect();
					onServiceObject().whatsOnTVCollector.collect();
					onServiceObject().favCollection.sync();
				}
				else
				{
					if(onServiceObject().whatsOnMovieCollector.needsSync() &&
							onServiceObject().whatsOnTVCollector.needsSync() &&
							onServiceObject().forYouMovieCollector.needsSync() &&
							onServiceObject().forYouTVCollector.needsSync()) {
						onServiceObject().whatsOnMovieCollector.hasRunOnce = false;
						onServiceObject().whatsOnTVCollector.hasRunOnce = false;
						onServiceObject().forYouMovieCollector.hasRunOnce = false;
						onServiceObject().forYouTVCollector.hasRunOnce = false;
					}
					onServiceObject().whatsOnMovieCollector.collect();
					onServiceObject().whatsOnTVCollector.collect();
					onServiceObject().forYouMovieCollector.collect();
					onServiceObject().forYouTVCollector.collect();
					onServiceObject().favCollection.sync();
				}
				return null;
			}
		}.execute(new Void[0]);
	}
	
	/**
	 * Returns the live shared list, not a copy.
	 */
	public static List<CuratedItem> getCuratedPrograms() {
		return onServiceObject().curatedPrograms; 
	}
	
	public static List<CuratedItem> getCuratedProgramsHavingImages() {
		return onServiceObject().curatedProgramsHavingImages; 
	}
	
	private void addHandler(ProgramListHandler handler) {
		listReceivers.add(new WeakReference<ProgramListHandler>(handler));
	}
	
	/**
	 * Returns a subList view of the first maxSize entries when the list is that long, otherwise
	 * the list itself.
	 */
	private List<Program> getTopN(List<Program> list, int maxSize) {
		if (list.size() >= maxSize) {
			return list.subList(0, maxSize);
		} else {
			return list;
		}
	}
	
	private void populateCuratedPrograms() {
		new AsyncTask<Void, Void, Void>() {
			// The task builds into its own lists, which hide the shared ones inside this class;
			// they are copied into the shared lists on the main thread.
			private final List<CuratedItem> curatedPrograms = new ArrayList<CuratedItem>();
			private final List<CuratedItem> curatedProgramsHavingImages = new ArrayList<CuratedItem>();
			@Override
			protected Void doInBackground(Void... params) {
				List<Program> tempList;
				// The order matters: What's On, For You and favourites go in first, and DVR goes
				// last because it skips any title already among the items chosen so far.
				synchronized(curatedPrograms) {
					curatedPrograms.clear();
					// getTop3 returns a list built on a copy, so appending the movie items does
					// not change the TV collection.
					tempList = whatsOnTVCollector.collection.getTop3();
					tempList.addAll(whatsOnMovieCollector.collection.getTop3());
					// TV programs come first, so movies only appear if TV gave fewer than three.
					// For example, TV with 5 and movies with 4 gives 6 entries and keeps the 3 TV
					// ones, while TV with 1 keeps 1 TV and 2 movies.
					tempList = getTopN(tempList, ICuratedCollection.RETURNMAX);
					_insertTo(tempList, Collections.WHATS_ON, curatedPrograms);
				
					tempList = forYouTVCollector.collection.getTop3();
					tempList.addAll(forYouMovieCollector.collection.getTop3());
					tempList = getTopN(tempList, ICuratedCollection.RETURNMAX);
					_insertTo(tempList, Collections.FOR_YOU, curatedPrograms);
				
					_insertTo(favCollection.getTop3(), Collections.FAV, curatedPrograms);
					_insertTo(dvrCollection.getTop3NotClashingWith(curatedPrograms), Collections.DVR, curatedPrograms);
				}
				
				// Same sources and caps restricted to programs with images, except that no DVR
				// items are added.
				synchronized(curatedProgramsHavingImages) {
					curatedProgramsHavingImages.clear();
					tempList = whatsOnTVCollector.collection.getTop3HavingImages();
					tempList.addAll(whatsOnMovieCollector.collection.getTop3HavingImages());
					tempList = getTopN(tempList, ICuratedCollection.RETURNMAX);
					_insertTo(tempList, Collections.WHATS_ON, curatedProgramsHavingImages);
				
					tempList = forYouTVCollector.collection.getTop3HavingImages();
					tempList.addAll(forYouMovieCollector.collection.getTop3HavingImages());
					tempList = getTopN(tempList, ICuratedCollection.RETURNMAX);
					_insertTo(tempList, Collections.FOR_YOU, curatedProgramsHavingImages);
				
					_insertTo(favCollection.getTop3HavingImages(), Collections.FAV, curatedProgramsHavingImages);
				}
				
				// The final sort by start time interleaves items from different sources.
				java.util.Collections.sort(curatedPrograms, new CuratedItem.StartTimeComparator());
				java.util.Collections.sort(curatedProgramsHavingImages, new CuratedItem.StartTimeComparator());
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread and replaces the shared lists' contents in place before
				// calling listeners.
				HomeScreenService.this.curatedPrograms.clear();
				HomeScreenService.this.curatedPrograms.addAll(curatedPrograms);
				HomeScreenService.this.curatedProgramsHavingImages.clear();
				HomeScreenService.this.curatedProgramsHavingImages.addAll(curatedProgramsHavingImages);
				notifyListeners();
			}
		}.execute(new Void[0]);
	}
	
	/**
	 * Gives every live listener the shared lists, removing references whose listener has been
	 * collected.
	 */
	private void notifyListeners() {
		for (Iterator<WeakReference<ProgramListHandler>> iter = listReceivers.iterator(); iter.hasNext();) {
			ProgramListHandler handler = iter.next().get();
			if(handler == null) iter.remove();
			else handler.newList(curatedPrograms, curatedProgramsHavingImages);
		}
	}
	
	
	/**
	 * Adopts the cached collection only if at least three programs remain after stale removal. It
	 * also marks the collector as having run, so collect() reports completion at once instead of
	 * waiting on the network.
	 */
	private void tryGetFromDisk(String fileName, CuratedCollector collectorObj) {
		Object diskObject = DiskCacheService.getSerializable(fileName);
		if(diskObject != null) {
			CuratedProgramCollection tempCollection = (CuratedProgramCollection) diskObject;
			tempCollection.removeStaleData();
			if(tempCollection.hasMiminalData()) {
				LogService.d(logTag, "Retreiving data from disk for collector  - " + collectorObj.type.name());
				collectorObj.collection = tempCollection;
				collectorObj.hasRunOnce = true;
			}
		}
	}
	
	/**
	 * Builds the singleton on first call. For You caches are loaded when no MSO is selected or the
	 * selected one shows For You.
	 */
	private static HomeScreenService onServiceObject() {
		if(serviceObject == null) {
			serviceObject = new HomeScreenService();
			if(!initialized) {
				serviceObject.tryGetFromDisk(whatsOnTVFile, serviceObject.whatsOnTVCollector);
				serviceObject.tryGetFromDisk(whatsOnMovieFile, serviceObject.whatsOnMovieCollector);
				MSOInfo selectedMSO = SupportedMSOHelper.getInstance().getSelectedMSO();
				if(selectedMSO == null ||
						!SupportedMSOHelper.getInstance().isForYouHiddenForMSO(selectedMSO.getMsoIdentifier())) {
					serviceObject.tryGetFromDisk(forYouTVFile, serviceObject.forYouTVCollector);
					serviceObject.tryGetFromDisk(forYouMovieFile, serviceObject.forYouMovieCollector);
				}
				// The favourites cache holds the favourite-ID-to-airings map itself, as saved by
				// FavCollection.writeToDisk, and is cast back to that type.
				Object diskObject = DiskCacheService.getSerializable(favouritesFile);
				if(diskObject != null) {
					serviceObject.favCollection.favToAirings = (ConcurrentHashMap<String, CuratedProgramCollection>) diskObject;
					serviceObject.favCollection.removeStaleData();
					LogService.d(logTag, "Favourites retrieved from disk.");
				} else {
					LogService.d(logTag, "Favourites not available from disk.");
				}
				initialized = true;
			}
		}
		return serviceObject;
	}
	
	/**
	 * Pairs a program with the source it was curated from; StartTimeComparator orders items by
	 * Program.compareOnStartTime.
	 */
	public static class CuratedItem {
		public Collections type;
		public Program program;
		public static class StartTimeComparator implements Comparator<CuratedItem> {
			@Override
			public int compare(CuratedItem lhs, CuratedItem rhs) {
				return lhs.program.compareOnStartTime(rhs.program);
			}
		}
	}
	
	public enum Collections {
		WHATS_ON, //TV and Movie
		FOR_YOU,  //TV and Movie
		FAV,
		DVR
	}
	
	 /**
	  * Wraps each program, in list order, as an item tagged with the given source and appends it.
	  */
	 private void _insertTo(List<Program> pList, Collections collection, List<CuratedItem> curatedList) {
		 for(Program p : pList) {
			 CuratedItem temp = new CuratedItem();
			 temp.type = collection;
			 temp.program = p;
			 curatedList.add(temp);
		 }
	 }
	
	
	/**
	 * One feed's life cycle: collect, then possibly doCollectionRequest, then the handler's reply,
	 * then collectingFinished. hasRunOnce limits each collector to one completion report from
	 * collectingFinished until startCollecting clears it.
	 */
	abstract class CuratedCollector {
		public CuratedProgramCollection collection = null;
		public CollectorType type = null;
		public SimpleAiringsHandler handler = null;
		public boolean hasRunOnce = false;
		public CuratedCollector(CuratedProgramCollection collection, CollectorType type) {
			this.collection = collection;
			this.type = type;
			handler = new SimpleAiringsHandler(this);
		}
		/**
		 * Stale programs are removed first so the three-program check counts only current ones. A
		 * collector that has already run reports immediately so the round can complete from held
		 * data, and a request is made only when fewer than three remain.
		 */
		void collect() {
			collection.removeStaleData();
			if(hasRunOnce) HomeScreenService.onServiceObject().finishedCollecting(type);
			if(!collection.hasMiminalData()) {
				doCollectionRequest();
			}
		}
		/**
		 * Called after both success and error; the first call reports, and later calls do nothing
		 * until hasRunOnce is cleared.
		 */
		void collectingFinished() {
			if(!hasRunOnce) {
				hasRunOnce = true;
				HomeScreenService.onServiceObject().finishedCollecting(type);
			}
		}
		/**
		 * True only for a collector that has reported before and now holds fewer than three
		 * current programs.
		 */
		boolean needsSync() {
			collection.removeStaleData();
			return (hasRunOnce && !collection.hasMiminalData());
		}
		abstract void doCollectionRequest();
	}
	
	private interface FilteredCollection {
		boolean tryAddProgram(Program p);
	}
	
	
	/**
	 * RETURNMAX (3) is both the per-source cap on returned items and the minimal-data threshold of
	 * CuratedProgramCollection.
	 */
	interface ICuratedCollection {
		final static int RETURNMAX = 3;
		boolean hasAmpleData();
		boolean hasMiminalData();
		void removeStaleData();
		List<Program> getTop3();
		List<Program> getTop3HavingImages();
		void clean();
		void writeToDisk();
	}
	
	/**
	 * Empties the shared lists and the four feed collections held in these fields, plus the
	 * favourites.
	 */
	private void clearDataStructures() {
		curatedPrograms.clear();
		curatedProgramsHavingImages.clear();
		whatsOnTVCollection.clean();
		whatsOnMovieCollection.clean();
		forYouTVCollection.clean();
		forYouMovieCollection.clean();
		favCollection.clean();
	}
	
	//Only using unique titles for all the shows
	static class CuratedProgramCollection extends ArrayList<Program> implements ICuratedCollection {
		//Used a thread-safe set
		public static Set<String> uniqueProgramTitles = java.util.Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
		/**
		 * Cache file name; when null, clean and writeToDisk save nothing.
		 */
		private String fileToDump = null;
		
		public CuratedProgramCollection(String fileToDump) {
			this.fileToDump = fileToDump;
		}
		
		@Override
		public void clean() {
			uniqueProgramTitles.clear();
			super.clear();
			if(fileToDump != null) {
				DiskCacheService.saveSerializable(this, fileToDump);
			}
		}
		
		@Override
		public void removeStaleData() {
			for(Iterator<Program> iter = this.iterator(); iter.hasNext(); ) {
				Program program = iter.next();
				if(program.isStale()) {
					iter.remove();
					uniqueProgramTitles.remove(program.getTitle().replaceAll("\\s+","").toLowerCase());
				}
			}
		}

		@Override
		public List<Program> getTop3() {
			List<Program> newList = new ArrayList<Program>(this);
			if(this.size() > RETURNMAX) {
				newList = newList.subList(0, RETURNMAX);
			}
			return newList;
		}
		
		@Override
		public List<Program> getTop3HavingImages() {
			List<Program> newList = new ArrayList<Program>();
			Iterator<Program> progItr = this.iterator();
			int count = 0;
			while(progItr.hasNext() && count < RETURNMAX) {
				Program program = progItr.next();
				if(program.hasSelfAndChannelImage()) {
					newList.add(program);
					count++;
				}
			}
			return newList;
		}
		
		@Override
		public boolean add(Program p) {
			boolean ret = false;
			String title = p.getTitle();
			if(!Utils.isEmpty(p.getTitle()) && !Utils.isEmpty(p.getStartTime()) && !Utils.isEmpty(p.getDetailUrl()) && !p.isStale()) {
				title = title.replaceAll("\\s+","").toLowerCase();
				if(!uniqueProgramTitles.contains(title)) {
					int index = java.util.Collections.binarySearch(this, p, new Program.StartTimeComparator());
					if(index < 0) {
						index = -index - 1;
					}
					super.add(index, p);
					uniqueProgramTitles.add(title);
					ret = true;
				}
			}
			return ret;
		}
		
		@Override
		public boolean hasAmpleData() {
			// True for more than 15 programs.
			return this.size() > 15;
		}

		@Override
		public boolean hasMiminalData() {
			return this.size() >= RETURNMAX;
		}
		
		@Override
		public void writeToDisk() {
			if(fileToDump != null && hasMiminalData()) {
				DiskCacheService.saveSerializable(this, fileToDump);
			}
		}
	}
	
	private class DVRCollection {
		//Favourite is the list we have already chosen for display. We need to ensure that there is no clash 
		public List<Program> getTop3NotClashingWith(List<CuratedItem> favourites) {
			List<Program> ret = new ArrayList<Program>();
			List<String> selectedTitles = new ArrayList<String>();
			ArrayList<RecordingDetail> allUnfilteredPrograms = new ArrayList<RecordingDetail>();
			// Recordings are copied out while holding the lock on
			// RecordingService.scheduledRecordings, so the filtering below runs without the lock.
			synchronized(RecordingService.scheduledRecordings) {
				//keep only the recordings that will be recorded
				for(List<RecordingDetail> temp : RecordingService.scheduledRecordings.values()) {
					for(RecordingDetail recDetail : temp) {
						if(recDetail.isWillRecord()) {
							allUnfilteredPrograms.add(recDetail);
						}
					}
				}
			}
			// The same validity rules as CuratedProgramCollection.add: title, start time and
			// detail URL must be present and the program must not be stale.
			for(RecordingDetail recDetail: allUnfilteredPrograms) {
				Program program = recDetail.getProgram();
				if(Utils.isEmpty(program.getTitle()) || Utils.isEmpty(program.getStartTime())
						|| Utils.isEmpty(program.getDetailUrl()) || program.isStale()) {
					continue;
				}
				String programTitle = program.getTitle().replaceAll("\\s+","").toLowerCase();
				boolean titleExists = selectedTitles.contains(programTitle);
				for(CuratedItem item : favourites) {
					String favTitle = item.program.getTitle().replaceAll("\\s+","").toLowerCase();
					if(favTitle.equals(programTitle) || selectedTitles.contains(programTitle)) {
						titleExists = true;
						break;
					}
				}
				if(!titleExists) {
					ret.add(program);
					selectedTitles.add(programTitle);
				}
				// Stops after three picks.
				if(ret.size() >= ICuratedCollection.RETURNMAX) {
					ret = ret.subList(0, ICuratedCollection.RETURNMAX);
					break;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Maps each favourite ID to a collection of its upcoming airings, filled by one network
	 * request per ID through favIDsAiringRequests.
	 */
	private class FavCollection implements ICuratedCollection, Serializable {
		/**
		 * Equality and hashing use only favId and the owning collection, not type, so contains()
		 * removes duplicates by ID.
		 */
		private class FavRequest implements Serializable {
			String favId;
			Integer type;
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + getOuterType().hashCode();
				result = prime * result
						+ ((favId == null) ? 0 : favId.hashCode());
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				FavRequest other = (FavRequest) obj;
				if (!getOuterType().equals(other.getOuterType()))
					return false;
				if (favId == null) {
					if (other.favId != null)
						return false;
				} else if (!favId.equals(other.favId))
					return false;
				return true;
			}
			private FavCollection getOuterType() {
				return FavCollection.this;
			}
		}
		private String fileToDump = null;
		public FavCollection(String fileTodump) {
			this.fileToDump = fileTodump;
		}
		/**
		 * The head of this queue is the request in flight or the next one to send; a reply polls
		 * it off and then starts the new head.
		 */
		ConcurrentLinkedQueue<FavRequest> favIDsAiringRequests = new ConcurrentLinkedQueue<FavRequest>();
		ConcurrentHashMap<String, CuratedProgramCollection> favToAirings = new ConcurrentHashMap<String, CuratedProgramCollection>();
		/**
		 * Handles one favourite's airing reply and then starts the next queued request, chaining
		 * the fetches one at a time.
		 */
		private class FavDataHandler implements PageDataHandler<Program>, Serializable {
			FavRequest request = null;
			public FavDataHandler(FavRequest request) {
				this.request = request;
			}
			@Override
			public void addPage(List<Program> list, int page) {
				// If the polled head is this handler's request, its airings are stored in the
				// background and the new head is requested. If the head is a different request,
				// that polled request is the one sent next.
				FavRequest nextRequest = favIDsAiringRequests.poll();
				if(nextRequest != null) {
					if(request.equals(nextRequest)) {
						new AsyncTask<List<Program>, Void, Void>(){
							@Override
							protected Void doInBackground(List<Program>... params) {
								if(params.length > 0) {
									// Airings go through the filtered add, including the shared
									// title set. Only a non-empty result is stored, and the whole
									// map is then saved if it passes the minimal-data check.
									CuratedProgramCollection collection = new CuratedProgramCollection("");
									for(Program p : params[0]) {
										collection.add(p);
									}
									if(collection.size() > 0) {
										favToAirings.put(request.favId, collection);
										favCollection.writeToDisk();
									}
								}
								return null;
							}
						}.execute(list);
					}
					if(request.equals(nextRequest)) {
						nextRequest = favIDsAiringRequests.peek();
					}
					if(nextRequest != null) {
						// currentHandler is kept so sync can tell whether the head request is
						// already in flight.
						currentHandler = makeAiringRequest(nextRequest);
					}
				}
			}
			@Override
			public void replacePage(List<Program> list, int page) {}
			@Override
			public void replaceItem(Program item, int page, int index) {}
			@Override
			public void onError(BaseResponse result) {
				// An error advances the queue the same way as a reply but stores nothing.
				FavRequest nextRequest = favIDsAiringRequests.poll();
				if(nextRequest != null) {
					if(request.equals(nextRequest)) {
						nextRequest = favIDsAiringRequests.peek();
					}
					if(nextRequest != null) {
						currentHandler = makeAiringRequest(nextRequest);
					}
				}
			}
		}
		FavDataHandler currentHandler = null;
		
		/**
		 * Requests a single page of airings from now with a required count of 3; the returned
		 * handler becomes currentHandler.
		 */
		private FavDataHandler makeAiringRequest(FavRequest nextRequest) {
				FavDataHandler handler = new FavDataHandler(nextRequest);
				FutureAiringsPaginatedResponseHandler respHandler = new FutureAiringsPaginatedResponseHandler(
					handler, 0, 0, 10, nextRequest.favId, DateTimeUtility.utcNow());
				respHandler.setSinglePageFetch(true);
				respHandler.setRequiredCount(3);
				respHandler.execute();
				return handler;
		}
		
		
		@Override
		public boolean hasAmpleData() {
			return hasEnoughData(FavCollection.AMPLIMIT);
		}
		@Override
		public boolean hasMiminalData() {
			return hasEnoughData(FavCollection.MINLIMIT);
		}
		
		private static final int AMPLIMIT = 30;
		private static final int MINLIMIT = 3;
		/**
		 * Sums airings across all favourites with a strict comparison, so with MINLIMIT 3, three
		 * airings in total are not minimal and four are.
		 */
		public boolean hasEnoughData(int minSize) {
			synchronized(favToAirings) {
				int listSize = 0;
				if(!favToAirings.isEmpty()) {
					for(String favid : favToAirings.keySet()) {
						listSize += favToAirings.get(favid).size();
					}
				}
				return listSize > minSize;
			}
		}

		@Override
		public void removeStaleData() {
			List<String> ids = new ArrayList<String>(UserProfileService.getFavPrograms());
			ids.addAll(UserProfileService.getFavTVSeries());
			if(!favIDsAiringRequests.isEmpty()) {
				for(FavRequest req : favIDsAiringRequests) {
					if(!ids.contains(req.favId)) {
						favIDsAiringRequests.remove(req);
					}
				}
			}
			if(!favToAirings.isEmpty()) {
				for(String key : favToAirings.keySet()) {
					if(!ids.contains(key)) {
						favToAirings.remove(key);
					} else {
						favToAirings.get(key).removeStaleData();
					}
				}
			}
		}
		
		/**
		 * Queues a request for each favourite ID not already queued, then sends the head unless
		 * the current handler is already for it. For example, with queue [A, B] and A in flight
		 * nothing is sent, and A's reply then starts B.
		 */
		public void sync() {
			removeStaleData();
			if(!hasMiminalData()) {
				//Code to sync requests for Fav.
				List<String> programFavIDS = new ArrayList<String>(UserProfileService.getFavPrograms());
				programFavIDS.addAll(UserProfileService.getFavTVSeries());
				for(String id : programFavIDS) {
					FavRequest object = new FavRequest();
					object.type = 1;
					object.favId = id;
					if(!favIDsAiringRequests.contains(object)) {
						favIDsAiringRequests.add(object);
					}
				}
				FavRequest nextRequest = favIDsAiringRequests.peek();
				if(nextRequest != null && (currentHandler == null || 
						(currentHandler != null && !nextRequest.equals(currentHandler.request)))) {
					currentHandler = makeAiringRequest(nextRequest);
				}
			}
		}
		@Override
		public void clean() {
			favIDsAiringRequests.clear();
			favToAirings.clear();
			currentHandler = null;
			if(fileToDump != null) {
				DiskCacheService.saveSerializable(favToAirings, fileToDump);
			}
		}
		
		@Override
		public List<Program> getTop3() {
			List<Program> temp = new ArrayList<Program>();
			if(this.favToAirings.size() > 0) {
				for(String favID : favToAirings.keySet()) {
					CuratedProgramCollection pCollection = favToAirings.get(favID);
					for(Program p : pCollection.getTop3()) {
						temp.add(p);
						if(temp.size() >= 3) {
							temp = temp.subList(0, 3);
							return temp;
						}
					}
				}
			}
			
			return temp;
		}
		
		@Override
		public List<Program> getTop3HavingImages() {
			List<Program> temp = new ArrayList<Program>();
			if(this.favToAirings.size() > 0) {
				for(String favID : favToAirings.keySet()) {
					CuratedProgramCollection pCollection = favToAirings.get(favID);
					for(Program p : pCollection.getTop3HavingImages()) {
						temp.add(p);
						if(temp.size() >= 3) {
							temp = temp.subList(0, 3);
							return temp;
						}
					}
				}
			}
			return temp;
		}
		@Override
		public void writeToDisk() {
			// Saves the whole map only when it holds more than three airings.
			if(fileToDump != null && hasMiminalData()) {
				DiskCacheService.saveSerializable(favToAirings, fileToDump);
			}
		}
	}
	
	/**
	 * Requests the first page of airings from now, with no HD or genre filter, at the carousel
	 * image size.
	 */
	int fetchWhatsOn(SimpleAiringsHandler handler, GatewayDataType gwDataType)
	{
		// The collector's handler is wrapped in a WhatsOnHandler for the request, and the result
		// of RequestService.getWhatsOn is returned as is.
		final WhatsOnHandler whatsOnHandler = new WhatsOnHandler(handler);
		int pageNo = 0;

		// utcNow
		final Date utcNow = DateTimeUtility.utcNow();

		// no HD filter
		final String hd = null;

		final String genreId = null;

		return RequestService.getWhatsOn(whatsOnHandler, gwDataType, pageNo,
				utcNow, hd, genreId, Constants.HOME_SCREEN_CAROUSEL_IMAGE_WIDTH,
				Constants.HOME_SCREEN_CAROUSEL_IMAGE_HEIGHT);
	}
	
	/**
	 * Fills a collector's collection from a reply and reports the collector finished. Errors also
	 * report finished, so a failed feed does not hold up the round.
	 */
	private class SimpleAiringsHandler implements PageDataHandler<Program>, ListDataHandler<Program> {
		CuratedCollector collector = null;
		public SimpleAiringsHandler(CuratedCollector collector) {
			this.collector = collector;
		}
		@Override
		public void addPage(List<Program> list, int page) {
			LogService.d(logTag, "Got data of type & size - " + collector.type.name() + ", " + list.size());
			new AsyncTask<List<Program>, Void, Void>() {
				@Override
				protected Void doInBackground(List<Program>... params) {
					if(params.length > 0) {
						for(Program p : params[0]) {
							// Each program passes through the filtered add, and rejected ones are
							// dropped. Saving follows, and collectingFinished runs afterwards on
							// the main thread.
							collector.collection.add(p);
						}
						collector.collection.writeToDisk();
					}
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					collector.collectingFinished();
				}
				
			}.execute(list);
		}
		@Override
		public void replacePage(List<Program> list, int page) {}
		@Override
		public void replaceItem(Program item, int page, int index) {}
		@Override
		public void onError(BaseResponse result) {
			LogService.e(logTag, "Error occurred with collector - " + collector.type.name());
			collector.collectingFinished();
		}
		@Override
		public void addItems(List<Program> list) {
			// Items delivered as a list are treated as page 1.
			addPage(list, 1);
		}
		@Override
		public void replaceItem(Program item, int index) {}
	}
	
	/**
	 * Two-phase For You fetch: type selects TV or movie, and url is filled by
	 * ForYouURLFetcherCallHandler before the details request.
	 */
	private class ForYouDetailCallHandler extends SimpleAiringsHandler {
		public int type = 0;
		private String url = null;
		private ForYouURLFetcherCallHandler urlGetterHandler = null;
		public ForYouDetailCallHandler(CuratedCollector collector, int type) {
			super(collector);
			this.type = type;
		}
		
		public void setUrl(String urlobtained) {
			url = urlobtained;
		}
		
		/**
		 * With a URL, details are requested through ForYouDetailsHandler with this handler.
		 * Without one, the For You list is requested first, and the fetcher sets the URL and calls
		 * back here.
		 */
		public void makeUrlCall() {
			if(url != null) {
				ForYouDetailsHandler forYouDetailsHandler = new ForYouDetailsHandler(this);
				RequestService.getForYouDetails(forYouDetailsHandler, url, 
						Constants.HOME_SCREEN_CAROUSEL_IMAGE_WIDTH, Constants.HOME_SCREEN_CAROUSEL_IMAGE_HEIGHT);
			} else {
				urlGetterHandler = new ForYouURLFetcherCallHandler(this);
				ForYouHandler forYouHandler = new ForYouHandler(urlGetterHandler);
				RequestService.getForYou(forYouHandler);
			}
		}
	}
	
	/**
	 * Finds the list URL matching the handler's type. If no list matches or the request fails, it
	 * reports an error through the handler, which marks the collector finished.
	 */
	private class ForYouURLFetcherCallHandler implements ItemDataHandler<ForYouList> {
		ForYouDetailCallHandler handler = null;
		public ForYouURLFetcherCallHandler(ForYouDetailCallHandler handler) {
			this.handler = handler;
		}
		@Override
		public void setItem(ForYouList item, Object userData) {
			List<ForYouListType> fList = item.getGenrelist();
			// For example, a TV handler matches display order 1 (true equals true), a movie
			// handler matches display order 2 (false equals false), and entries with no display
			// order are skipped.
			for(ForYouListType flType : fList) {
				// As on the For You screen: display order 1 is the TV list, any other the movies.
				if(flType.getDisplayOrder() != null
						&& (flType.getDisplayOrder().intValue() == 1) == (handler.type == ForYouActivity.Tv)) {
					handler.setUrl(flType.getReqUrl());
					handler.makeUrlCall();
					return;
				}
			}
			handler.onError(null);
		}
		@Override
		public void onError(BaseResponse result) {
			handler.onError(null);
		}
	}
}

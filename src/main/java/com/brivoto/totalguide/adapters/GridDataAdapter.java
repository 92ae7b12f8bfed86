/*
 * Supplies a TV program grid that pages through time in 30-minute strips counted from the start of
 * the current day, and fetches schedules in four-hour blocks of eight strips. refresh builds the
 * row list of channel keys from all channels or from the current service's favorites, sorted by
 * the order criteria, with null placeholders at advertisement indexes. getGridData asks the inner
 * handler to fetch the block holding a strip. When the matching response arrives, the handler
 * records fetchDate and fetchedStartIndex, indexes the channels by key and reports to the
 * ConditionDataHandler. Row and strip lookups then answer only for strips inside that fetched
 * block.
 */
package com.brivoto.totalguide.adapters;

import android.annotation.SuppressLint;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.PageDataHandler;
import com.brivoto.totalguide.handlers.ScheduleHandler;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.GridChannel;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.MergeSort;
import com.brivoto.totalguide.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GridDataAdapter {

    private static final String logTag = "DATAADAPTER";
    /**
     * Maps row position to channel key; ad rows map to null, so positions run from 0 with no gaps
     * and the size counts ad rows too.
     */
    private HashMap<Integer, String> channels;
    /**
     * Schedule of the last fetched block keyed by channel key; it is null until the first response
     * and is replaced whole on each one.
     */
    private HashMap<String, GridChannel> KeyTogChannelIndex;
    private Integer colorFilter = 0;
    private Integer orderCriteria = 0;
    private boolean hdFilter = false;
    private boolean favoritesFilter = false;
    private ConditionDataHandler mContext;
    private ScheduleChannelsHandler schedule;
    private GlobalServiceDetailsHolder ChannelService;
    /**
     * Day start used as page 0 for every index and slot calculation.
     */
    private Date startDate;
    /**
     * Start of the block last loaded; it is set only when a response for the current request
     * arrives.
     */
    private Date fetchDate;
    private Integer fetchedStartIndex;

    public GridDataAdapter(ConditionDataHandler context) {
        mContext = context;
        schedule = new ScheduleChannelsHandler();
        ChannelService = GlobalServiceDetailsHolder.getInstance();
        // refresh does not read startDate, so it can run before startDate is assigned.
        refresh();
        startDate = DateTimeUtility.convertChannelLineUpToUTC(DateTimeUtility.getDayStartDate(DateTimeUtility.getNow()));
    }

    public Date getStartDate() {
        return startDate;
    }

    public void getGridData(int pageIndex) {

        // Each page is 30 minutes; for example, page 9 is startDate plus 4.5 h, which getSlotDate
        // rounds down to the block starting at page 8.
        long pageMilliseconds = pageIndex * 1800 * 1000;
        pageMilliseconds += startDate.getTime();
        Date date = new Date(pageMilliseconds);

        schedule.fetchSchedule(getSlotDate(date));
    }

    public boolean isGridDataAvailable(int pageIndex) {
        long pageMilliseconds = pageIndex * 30 * 60 * 1000;
        pageMilliseconds += startDate.getTime();
        Date date = new Date(pageMilliseconds);

        // True only when the block containing this page is the one last loaded, not one still
        // being fetched.
        return getSlotDate(date).equals(fetchDate);
    }

    public Integer getCount(int stripIndex) {

        Integer count = 0;
        if (((fetchDate == null) || (getChannelCount() == 0))) return count;
        Integer relativeStartStrip = getPageIndex(fetchDate);
        Integer relativeStrip = stripIndex - relativeStartStrip;

        // A block spans 8 strips (4 h of 30-minute strips); for example, with fetchDate at page 8,
        // strips 8 to 15 report every row and all other strips report 0.
        if ((relativeStrip >= 0) && (relativeStrip < 8) && (KeyTogChannelIndex != null)) {
            count = channels.size();
        }
        return count;
    }

    public Integer getChannelCount() {
        return channels != null ? channels.size() : 0;
    }

    public GridChannel getSecondaryItem(int index, int stripIndex) {

        GridChannel gridChannel = null;

        if (fetchDate == null) {
            return null;
        }

        Integer relativeStartStrip = getPageIndex(fetchDate);
        Integer relativeStrip = stripIndex - relativeStartStrip;

        if ((relativeStrip >= 0) && (relativeStrip < 8)) {

            try {

                Channel channel = getPrimaryItem(index);
                // The stored channel is cloned so that filterPrograms, which narrows it to one
                // strip, leaves the shared copy intact. Any exception, such as an ad row with no
                // channel or a key missing from the schedule, leaves the result null.
                gridChannel = (GridChannel) KeyTogChannelIndex.get(channel.getKey()).clone();

                gridChannel.filterPrograms(relativeStrip);

            } catch (Exception e) {
            }
        }
        return gridChannel;
    }

    public GridChannel getSecondaryListingsItem(int index, int stripIndex) {

        GridChannel gridChannel = null;
        Integer relativeStartStrip;
        Integer relativeStrip;
        // Unlike getSecondaryItem, this returns the stored channel uncloned and unfiltered,
        // holding the programs of the whole block.
        if (fetchedStartIndex != null) {
            relativeStartStrip = fetchedStartIndex;
            relativeStrip = stripIndex - relativeStartStrip;
        } else return null;

        if ((relativeStrip >= 0) && (relativeStrip < 8)) {

            Channel channel = getPrimaryItem(index);
            if (channel != null) {
                gridChannel = KeyTogChannelIndex.get(channel.getKey());
            }
        }
        return gridChannel;
    }

    public Channel getPrimaryItem(int index) {
        // Ad rows hold a null key here.
        return ChannelService.getChannel(channels.get(index));
    }

    @SuppressLint("UseSparseArrays")
    public void refresh() {

        List<Channel> channelItems;

        Integer index = 0;

        channels = new HashMap<>();

        // Favorites are kept only if they belong to the current service and their channel exists
        // and can be favorited; with no favorite list at all, the row map stays empty.
        if (favoritesFilter) {
            channelItems = new ArrayList<Channel>();
			if (UserProfileService.getFavChannels() == null){
				return ;
			}
            for (ChannelUniqueIdentifierInfo favChannel : UserProfileService.getFavChannels()) {
                String srcKey = favChannel.getKey();

                if (favChannel.getChannelServiceId().equals(UserProfileService.getServiceId())
                        && (srcKey != null)) {
                    Channel favNode = ChannelService.getChannel(srcKey);
                    if (favNode != null && favNode.canBeFavorited()) {
                        channelItems.add(favNode);
                    } else {
                    	LogService.d(logTag, "Cannot get favorite channel of source id " + srcKey);
                    }
                }
            }
        } else {
            channelItems = new ArrayList<Channel>(ChannelService.getChannels().values());
        }

        // Sorting happens before numbering so that row positions follow the chosen order.
        MergeSort.sort(channelItems, getOrderCriteria());

        for (Channel channelItem : channelItems) {

            // At most one placeholder is inserted per channel; if the following index is also an
            // ad index, a channel fills it.
            if (Utils.isAdvertiseIndex(index)) {
                channels.put(index, null);
                index++;
            }

            // The placeholder is placed before the HD check, and a skipped channel does not
            // advance the index, so the next accepted channel takes the slot after the
            // placeholder.
            if (hdFilter && !channelItem.isHD()) continue;

            channels.put(index, channelItem.getKey());
            index++;

        }


    }

    public void updateRecordingStatus() {
        if (KeyTogChannelIndex != null) {
	        // Putting under the same key replaces the existing entry, so the map keeps its keys
	        // and size while each channel's programs are re-sorted.
	        for (GridChannel gridChannelItem : KeyTogChannelIndex.values()) {
                gridChannelItem.sortPrograms();
                KeyTogChannelIndex.put(gridChannelItem.getKey(), gridChannelItem);
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    public void onScheduleFetched(List<GridChannel> body) {

        // A new map is built so that rows from an earlier block do not carry over into this one.
        KeyTogChannelIndex = new HashMap<String, GridChannel>();

        for (GridChannel gridChannelItem : body) {
            gridChannelItem.sortPrograms();
            KeyTogChannelIndex.put(gridChannelItem.getKey(), gridChannelItem);
        }

        mContext.onComplete(true, null);
    }

    public Integer getPageIndex(Date date) {
        // Integer division drops partial strips; for example, startDate plus 4 h 20 min gives page
        // 8.
        return (((int) (date.getTime() - startDate.getTime()))) / (1800 * 1000);
    }

    public boolean isEndIndex(Integer pageIndex) {

        // Both dates are converted to channel-lineup time before the difference is taken. With
        // equal offsets, the threshold is reached at page 671 (671 × 30 min = 335.5 h).
        Date pageDate = DateTimeUtility.convertUTCDateToChannelLineUpDate(getPageDate(pageIndex));
        Date startDateCT = DateTimeUtility.convertUTCDateToChannelLineUpDate(startDate);

        long diffMilliSecs = pageDate.getTime() - startDateCT.getTime();

        // 335.5 hours after the start date
        return diffMilliSecs >= 1207800000L;
    }

    public Date getPageDate(Integer index) {
        long pageTime = startDate.getTime();
        pageTime += (index) * 30 * 60 * 1000;
        Date date = new Date();
        date.setTime(pageTime);
        return date;
    }
	public Date getPageDateInCLT(Integer index) {
		long pageTime = startDate.getTime();
		pageTime += (index) * 30 * 60 * 1000;
		Date date = new Date();
		date.setTime(pageTime);
		// Same instant as getPageDate, converted to channel-lineup time.
		return DateTimeUtility.convertUTCDateToChannelLineUpDate(date);
	}

    /**
     * Tracks at most one outstanding schedule request: rid and sDate identify it, and rInProgress
     * marks it as pending.
     */
    private class ScheduleChannelsHandler implements PageDataHandler<GridChannel> {

        private Integer rid;
        private Date sDate;

        private Boolean rInProgress = false;

        public synchronized void fetchSchedule(Date date) {

            // Repeated calls for the block already being fetched are ignored.
            if (date.equals(sDate) && rInProgress) return;

            // A pending request for another block is cancelled, so its late response cannot
            // overwrite the newer block.
            if (rInProgress) {
                RequestService.cancelDataRequestById(rid);
                rid = null;
                rInProgress = false;
            }

            // A block that is already loaded is reported as complete without a new request.
            if (date.equals(fetchDate)) {
                mContext.onComplete(true, null);
                return;
            }
            ScheduleHandler scheduleHandler = new ScheduleHandler(this);
            rid = RequestService.getSchedule(scheduleHandler, date);

            LogService.d(logTag, "Fetch schedule called for " + date);

            sDate = date;
            rInProgress = true;
        }

        @Override
        public synchronized void addPage(List<GridChannel> collection, int reqId) {

            // Responses whose id does not match the current request, including responses to
            // cancelled requests, are dropped.
            if (rid == null || reqId != rid) return;

            // fetchDate and fetchedStartIndex are set before onScheduleFetched, so the context's
            // completion callback already sees the new block.
            fetchDate = sDate;
            fetchedStartIndex = getPageIndex(fetchDate);

            LogService.d(logTag, "Fetch start index is: " + String.valueOf(fetchedStartIndex));

            onScheduleFetched(collection);

            rInProgress = false;
        }

        @Override
        public void replacePage(List<GridChannel> mRespPageData, int reqId) {
        }

        @Override
        public void replaceItem(GridChannel item, int rowIndex, int requestId) {
        }

        @Override
        public void onError(BaseResponse result) {
            // Clearing rid causes any later addPage for the failed request to be dropped.
            mContext.onComplete(false, result.getMessage());
            rid = null;
            rInProgress = false;
        }
    }

    public Date getSlotDate(Date date) {

        long actualPage = date.getTime();
        // Minutes since startDate are reduced within one day and then within a 240-minute block to
        // give the offset into the current four-hour block. For example, 310 minutes gives 70, so
        // the slot starts 70 minutes earlier, at startDate plus 4 h.
        Integer minuteDiff = (int) (((actualPage - startDate.getTime()) / 60000) % 1440);
        Integer subsetDiffMin = minuteDiff % 240;
        Date startSlotDate = new Date(actualPage - (subsetDiffMin * 60 * 1000));
        Calendar cal = Calendar.getInstance();
        cal.setTime(startSlotDate);
        // Seconds are cleared; milliseconds keep the value derived from the input date.
        cal.set(Calendar.SECOND, 0);
        startSlotDate = cal.getTime();

        return startSlotDate;
    }

    public Integer getColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(Integer colorFilter) {
        this.colorFilter = colorFilter;
    }

    public Integer getOrderCriteria() {
        return orderCriteria;
    }

    public void setOrderCriteria(Integer orderCriteria) {
        this.orderCriteria = orderCriteria;
    }

    public boolean getHdFilter() {
        return hdFilter;
    }

    public void setHdFilter(boolean hdFilter) {
        this.hdFilter = hdFilter;
    }

    public boolean getFavFilter() {
        return favoritesFilter;
    }

    public void setFavFilter(boolean favFilter) {
        favoritesFilter = favFilter;
    }

}

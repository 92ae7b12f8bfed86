/*
 * Keeps one shared model for a channel listings grid whose columns are 30-minute pages counted
 * from startDate. refresh builds an ordered map from row position to channel key, with null
 * entries at advertising rows, using either the favorites or all channels. getGridData asks the
 * inner ScheduleChannelsHandler for the 240-minute slot containing a page. When that request's
 * page arrives, onScheduleFetched indexes the GridChannels by key and notifies the weakly held
 * ConditionDataHandler. Item and count lookups then answer only for the eight pages of the fetched
 * slot, and addHandler must run before any page method because they read startDate.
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListingsGridDataAdapter {

    /**
     * Created lazily by getInstance and cleared by destroy.
     */
    private static ListingsGridDataAdapter instance;
    private static final String logTag = "DATAADAPTER";
    private Date startDate;
    /**
     * Maps grid row position to channel key; null values mark advertising rows. Rebuilt from
     * scratch by every refresh.
     */
    private HashMap<Integer, String> channels;
    /**
     * GridChannel per channel key from the last fetched schedule; null until the first fetch
     * completes.
     */
    private HashMap<String, GridChannel> KeyTogChannelIndex;
    /**
     * Held weakly so the singleton does not keep the handler alive; callbacks are skipped once it
     * has been collected.
     */
    private WeakReference<ConditionDataHandler> mContext;
    private Integer colorFilter=0, orderCriteria=0;
    private boolean hdFilter = false, favoritesFilter = false;
    /**
     * Slot start of the schedule now held in KeyTogChannelIndex, set only when a response's
     * request id matches.
     */
    private Date fetchDate;
    private Integer fetchedStartIndex;

    private ScheduleChannelsHandler schedule;
    private GlobalServiceDetailsHolder ChannelService;


    /**
     * refresh runs here with the default filters and order criteria 0; it does not read startDate,
     * so a null startDate is fine at this point.
     */
    private ListingsGridDataAdapter(){
        schedule = new ScheduleChannelsHandler();
        ChannelService = GlobalServiceDetailsHolder.getInstance();
        refresh();
    }

    public static synchronized ListingsGridDataAdapter getInstance() {
        if (instance == null) {
            instance = new ListingsGridDataAdapter();
        }
        return instance;
    }

    /**
     * Replaces the callback target and filters, then rebuilds the row map; the schedule already
     * held is kept.
     */
    public void addHandler(ConditionDataHandler context, Date startdate, int ordercriteria, int colorfilter, boolean favoritesfilter, boolean hdfilter) {
        mContext = new WeakReference<ConditionDataHandler>(context);
        startDate = startdate;
        colorFilter = colorfilter;
        orderCriteria = ordercriteria;
        hdFilter = hdfilter;
        favoritesFilter = favoritesfilter;
        refresh();
    }

    public Date getStartDate(){
        return startDate;
    }

    public void getGridData(int pageIndex){
        // Each page is 30 minutes, e.g. page 3 is startDate plus 90 minutes.
        long pageMilliseconds = pageIndex*30*60*1000;
        pageMilliseconds += startDate.getTime();
        Date date= new Date(pageMilliseconds);
        // The date is rounded down to its slot start, so every page in one slot leads to the same
        // request.
        schedule.fetchSchedule(getSlotDate(date));
    }

    public boolean isGridDataAvailable(int pageIndex){
        long pageMilliseconds = pageIndex*30*60*1000;
        pageMilliseconds += startDate.getTime();
        Date date = new Date(pageMilliseconds);
        // True only when the page's slot is the one last delivered through addPage.
        return getSlotDate(date).equals(fetchDate);
    }

    public Integer getCount(int pageIndex){
        Integer result = 0;
        if(fetchDate != null && getChannelCount()!= 0){
            Integer fetchedStartIndex = getPageIndex(fetchDate);
            Integer finalIndex = pageIndex - fetchedStartIndex;
            // A slot covers 240 minutes, which is eight 30-minute pages; pages outside the fetched
            // slot report zero rows.
            if(finalIndex>=0 && finalIndex < 8){
                if (KeyTogChannelIndex != null) {
                    // Counts every row position, advertising entries included.
                    result = channels.size();
                }
            }
        }
        return result;
    }

    public Integer getChannelCount(){
        return ((channels != null) ? channels.size() : 0);
    }

    public GridChannel getSecondaryItem(int position,int pageIndex){
        GridChannel result = null;
        if(fetchDate != null){
            Integer fetchedStartIndex = getPageIndex(fetchDate);
            Integer finalIndex = pageIndex - fetchedStartIndex;
            if(finalIndex>=0 && finalIndex < 8){
                try{
                    Channel channel=getPrimaryItem(position);
                    // Cloned so filterPrograms trims a copy to the requested page and leaves the
                    // cached schedule whole; any exception, such as a missing channel or key, is
                    // caught and leaves the result null.
                    result = (GridChannel)KeyTogChannelIndex.get(channel.getKey()).clone();
                    result.filterPrograms(finalIndex);

                }catch (Exception e) {

                }
            }
        }
        return result;
    }
    
    public GridChannel getSecondaryListingsItem(int position,int pageIndex){
    	GridChannel result = null;
        if(fetchedStartIndex != null){
            Integer finalIndex = pageIndex - fetchedStartIndex;
            if(finalIndex>=0 && finalIndex < 8){
            	Channel channel = getPrimaryItem(position);
            	if(channel != null) {
                	// Unlike getSecondaryItem, this returns the cached instance itself, holding
                	// programs for the whole slot.
                	result = KeyTogChannelIndex.get(channel.getKey());
            	}
            }
        }
    	return result;
    }

    public Channel getPrimaryItem(int position) {
        // For advertising rows the stored key is null.
        return ChannelService.getChannel(channels.get(position));
    }

    @SuppressLint("UseSparseArrays")
	public void refresh() {
        channels = new HashMap<Integer, String>();
        List<Channel> array;

        if (favoritesFilter) {
            array = new ArrayList<Channel>();
            List<ChannelUniqueIdentifierInfo> favChannelList = UserProfileService.getFavChannels();
            // With favorites on and no favorites list, refresh stops here with channels empty, so
            // the grid has no rows.
            if(favChannelList == null) {
                return;
            }
            for (ChannelUniqueIdentifierInfo favChannelInfo: favChannelList) {
                String srcKey = favChannelInfo.getKey();
                // Only favorites belonging to the current channel service are used.
                if(favChannelInfo.getChannelServiceId().equals(UserProfileService.getServiceId()) && srcKey != null) {
                    Channel channel = ChannelService.getChannel(srcKey);
                    if(channel!=null && channel.canBeFavorited()) {
                        array.add(channel);
                    } else {
                        LogService.d(logTag,"Cannot get favorite channel of source id " + srcKey);
                    }
                }
            }
        } else {
            array = new ArrayList<Channel>(ChannelService.getChannels().values());
        }
        MergeSort.sort(array, getOrderCriteria());
        int cIndex=0;

        for(Channel channel : array){
            // The advertising check runs before the HD filter, so an ad row is placed even when
            // the following channel is then skipped; e.g. if index 0 is an ad position, the first
            // kept channel lands at 1.
            if(Utils.isAdvertiseIndex(cIndex)){
                channels.put(cIndex,null);
                cIndex++;
            }
            if( !hdFilter || channel.isHD() ) {
                channels.put(cIndex, channel.getKey());
                cIndex++;
            }
        }
    }

    @SuppressLint("UseSparseArrays")
	public void onScheduleFetched(List<GridChannel> p) {
        // Replaced rather than merged, so only the latest slot's channels are held.
        KeyTogChannelIndex=new HashMap<String, GridChannel>();
        for(GridChannel channels_:p){
            channels_.sortPrograms();
            KeyTogChannelIndex.put(channels_.getKey() ,channels_);
        }
        ConditionDataHandler handler = mContext.get();
        if(handler != null) {
            handler.onComplete(true, null);
        }

    }

    public Integer getPageIndex(Date date){
        // Number of whole 30-minute pages between startDate and date, e.g. 95 minutes later gives
        // 3.
        return (int)(date.getTime() - startDate.getTime()) / (30 * 60 * 1000);
    }

    public boolean isEndIndex(Integer count){
        // Both dates are converted to channel lineup time before subtracting; the page counts as
        // the end once the span reaches this fixed number of milliseconds.
        if(DateTimeUtility.convertUTCDateToChannelLineUpDate(getPageDate(count)).getTime() - DateTimeUtility.convertUTCDateToChannelLineUpDate(startDate).getTime() >= 1207800000L){
            return true;
        }
        return false;
    }

    public Date getPageDate(Integer count){
        Date date = new Date();
        long finaltime = startDate.getTime() + count*30*60*1000;
        date.setTime(finaltime);
        return date;
    }
    
    /**
     * Same date as getPageDate, converted to channel lineup time.
     */
    public Date getPageDateInCLT(Integer count){
        Date date = new Date();
        long finaltime = startDate.getTime() + count*30*60*1000;
        date.setTime(finaltime);
        return DateTimeUtility.convertUTCDateToChannelLineUpDate(date);
    }


    public Date getSlotDate(Date date){
        // Minutes since startDate, taken within the day, then reduced to the offset inside a
        // 240-minute block; e.g. 330 minutes gives 330 % 240 = 90, so the slot starts 240 minutes
        // after startDate, at page 8.
        Integer mins = (int)((((date.getTime() - startDate.getTime())/(60*1000))%(24*60))%240);
        date = new Date(date.getTime()-(mins*60*1000));
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Seconds are cleared so slot dates computed for different pages of one slot can compare
        // equal with fetchDate.
        c.set(Calendar.SECOND, 0);
        return c.getTime();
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

    /**
     * The setters only store values; refresh must be called before the row map reflects new HD,
     * favorites or order settings.
     */
    public void setHdFilter(boolean hdFilter) {
        this.hdFilter = hdFilter;
    }

    public boolean getFavFilter() {
        return favoritesFilter;
    }

    public void setFavFilter(boolean favFilter) {
        this.favoritesFilter = favFilter;
    }

    public void destroy() {
        // Only drops the static reference; the next getInstance builds a fresh adapter and
        // refreshes it.
        instance = null;
    }

    public class ScheduleChannelsHandler implements PageDataHandler<GridChannel> {

        /**
         * Id of the request in flight or last completed; responses carrying any other id are
         * ignored.
         */
        private Integer rid;
        /**
         * Slot date of the latest request, copied into fetchDate when its page arrives.
         */
        private Date sDate;
        private Boolean rInProgress=false;

        public Integer getRequestId() {
            return rid;
        }

        public synchronized void fetchSchedule(Date date) {
            // Skips only when this same slot is already being fetched; a different slot cancels
            // the running request first.
            if(!date.equals(sDate) || !rInProgress) {
                if(rInProgress){
                    RequestService.cancelDataRequestById(rid);
                    rid=null;
                    rInProgress=false;
                }
                // The slot is already held, so the handler is answered at once without a new
                // request.
                if(date.equals(fetchDate)) {
                    ConditionDataHandler handler = mContext.get();
                    if(handler != null) {
                        handler.onComplete(true, null);
                    }
                } else {
                    ScheduleHandler _scheduleHandler  = new ScheduleHandler(this);
                	rid= RequestService.getSchedule( _scheduleHandler ,date);
                    LogService.d(logTag, "Fetch schedule called for " + date);
                    sDate=date;
                    rInProgress=true;
                }
            }
        }

        @Override
        public synchronized void addPage(List<GridChannel> items, int requestId) {
            // Drops pages from cancelled or superseded requests.
            if(rid != null && requestId == rid) {
                fetchDate=sDate;
                fetchedStartIndex = getPageIndex(fetchDate);
                LogService.d(logTag, "Fetch start index is: "+fetchedStartIndex);
                onScheduleFetched(items);
                rInProgress=false;
            }
        }

        @Override
        public synchronized void onError(BaseResponse result) {
            // Errors are matched by the request serial number against the id returned by
            // RequestService.getSchedule.
            if(rid != null && rid.intValue() == result.getRequest().getSN()) {
                ConditionDataHandler handler = mContext.get();
                if(handler != null) {
                    handler.onComplete(false, result.getMessage());
                }
                rid=null;
                rInProgress=false;
            }
        }

        @Override
        public void replacePage(List<GridChannel> items, int requestId) {

        }
        @Override
        public void replaceItem(GridChannel item,int Key, int page) {

        }
    }

}

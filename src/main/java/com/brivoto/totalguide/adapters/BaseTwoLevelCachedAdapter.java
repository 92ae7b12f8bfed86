/*
 * Pages a list into a size-bounded LruCache keyed by absolute position and, as a second level,
 * asks for per-item details for visible rows when scrolling stops. Pages come from getPage and
 * return through addPage. pageMap marks requested (1) or loaded (0) pages, and eviction or
 * pageRequestError clears a mark so the page can be requested again. Details requested through
 * getDetails come back through setItem, which maps its userData to a position with getIndex.
 * During a fling, pending details are cancelled and per-item redraws are held back until the list
 * is idle.
 */
package com.brivoto.totalguide.adapters;

import android.util.LruCache;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.PageDataHandler;
import com.brivoto.totalguide.models.Cacheble;
import com.brivoto.totalguide.services.LogService;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseTwoLevelCachedAdapter <T>extends BaseAdapter implements PageDataHandler<T>, ItemDataHandler<T>, AbsListView.OnScrollListener{

    private int pageSize;
    private int listSize;
    private int fetchSize;
    /**
     * The initializer runs before the constructor body, so the two-argument constructor always
     * takes MainApplication.getCacheSize().
     */
    private int cacheSize = 0;
    private int currentPage;
    private LruCache<Integer, T> mMemoryCache;
    private ConcurrentHashMap<Integer, Integer> pageMap;
    /**
     * False only between a fling and the next idle state; while false, replaceItem skips its
     * refresh.
     */
    private boolean itemRefresh = true;

    public abstract void refreshContent(boolean ignoreState);
    public abstract void getPage(int pageIndex);
    public abstract void getDetails(T item, int index);
    public abstract Integer getIndex(Object userData);
    public abstract void cancelAllDetails();
    public abstract void lastItemReached();

    /**
     * Neither constructor requests a page.
     */
    public BaseTwoLevelCachedAdapter(int pagesize, int fetchsize) {

        if(cacheSize <= 0){
        cacheSize = MainApplication.getCacheSize();}
        
        pageSize = pagesize;
        fetchSize = fetchsize;
        initialize();
    }

    public BaseTwoLevelCachedAdapter(int pagesize, int fetchsize, int lcacheSize) {
        
        pageSize = pagesize;
        fetchSize = fetchsize;
        cacheSize = lcacheSize;
        initialize();
    }

    private void initialize(){
        
        pageMap = new ConcurrentHashMap<Integer, Integer>();
        currentPage = 0;
        listSize = 0;

        mMemoryCache = new LruCache<Integer, T>(cacheSize) {

            @Override
            protected int sizeOf(Integer key, T item) {
                
                // Items must implement Cacheble, since capacity is counted in their size() units.
                return ((Cacheble)item).size();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, T oldValue, T newValue) {

                int pageEntryRemoved = key / pageSize;

                // An evicted entry makes its page eligible for fetching again
                if (evicted) {
                    pageMap.remove(pageEntryRemoved);
                    LogService.d("ADAPTER", String.valueOf(pageEntryRemoved));
                }

            }
        };
    }
    
    @Override
    public void addPage(List<T> items, int page) {

        // An empty list changes nothing, including the page's marker in pageMap.
        if(!items.isEmpty()){
        int key = page * pageSize;

        for (T item : items) {
                synchronized (mMemoryCache) {
                    // Existing entries are kept; only empty keys are filled.
                    if (mMemoryCache.get(key) == null) {
                        mMemoryCache.put(key, item);
                    }

                    key++;
                }
        }
        // Only a page starting at or past the current end grows the count and triggers a full
        // refresh.
        if (pageSize * page >= listSize) {

            listSize = key;
            refreshContent(true);
        }
        
        pageMap.put(page, 0);}
    }

    @Override
    public void replacePage(List<T> items, int page) {

        if (pageMap.get(page) != null) {

           int key = 0;

            for (T item : items) {

                // Each item goes through replaceItem, so each one may trigger its own refresh.
                replaceItem(item, page, key);
                key++;
            }
        }
    }
    
    @Override
    public void replaceItem(T item,int page, int index) {

        int key = pageSize*page+index;
        synchronized (mMemoryCache){
        if (mMemoryCache.get(key) != null) {

            mMemoryCache.put(key, item);
        }}

        if (itemRefresh) {
            refreshContent(false);
        }
    }

    
    public void fetchPage(int page) {

        if (page >= 0) {
            
            // 1 marks a page whose request is in progress, 0 a loaded page
            Integer inProcess = pageMap.get(page);
            if (inProcess == null) {
                
                pageMap.put(page, 1);
                getPage(page);
                    
                }}
    }
    
    public void fetchBulk(int currentPage) {

        int offset = fetchSize/2;
        
        for (int i = 0 ; i < fetchSize; i++)
        {
            // Pages starting at or past listSize are skipped: with pageSize 10, listSize 35,
            // fetchSize 4 and page 3, pages 1 to 3 are requested and page 4, starting at 40, is
            // not.
            int index = (currentPage+i-offset)*pageSize;
            if(index < listSize){
            fetchPage(currentPage+i-offset);}
        }

    }

    @Override
    public int getCount() {

        return listSize;
    }

    @Override
    public T getItem(int position) {

        // A miss returns null without requesting anything; only the middle position of a page,
        // such as 15 with pageSize 10, starts fetchBulk for that page.
        T currentItem = mMemoryCache.get(position);
        currentPage = position / pageSize;

        if (position % pageSize == (pageSize/2) ) {
            fetchBulk(currentPage);
        } 

        return currentItem;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            
            itemRefresh = true;
            
            Integer fvisibleItem = view.getFirstVisiblePosition();
            Integer lvisibleItem = view.getLastVisiblePosition();

            // When the last row is visible, the page after currentPage is requested, where
            // currentPage is the page of the last getItem call.
            if(lvisibleItem == listSize-1){
                fetchPage(currentPage+1);
                lastItemReached();
            }
            
            // Details are requested only for visible rows that are already cached.
            for(int index = fvisibleItem; index <= lvisibleItem; index++){
                
                T item = mMemoryCache.get(index);
                if(item != null){
                   getDetails(item, index);}
            }

        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            
            // Touch scrolling leaves pending details and itemRefresh as they are.
            cancelAllDetails();
            itemRefresh = false;
        }
    }
    
    @Override
    public void setItem(T item, Object userData) {

        Integer index = getIndex(userData);

        if(index != null){  
            
            // The page and offset rebuild the same position: index 27 with pageSize 10 gives page
            // 2, offset 7, position 27.
            int page = index/pageSize;
            int pindex = index%pageSize;
            
            int position = pageSize*page+pindex;
            T olditem = mMemoryCache.get(position);
            T ritem = replaceItemByFields(olditem, item);
        replaceItem(ritem,page,pindex);} 
    }

    /**
     * The default keeps the new item; subclasses can override it to merge with the cached item,
     * which is null if the position is not cached.
     */
    protected T replaceItemByFields(T olditem, T item){
        return item;
    }
    
    public void pageRequestError(int page){
        
        pageMap.remove(page);
    }
}

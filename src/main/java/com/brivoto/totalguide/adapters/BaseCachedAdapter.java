/*
 * Pages a long list into a size-bounded LruCache keyed by absolute position, where page p holds
 * keys p*pageSize up to p*pageSize+pageSize-1. Subclasses load a page in getPage and hand results
 * back through addPage. pageMap records pages that are requested or loaded, so each page is
 * requested once until eviction removes its marker. getItem drives loading: a miss requests the
 * missing page, and reaching the middle of a page requests the pages around it.
 */
package com.brivoto.totalguide.adapters;

import android.util.LruCache;
import android.widget.BaseAdapter;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.models.Cacheble;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseCachedAdapter<T> extends BaseAdapter {

    private int pageSize;
    private int listSize;
    private int fetchSize;
    private int cacheSize;
    private int currentPage;
    private LruCache<Integer, T> mMemoryCache;
    private ConcurrentHashMap<Integer, Integer> pageMap = new ConcurrentHashMap<Integer, Integer>();

    public abstract void refreshContent();
    public abstract void getPage(int pageIndex);
    
    public BaseCachedAdapter(int pagesize, int fetchsize) {

        cacheSize = MainApplication.getCacheSize();
        fetchSize = fetchsize;
        pageSize = pagesize;
        currentPage = 0;
        listSize = 0;

        // Capacity is counted in Cacheble.size() units, so every item must implement Cacheble or
        // sizeOf throws.
        mMemoryCache = new LruCache<Integer, T>(cacheSize) {

            @Override
            protected int sizeOf(Integer key, T item) {
                
                return ((Cacheble)item).size();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, T oldValue, T newValue) {

                int pageEntryRemoved = key / pageSize;

                // An evicted entry makes its page eligible for fetching again
                if (evicted) {

                    pageMap.remove(pageEntryRemoved);
                }

            }
        };

        // getPage runs here, before any subclass constructor body, so it cannot rely on subclass
        // fields set there.
        fetchPage(0);
    }

    public void addPage(List<T> items, int page) {

        int key = page * pageSize;

        for (T item : items) {
                // Existing entries are kept; only empty keys are filled.
                synchronized (mMemoryCache) {
                    if (mMemoryCache.get(key) == null) {
                        mMemoryCache.put(key, item);
                    }

                    key++;
                }
        }
        // Only a non-empty page starting at or past the current end grows the count. With pageSize
        // 20 and listSize 40, page 2 with 15 items gives listSize 55.
        if (!items.isEmpty() && pageSize * page >= listSize) {

            listSize = key;
            refreshContent();
        }
        
        // Marks the page loaded even when the list was empty.
        pageMap.put(page, 0);
    }

    public void replacePage(List<T> items, int page) {

        // Only pages that were requested or loaded are touched; their items are then overwritten
        // unconditionally.
        if (pageMap.get(page) != null) {

            int key = page * pageSize;

            for (T item : items) {

                mMemoryCache.put(key, item);
                key++;
            }
            if(page > currentPage -1  || page < currentPage+1)
            {refreshContent();}
            
        }
    }
    
    public void replaceItem(T item,int page, int index) {

        int key = pageSize*page+index;
        synchronized (mMemoryCache){
        // Only an already cached position is replaced.
        if (mMemoryCache.get(key) != null) {

            mMemoryCache.put(key, item);
        }}
        
        if(page > currentPage -1  || page < currentPage+1)
        {refreshContent();}     
    }

    public void fetchBulk(int currentPage) {

        // Requests fetchSize pages centred on currentPage: with fetchSize 5 and page 3 that is
        // pages 1 to 5, and at page 0 pages -2 and -1 are skipped by fetchPage.
        int offset = fetchSize/2;
        
        for (int i = 0 ; i < fetchSize; i++)
        {
            fetchPage(currentPage+i-offset);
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

    @Override
    public int getCount() {

        return listSize;
    }

    @Override
    public T getItem(int position) {

        // LruCache.get also marks the entry as recently used.
        T currentItem = mMemoryCache.get(position);
        currentPage = position / pageSize;

        // A miss returns null, so views must handle null until addPage fills the position.
        if (currentItem == null) {
            
            fetchPage(currentPage);
            currentItem = null;
            
        } else {
            
            // With pageSize 20, position 50 is item 10 of page 2 and triggers fetchBulk(2).
            if(position % pageSize == (pageSize/2) ) 
            {fetchBulk(currentPage);}
        }

        return currentItem;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}

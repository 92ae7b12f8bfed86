/*
 * Builds one UI page of future airings for a program or celebrity from server pages that may begin
 * with airings that have already ended. Each request asks for pageSize + 1 items at offset
 * pageSize times requestPage; the extra item only signals whether more data exists. Airings ending
 * at or before startDate are dropped, and the first request page with any left is remembered as
 * firstValidRequestPage along with its count. UI page p is then stitched from request pages
 * firstValidRequestPage + p and the one after it, cached in programs, and posted through
 * PageDataRunnable. fetchPage and processList call each other until a page can be posted or the
 * data runs out.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.PageDataRunnable;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FutureAiringsPaginatedResponseHandler implements ResponseHandler {
    /**
     * Values for type; they choose between RequestService.getProgramAirings and getCelebAirings.
     */
    public static final int PROGRAM = 0;
    public static final int CELEBRITY = 1;

    private static final String logTag = "PAGINATED_AIRINGS";

    // Variables
    private WeakReference<PageDataHandler<Program>> context;
    /**
     * Null until a response has at least one airing ending after startDate; processList sets it
     * only while it is null, and setFirstPage can seed it instead.
     */
    private Integer firstValidRequestPage = null;
    private Integer firstValidRequestPageCount = null;
    /**
     * Filtered programs keyed by request page; postPageToUIThread reads two consecutive entries to
     * build one UI page.
     */
    private ConcurrentHashMap<Integer, List<Program>> programs;
    private int type;
    /**
     * The UI page this handler builds, as distinct from AiringsPage.requestPage, which counts
     * server pages.
     */
    private int page;
    private int pageSize;
    private String programOrCelebId;
    private Date startDate;

    /**
     * Id of the most recent request, used by cancelRequest; -1 before any request is sent.
     */
    private int reqId = -1;

    private boolean isCancelled = false;
    private boolean isSinglePageFetch = false;
    private Integer requiredCount = 0;
    /**
     * lastPageReached describes only the response being processed and is reset at the start of
     * processList; airingsEndReached stays true once set and is what isLastPageReached reports.
     */
    private boolean lastPageReached = false;
    private boolean airingsEndReached = false;

    public FutureAiringsPaginatedResponseHandler(PageDataHandler<Program> c, int type, int page, int pageSize, String programOrCelebId, Date startDate) {
        context = new WeakReference<PageDataHandler<Program>>(c);
        this.type = type;
        this.page = page;
        this.pageSize = pageSize;
        this.programOrCelebId = programOrCelebId;
        this.startDate = startDate;
        programs = new ConcurrentHashMap<Integer, List<Program>>();
    }

    /**
     * Lets a caller supply a known first valid page and its count, so execute requests
     * firstValidRequestPage + page directly instead of searching from request page 0.
     */
    public void setFirstPage(Integer index, Integer count) {
        this.firstValidRequestPage = index;
        this.firstValidRequestPageCount = count;
    }

    public Integer getFirstPage() {
        return firstValidRequestPage;
    }

    public Integer getFirstPageCount() {
        return firstValidRequestPageCount;
    }
    
    public boolean isLastPageReached() {
        return airingsEndReached;
    }

    public void setSinglePageFetch(boolean flag) {
        isSinglePageFetch = flag;
    }

    public Integer getRequiredCount() {
        return requiredCount;
    }

    public void setRequiredCount(Integer requiredCount) {
        this.requiredCount = requiredCount;
    }

    /**
     * Without a known first valid page, the search starts at request page 0 with the target UI
     * page as actualPage; processList calls execute again once the first valid page is found, if
     * the two do not line up.
     */
    public void execute() {
        LogService.d(logTag, "Excute called for future airings.");

        if (firstValidRequestPage == null) {
            fetchPage(new AiringsPage(0, page));
        }
        else {
            fetchPage(new AiringsPage(firstValidRequestPage + page, page));
        }
    }

    public void cancelRequest() {
        // The flag is set first so that later fetchPage calls from pending responses send nothing;
        // only the most recent request is cancelled.
        isCancelled = true;
        RequestService.cancelDataRequestById(reqId);
    }

    public void fetchPage(AiringsPage page) {
        if (!isCancelled) {

            // Serves the page from the cache, with no request, when single-page fetch is on, the
            // first valid page already holds at least requiredCount airings, this is past the
            // first valid page, and programs already has request page firstValidRequestPage +
            // page.
            if (firstValidRequestPage != null && page.requestPage > firstValidRequestPage && isSinglePageFetch && firstValidRequestPageCount >= requiredCount
                    && programs.containsKey(firstValidRequestPage + this.page)) {
                postPageToUIThread();
            }
            else {
                LogService.d(logTag, "Fetching request page: " + page.requestPage);

                // For pageSize 10 and request page 3 the offset is 30 and 11 items are asked for;
                // onComplete expects the AiringsPage passed here back as the request's user data.
                int offset = pageSize * page.requestPage;

                if (type == PROGRAM) {
                    reqId = RequestService.getProgramAirings(this, programOrCelebId, offset, pageSize + 1, startDate, page);
                }
                else if (type == CELEBRITY) {
                    reqId = RequestService.getCelebAirings(this, programOrCelebId, offset, pageSize + 1, startDate, page);
                }
            }
        }
    }

    /**
     * Requires firstValidRequestPage to be set and programs to hold request page
     * firstValidRequestPage + page. With pageSize 10 and a first valid page of 4 airings,
     * remainingPageSize is 6: UI page 0 takes all 4 plus the first 6 of the next request page, and
     * UI page 1 takes items 6 to 9 of that page plus the first 6 of the one after.
     */
    public void postPageToUIThread() {
        ArrayList<Program> programList = new ArrayList<Program>();

        // Add first part
        List<Program> firstPart = programs.get(firstValidRequestPage + page);
        int remainingPageSize = pageSize - firstValidRequestPageCount;
        // Page 0 starts at index 0 because its first request page holds only
        // firstValidRequestPageCount airings; later pages skip the items the previous UI page
        // already took as its second part.
        int startIndex = page == 0 ? 0 : remainingPageSize;

        for (int i = startIndex; i < firstPart.size(); i++) {
            programList.add(firstPart.get(i));
        }

        // Absent when the data ended on the first part; the page is then posted short.
        List<Program> secondPart = programs.get(firstValidRequestPage + page + 1);

        // Add second part
        if (secondPart != null) {
            for (int i = 0; i < Math.min(secondPart.size(), remainingPageSize); i++) {
                programList.add(secondPart.get(i));
            }
        }

        LogService.d(logTag, "Programs sent to UI thread: " + programList.size());

        Utils.postToUIThread(new PageDataRunnable<>(context, 0, programList, this.page));
    }

    @Override
    public void onComplete(BaseResponse result) {
        int state = result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();

        switch (state) {
            case R.integer.request_future_program_airings_paginated:
            case R.integer.request_celeb_schedule:
                if (result.getStatus().intValue() == 200) {
                    try {
                        JsonNode dataNode = result.getData();
                        // User data that is not an AiringsPage throws here and is reported through
                        // onError.
                        AiringsPage page = (AiringsPage) result.getRequest().getUserData();
                        List<Program> programList = mapper.readValue(dataNode.findPath("Programs").toString(), new TypeReference<ArrayList<Program>>() {
                        });
                        
                        // false means this response had no usable airings; true means processList
                        // has already fetched further or posted a page itself.
                        if (!processList(programList, page)) {
                            noDataForPage(result);
                        }
                        break;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached after a non-200 status or a caught exception.
                onError(result);
                break;
            default:
                break;
        }
    }

    private boolean processList(List<Program> programList, AiringsPage page) {
        lastPageReached = false;

        if (!programList.isEmpty()) {

            // The extra item only proves that another page exists, so it is removed; fewer items
            // mean this is the last server page.
            if (programList.size() == pageSize + 1) {
                programList.remove(pageSize);
            }
            else if (programList.size() < pageSize + 1) {
                lastPageReached = true;
                LogService.d(logTag, "Last page reached.");
            }

            LogService.d(logTag, "Actual size: " + programList.size());

            List<Program> filteredPrograms = new ArrayList<Program>();

            for (Program program : programList) {
                // Keeps only airings still running or upcoming relative to startDate, and airing
                // info is computed only for those.
                if (program.getEndTimeD().after(startDate)) {
                    program.calculateAiringInfo();

                    filteredPrograms.add(program);
                }
            }

            LogService.d(logTag, "Filtered size: " + filteredPrograms.size());

            // A page with only ended airings on the last server page yields no data. Otherwise the
            // next request page is tried with the same AiringsPage object, so requestPage keeps
            // climbing while actualPage stays put.
            if (filteredPrograms.isEmpty()) {
                if (lastPageReached) {
                    return false;
                }
                else {
                    page.requestPage++;
                    fetchPage(page);
                }
            }
            else {
                // Set only by the first response with kept airings; its count decides how each
                // later UI page is split.
                if (firstValidRequestPage == null) {
                    LogService.d(logTag, "First valid request page set to: " + page.requestPage);
                    firstValidRequestPage = page.requestPage;
                    firstValidRequestPageCount = filteredPrograms.size();
                }

                // A full first valid page on the last server page means nothing follows, so the
                // end is flagged.
                if (lastPageReached && firstValidRequestPageCount == pageSize) {
                    airingsEndReached = true;
                }

                // This response is the first part of the target UI page, that is, request page
                // firstValidRequestPage + page.
                if (page.requestPage - firstValidRequestPage == page.actualPage) {

                    programs.put(page.requestPage, filteredPrograms);

                    if (lastPageReached) {
                        airingsEndReached = true;
                    }

                    // With the checks as written, the following request page is fetched for the
                    // second part unless this was the last server page or the first valid page was
                    // full; when it was full, remainingPageSize is 0 and one request page fills
                    // the UI page alone.
                    if (filteredPrograms.size() - firstValidRequestPageCount < pageSize && !lastPageReached && firstValidRequestPageCount != pageSize) {
                        page.requestPage++;
                        fetchPage(page);
                    }
                    else {
                        postPageToUIThread();
                    }
                }
                else if (page.requestPage - firstValidRequestPage == page.actualPage + 1) {

                    if (lastPageReached) {

                        // On the last server page, if there are no items beyond the
                        // remainingPageSize taken here, no later UI page has airings. For pageSize
                        // 10, a count of 4 and 6 kept items, 6 - 6 = 0, so the end is flagged.
                        if ((filteredPrograms.size() - (pageSize - firstValidRequestPageCount)) <= 0) {
                            airingsEndReached = true;
                        }
                    }

                    programs.put(page.requestPage, filteredPrograms);
                    postPageToUIThread();
                }
                else {
                    // The response did not line up with the target page, for example when the
                    // search began at request page 0 for a UI page above 0; now that
                    // firstValidRequestPage is known, execute requests the right page directly.
                    if (!lastPageReached) {
                        LogService.d(logTag, "Calling execute after getting the first valid page.");

                        execute();
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Reports no data only while no valid page has been found; after that, an empty response posts
     * nothing.
     */
    private void noDataForPage(BaseResponse result) {
        if (firstValidRequestPage == null) {
            result.setMessage(MainApplication.getContext().getResources().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
            postError(result);
        }
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new PageDataRunnable<Program>(context, result));
    }

    /**
     * requestPage counts server pages and may advance past ended airings; actualPage stays fixed
     * as the UI page being built.
     */
    public class AiringsPage {
        int requestPage;
        int actualPage;

        public AiringsPage(int r, int a) {
            this.requestPage = r;
            this.actualPage = a;
        }
    }
}

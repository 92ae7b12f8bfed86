/*
 * Sends every network request the app makes on background AsyncTasks and hands each outcome to the
 * request's own handler. The public factory methods build a specific BaseRequest and pass it to
 * getData, which runs JSON calls through FetchDataTask, or to getImageData, which runs raw byte
 * downloads through FetchImageDataTask. Both paths give the caller a serial number, keep the
 * running task in a shared map under that number so it can be cancelled, check DiskCacheService
 * before going to the network, and call onComplete or onError on the handler from the worker
 * thread. The host fields set by setHost decide the addresses that getBaseUrl and getHost build.
 */
package com.brivoto.totalguide.services;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.CelebCreditsResponseHandler;
import com.brivoto.totalguide.handlers.ChangeEmailIdHandler;
import com.brivoto.totalguide.handlers.GatewayStatusCode;
import com.brivoto.totalguide.handlers.GetServerUTCInfoHandler;
import com.brivoto.totalguide.handlers.ResetPasswordHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.UserRegistrationInfo;
import com.brivoto.totalguide.requests.AddRecording;
import com.brivoto.totalguide.requests.AdvertiseRequest;
import com.brivoto.totalguide.requests.AutoSuggestRequest;
import com.brivoto.totalguide.requests.BaseRequest;
import com.brivoto.totalguide.requests.CelebCreditsRequest;
import com.brivoto.totalguide.requests.CelebScheduleRequest;
import com.brivoto.totalguide.requests.ChangeEmailIdRequest;
import com.brivoto.totalguide.requests.ChangePwdRequest;
import com.brivoto.totalguide.requests.ChannelLineupRequest;
import com.brivoto.totalguide.requests.ChannelScheduleRequest;
import com.brivoto.totalguide.requests.CreateUserRequest;
import com.brivoto.totalguide.requests.DeleteRecording;
import com.brivoto.totalguide.requests.DevicesRequest;
import com.brivoto.totalguide.requests.DiskSpaceRequest;
import com.brivoto.totalguide.requests.FavoriteCelebRequest;
import com.brivoto.totalguide.requests.FavoriteProgramRequest;
import com.brivoto.totalguide.requests.FavoritesRequest;
import com.brivoto.totalguide.requests.ForYouDetailsRequest;
import com.brivoto.totalguide.requests.ForYouRequest;
import com.brivoto.totalguide.requests.FutureProgramAiringsRequest;
import com.brivoto.totalguide.requests.GenreListRequest;
import com.brivoto.totalguide.requests.GetRecordings;
import com.brivoto.totalguide.requests.HomePremieringsRequest;
import com.brivoto.totalguide.requests.ModifyRecording;
import com.brivoto.totalguide.requests.MsoDetailRequest;
import com.brivoto.totalguide.requests.ProviderListRequest;
import com.brivoto.totalguide.requests.RegisterDeviceRequest;
import com.brivoto.totalguide.requests.ResetPasswordRequest;
import com.brivoto.totalguide.requests.ScheduleRequest;
import com.brivoto.totalguide.requests.SearchRequest;
import com.brivoto.totalguide.requests.ServerUtcInfoRequest;
import com.brivoto.totalguide.requests.ServiceDetailsRequest;
import com.brivoto.totalguide.requests.TuningRequest;
import com.brivoto.totalguide.requests.UniqueIDRequest;
import com.brivoto.totalguide.requests.UnregisterDeviceRequest;
import com.brivoto.totalguide.requests.UpdateDeviceName;
import com.brivoto.totalguide.requests.UpdateFavoritesRequest;
import com.brivoto.totalguide.requests.UpdateServiceProvider;
import com.brivoto.totalguide.requests.UserLogInRequest;
import com.brivoto.totalguide.requests.WhatsOnRequest;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.HttpUtils;
import com.brivoto.totalguide.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;

public class RequestService
{
    
    private static final String logTag = "REQUESTSERVICE";
    /**
     * Data and image serials come from separate ranges, 10000 to 50000 and 60000 to 90000, so a
     * number handed out by one path does not collide with a running task on the other.
     */
    private static NumberGenerator dCounter = new NumberGenerator(10000, 50000);
    private static NumberGenerator iCounter = new NumberGenerator(60000, 90000);
    /**
     * Maps each running data task by its serial so cancelDataRequestById can find it; entries are
     * removed on completion or cancellation, and the concurrent map lets worker, UI and cancelling
     * threads touch it together.
     */
    private static ConcurrentHashMap<Integer, FetchDataTask> dataRequests = new ConcurrentHashMap<Integer, FetchDataTask>();
    /**
     * Same bookkeeping as dataRequests, for tasks started by getImageData and cancelled by
     * cancelImageRequestById.
     */
    private static ConcurrentHashMap<Integer, FetchImageDataTask> imageRequests = new ConcurrentHashMap<Integer, FetchImageDataTask>();
    /**
     * Bare host name with no protocol or path; getHost adds the protocol and getRoot adds the
     * path.
     */
    private static String baseUrl = Constants.applicationConfig.getDefaultBaseUrl();
    /**
     * Edge-cached host chosen by setHost for the current baseUrl; while it is null, cached
     * requests fall back to baseUrl.
     */
    private static String cachedBaseUrl = null;
    private static String advertiseBaseUrl = Constants.applicationConfig.getDefaultBaseAdvertiseUrl();
    /**
     * Set by setHost when the host is one of the internal environments and SSL is disabled for
     * them, which makes getHost use plain http.
     */
    private static boolean isInternalEnvironment = false;
    
    public static String getBaseUrl(boolean edgeCached, boolean useSsl) {
        String baseUrl = getBaseUrlWithoutLocale(edgeCached, useSsl)
            + "/" 
            + getLocale();
        
        return baseUrl;        
    }
    
    public static String getBaseUrlWithoutLocale(boolean edgeCached, boolean useSsl) {
        String baseUrl = 
                getHost(edgeCached, useSsl)
                + getRoot();
        return baseUrl;
    }
    
    public static String getLocale() {
        // get the current locale string
        // default to US english
        String localeStr = UserProfileService.getCurrentLocaleString();
        if(localeStr == null) {
            localeStr = "en-US";  // todo: better defaulting
        }
        return localeStr;
    }
    
    public static String getRoot() {
        return "/Puma";
    }
    
    /**
     * Only a non-edge-cached request that asks for SSL outside an internal environment gets https;
     * edge-cached requests always use http. With edgeCached true the host is cachedBaseUrl when
     * setHost has filled it, otherwise baseUrl.
     */
    public static String getHost(boolean edgeCached, boolean useSsl) {
        String protocol = "http://";
        if(!edgeCached && useSsl && !isInternalEnvironment) {
            protocol = "https://";
        }
        return edgeCached ?
                cachedBaseUrl == null ? protocol + baseUrl : protocol + cachedBaseUrl : 
                protocol + baseUrl;
    }
    
    public static String getHostName() {
        return baseUrl;
    }
    
    /**
     * Switches the active host and derives the edge-cached host from resource arrays in which the
     * cached host list lines up entry for entry with the base host list.
     */
    public static void setHost(String hostUrl) {
        baseUrl = hostUrl;
        // Reset before the scan so a host left over from an earlier internal environment does not
        // keep plain http.
        isInternalEnvironment = false;
        
        try {
            String[] environmentBaseUrls = MainApplication.getContext().getResources()
                    .getStringArray(R.array.application_settings_env_baseurls);
            
            String[] environmentCachedBaseUrls = MainApplication.getContext().getResources()
                    .getStringArray(R.array.application_settings_env_cached_baseurls);
            
            String[] environmentInternalBaseUrls = MainApplication.getContext().getResources()
                    .getStringArray(R.array.application_settings_env_internal_baseurls);
            
            if(Constants.disableSSLforInternalEnvironments) {
                for (String environmentInternalBaseUrl : environmentInternalBaseUrls) {
                    if(baseUrl.equals(environmentInternalBaseUrl)) {
                        isInternalEnvironment = true;
                        break;
                    }
                }
            }
            
            // Finds the position of the new host in the base host list; that position picks the
            // cached host from the parallel array. If nothing matches, the index ends one past the
            // last entry, the lookup throws, and the catch below falls back to the host itself.
            int index = 0;
            for (String environmentBaseUrl : environmentBaseUrls) {
                if(baseUrl.compareTo(environmentBaseUrl) == 0)
                    break;
                
                index++;
            }
            
            // get the cached baseurl from the array
            cachedBaseUrl = environmentCachedBaseUrls[index];
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a host not in the list or missing resources, makes cached
            // requests use the same host as uncached ones.
            cachedBaseUrl = baseUrl;  // just use the current value
        }
    }
    
    /**
     * Like every method that builds a request, this returns the serial from getData, which the
     * caller can pass to cancelDataRequestById; the response arrives later on the handler.
     */
    public static int checkForUniqueId(ResponseHandler handler, int idType, String idValue, Object userData)
    {
        BaseRequest request = new UniqueIDRequest(handler, idType, idValue);
        // userData rides along on the request so the handler can tell which call a response
        // belongs to.
        request.setUserData(userData);
        return getData(request);
    }
    
    public static int tuneToChannel(ResponseHandler handler, String deviceProfileId, String channelNo, int sourceId, String programId, String seriesId, Object userData)
    {
        BaseRequest request = new TuningRequest(handler, deviceProfileId, channelNo, sourceId, programId, seriesId);
        request.setUserData(userData);
        return getData(request);
    }
    
    public static int addRecording(ResponseHandler handler, JsonNode recordingOpts)
    {
        BaseRequest request = new AddRecording(handler, recordingOpts);
        return getData(request);
    }

	public static int modifyRecording(ResponseHandler handler, JsonNode recordingOpts, String recId)
	{
		BaseRequest request = new ModifyRecording(handler, recordingOpts, recId);
		return getData(request);
	}

    public static int getRecordings(ResponseHandler handler, RecordingService.RecordingType recordingType)
    {
        // RecordingService turns the enum into the request string, and the enum itself is stored
        // as userData so the handler knows which kind of recording list came back.
        BaseRequest request = new GetRecordings(handler, RecordingService.getRequestStringForRecordingType(recordingType));
        request.setUserData(recordingType);
        return getData(request);
    }
    
    public static int deleteRecording(ResponseHandler handler, String recordingId, String recordingType)
    {
        BaseRequest request = new DeleteRecording(handler, recordingId, recordingType);
        return getData(request);
    }

    public static int getScheduleForChannel(ResponseHandler handler, Integer SourceId, Date date, int durationInMinutes)
    {
        BaseRequest request = new ChannelScheduleRequest(handler, SourceId, date, durationInMinutes);
        return getData(request);
    }
    
    public static String getAdvertiseHost() {
        return advertiseBaseUrl;
    }
    
    public static void setAdvertiseHost(String hostUrl) {
        advertiseBaseUrl = hostUrl;
    }
    
    public static int getProviderList(ResponseHandler handler)
    {
        BaseRequest request = new ProviderListRequest(handler);
        return getData(request);
    }
    
    public static int getAdvertiseData(ResponseHandler handler, int index)
    {
        BaseRequest request = new AdvertiseRequest(handler, index);
        return getData(request);
    }

    public static int getAutoSuggest(ResponseHandler handler, String query, GatewayDataType type)
    {
        BaseRequest request = new AutoSuggestRequest(handler, query, type);
        return getData(request);
    }
    
    public static int getSearchResults(ResponseHandler handler, String query, int page, int size, GatewayDataType type, String available, String hd, String genreId)
    {
        BaseRequest request = new SearchRequest(handler, query, page, size, type, available, hd, genreId);
        return getData(request);
    }

    public static int getWhatsOn(ResponseHandler handler, GatewayDataType type, int page, Date date, String hd, String genreId, int w, int h)
    {
        BaseRequest request = new WhatsOnRequest(handler, type, page, date, hd, genreId, w, h);
        return getData(request);
    }
    
    /**
     * Asks for count airings of a program starting at offset, for the given date, without
     * restricting to HD.
     */
    public static int getProgramAirings(ResponseHandler handler, String programId, int offset, int count, Date date, Object userData)
    {
        BaseRequest request = new FutureProgramAiringsRequest(handler, programId, offset, count, date, false);
        request.setUserData(userData);
        return getData(request);
    }
    /**
     * Fetches just the first airing (offset 0, count 1) of a program; a null id returns -1 and
     * starts no task.
     */
    public static int getProgramAiring(ResponseHandler handler, String id, Object userData, boolean hdOnly)
    {
        if(id == null) {
            return -1;
        }
        BaseRequest request = new FutureProgramAiringsRequest(handler, id, 0, 1, null, hdOnly);
        // Not cached, so each call asks the server for the current next airing instead of an older
        // saved answer.
        request.setCacheable(false);
        request.setUserData(userData);
        return getData(request);
    }
    
    
    
    public static int getCelebAirings(ResponseHandler handler, String celebId, int offset, int count, Date date, Object userData)
    {
        BaseRequest request = new CelebScheduleRequest(handler, celebId, offset, count, date);
        request.setUserData(userData);
        return getData(request);
    }
    
    /**
     * Same pattern as getProgramAiring for a celebrity: one result, never cached, -1 for a null
     * id.
     */
    public static int getCelebAiring(ResponseHandler handler, String id, Object userData)
    {
        if(id == null){
            return -1;
        }
        BaseRequest request = new CelebScheduleRequest(handler, id, 0, 1, null);
        request.setCacheable(false);
        request.setUserData(userData);
        return getData(request);
    }
    
    public static int getCelebCredits(CelebCreditsResponseHandler handler, String celebId)
    {
        BaseRequest request = new CelebCreditsRequest(handler, celebId);
        return getData(request);
    }

    public static int changeEmailId(ChangeEmailIdHandler handler, String emailId)
    {
        BaseRequest request = new ChangeEmailIdRequest(handler, emailId);
        return getData(request);
    }
    
    public static int changePwd(ResponseHandler handler, String oldPwd, String newPwd)
    {
        BaseRequest request = new ChangePwdRequest(handler, oldPwd, newPwd);
        return getData(request);
    }
    
    public static int getGenreList(ResponseHandler handler, String type)
    {
        BaseRequest request = new GenreListRequest(handler, type);
        return getData(request);
    }
    
    public static int getForYou(ResponseHandler handler)
    {
        BaseRequest request = new ForYouRequest(handler);
        return getData(request);
    }
    
    public static int getForYouDetails(ResponseHandler handler, String url, int w, int h)
    {
        BaseRequest request = new ForYouDetailsRequest(handler, url, w, h);
        return getData(request);
    }
    
    public static int getHomePremierings(ResponseHandler handler) 
    {
        BaseRequest request = new HomePremieringsRequest(handler);
        return getData(request);
    }
    
    /**
     * With refetch true, FetchDataTask deletes the cached copy before looking it up, so the server
     * is asked and the fresh answer can be saved again.
     */
    public static int getServiceDetails(ResponseHandler handler, boolean refetch)
    {
        BaseRequest request = new ServiceDetailsRequest(handler);
        request.setRefetch(refetch);
        return getData(request);
    }
    
    public static int getSchedule(ResponseHandler handler, Date date)
    {
        BaseRequest request = new ScheduleRequest(handler, date);
        return getData(request);
    }
    
    public static int getUserLoggedIn(ResponseHandler handler, AuthenticatedUserInfo authUserInfo) {
        BaseRequest request = new UserLogInRequest(handler, authUserInfo);   
        return getData(request);
    }
    
    public static int createUserAcount(ResponseHandler handler, UserRegistrationInfo userInfo, MSOInfo msoInfo) {
        BaseRequest request = new CreateUserRequest(handler, userInfo, msoInfo);   
        return getData(request);
    }
    
    public static int updateServiceProvider(ResponseHandler handler, String securityToken, DeviceDetailModel device, ChannelLineup channelLineUp , String countryCode) {
        BaseRequest request = new UpdateServiceProvider(handler, securityToken, device, channelLineUp, countryCode);
        return getData(request);
    }
    
    public static int getServerUTCInfo(GetServerUTCInfoHandler utcInfoHandler) {
        BaseRequest request = new ServerUtcInfoRequest(utcInfoHandler);
        return getData(request);
    }
    
    public static int getResetPassword(ResetPasswordHandler resetPasswordHandler, String emailId) {
        BaseRequest request = new ResetPasswordRequest(resetPasswordHandler, emailId);
        return getData(request);
    }
    
    public static int getChannelLineup(ResponseHandler handler,String msoId,String postalCode,String countryCode,String lineupLocale) {
        BaseRequest request = new ChannelLineupRequest(handler,msoId,postalCode,countryCode,lineupLocale);
        return getData(request);
    }
    
    /**
     * Requests a program from a ready-made details URL; a null or empty URL returns -1 without
     * starting a task.
     */
    public static int getProgramFromDetailsUrl(ResponseHandler handler, String urlStr, Object userData) {
       int ret = -1;
        if((urlStr!=null) && (!urlStr.isEmpty())) { 
            
            BaseRequest request = new BaseRequest(handler, 0, R.integer.program_details);
            request.setUserData(userData);
            request.setUrlStr(urlStr);
            ret = getData(request);
        }

        return ret;
    }
    
    public static int getCelebrityFromDetailsUrl(ResponseHandler handler, String urlStr, Object userData) {
        int ret = -1;
         if((urlStr!=null) && (!urlStr.isEmpty())) { 
             
             BaseRequest request = new BaseRequest(handler, 0, R.integer.request_celebrity_details);
             request.setUserData(userData);
             request.setUrlStr(urlStr);
             ret = getData(request);
         }

         return ret;
     }
    
    /**
     * Same as the details lookups but adds image width and height parameters so the server sizes
     * cast and crew pictures.
     */
    public static int getCastFromCreditsUrl(ResponseHandler handler, String urlStr) {
        int ret = -1;
        if((urlStr!=null) && (!urlStr.isEmpty())) { 
            
            BaseRequest request = new BaseRequest(handler, 0, R.integer.cast_crew);
            request.setUrlStr(urlStr);
            request.addParameter("w", Constants.CAST_CREW_IMAGE_WIDTH);
            request.addParameter("h", Constants.CAST_CREW_IMAGE_HEIGHT);
            ret = getData(request);
        }
        
        return ret;
    }
    
    /**
     * Like getCastFromCreditsUrl, with the image size used for similar programs.
     */
    public static int getProgramsFromSimilarUrl(ResponseHandler handler, String urlStr) {
        int ret = -1;
        if((urlStr!=null) && (!urlStr.isEmpty())) { 
            
            BaseRequest request = new BaseRequest(handler, 0, R.integer.similar_programs);
            request.setUrlStr(urlStr);
            request.addParameter("w", Constants.SIMILAR_IMAGE_WIDTH);
            request.addParameter("h", Constants.SIMILAR_IMAGE_HEIGHT);
            ret = getData(request);
        }
        
        return ret;
    }
    
    public static int getDevices(ResponseHandler handler, String securityToken, Object userData)
    {
        BaseRequest request = new DevicesRequest(handler, securityToken);
        request.setUserData(userData);
        return getData(request);
    }
    
    public static int getFavorites(ResponseHandler handler,String securityToken)
    {
        BaseRequest request = new FavoritesRequest(handler,securityToken);
        return getData(request);
    }
    
    public static int getFavoriteProgram(ResponseHandler handler,Set<String> ids)
    {
        BaseRequest request = new FavoriteProgramRequest(handler,ids);
        return getData(request);
    }
    
    public static int getFavoriteCeleb(ResponseHandler handler,Set<String> ids)
    {
        BaseRequest request = new FavoriteCelebRequest(handler,ids);
        return getData(request);
    }
    
    /**
     * Adds or removes one favorite of the given type; updateFavChannels below does the same for
     * channels, keyed by channel identifier info instead of an id string.
     */
    public static int updateFavorites(ResponseHandler handler,String id, GatewayDataType type, boolean add)
    {
        BaseRequest request = new UpdateFavoritesRequest(handler,type,add, id);
        return getData(request);
    }    
    
    public static int updateFavChannels(ResponseHandler handler, ChannelUniqueIdentifierInfo info ,boolean add)
    {
        BaseRequest request = new UpdateFavoritesRequest(handler,GatewayDataType.GatewayDataType_CHANNEL,add, info);
        return getData(request);
    }

    public static int getDiskSpace(ResponseHandler handler, String deviceProfileId) {
        BaseRequest request = new DiskSpaceRequest(handler, deviceProfileId);
        return getData(request);
    }

    public static int updateDeviceName(ResponseHandler handler, String deviceProfileID, String newName) {
        BaseRequest request = new UpdateDeviceName(handler, deviceProfileID, newName);
        return getData(request);
    }
    
    public static int unregisterDevice(ResponseHandler rhandler, String deviceProfileId, String deviceId) {
        BaseRequest request = new UnregisterDeviceRequest(rhandler, deviceProfileId, deviceId);
        return getData(request);
    }
    
    public static int registerDevice(ResponseHandler rhandler, String deviceName, String devicePin, String postalCode, String serviceId) {
        BaseRequest request = new RegisterDeviceRequest(rhandler, deviceName, devicePin, postalCode, serviceId);
        return getData(request);
    }    
    
    public static int getMsoDetail(ResponseHandler rhandler, String msoId) {
        BaseRequest request = new MsoDetailRequest(rhandler, msoId);
        return getData(request);
    }

    /**
     * Uses the byte download path, so the handler gets the raw page bytes instead of parsed JSON;
     * not cached, and -1 for a null or empty URL.
     */
    public static int getHTMLFromUrl(ResponseHandler handler, String urlStr) {
        int ret = -1;
        if(urlStr != null && !urlStr.isEmpty()) {
            BaseRequest request = new BaseRequest(handler, 0, R.integer.request_html);
            request.setUrlStr(urlStr);
            request.setCacheable(false);
            ret = getImageData(request);
        }

        return ret;
    }
    
    /**
     * Goes through the byte path like getHTMLFromUrl with caching off, so each audit URL is
     * fetched again on every call.
     */
    public static int sendAdvertiseAudit(ResponseHandler handler, String urlStr) {
        int ret = -1;
        if(urlStr != null && !urlStr.isEmpty()) {
            BaseRequest request = new BaseRequest(handler, 0, R.integer.advertise);
            request.setUrlStr(urlStr);
            request.setCacheable(false);
            ret = getImageData(request);
        }

        return ret;
    }

    
    /**
     * Returns true only when a task with this serial is still registered and AsyncTask agrees to
     * cancel it; an unknown or finished serial returns false. The entry is dropped before
     * cancelling, and cancel(true) may interrupt the worker thread.
     */
    public static Boolean cancelDataRequestById(int key)
    {
        Boolean result = false;
        
        FetchDataTask request = dataRequests.get(key);
        if (request != null)
        {
            LogService.d(logTag, "On cancelled triggered for request." + String.valueOf(key));
            dataRequests.remove(key);
            result = request.cancel(true);
        }
        
        return result;
    }
    
    /**
     * Central entry for JSON requests: stamps the request with the next data serial, starts it on
     * AsyncTask's shared thread pool so requests run in parallel instead of one after another, and
     * records the task for cancellation.
     */
    public static int getData(BaseRequest requestObject)
    {
        int requestNo = dCounter.nextInt();
        requestObject.setSN(requestNo);

        FetchDataTask task = new FetchDataTask();
        task.executeOnExecutor(FetchDataTask.THREAD_POOL_EXECUTOR,
                new BaseRequest[] { requestObject });
        
        dataRequests.put(requestNo, task);
        return requestNo;
    }
    
    /**
     * Runs one JSON request: cache lookup or HTTP call, parsing through processDataResponse,
     * optional cache save, then a handler callback from the worker thread.
     */
    private static class FetchDataTask extends AsyncTask<BaseRequest, Void, BaseResponse>
    {
        /**
         * Runs on the UI thread after doInBackground returns; every return path there yields a
         * response built with the request, so the serial is always available to clear the map
         * entry.
         */
        protected void onPostExecute(BaseResponse result)
        {
            LogService.d(logTag, "Complete triggered for request." + String.valueOf(result.getRequest().getSN()));
            dataRequests.remove(result.getRequest().getSN());
        }
        
        /**
         * A cancelled task neither notifies its handler nor reaches onPostExecute;
         * cancelDataRequestById has already removed its map entry.
         */
        protected void onCancelled(BaseResponse result)
        {
        }
        
        /**
         * Handlers are called here, on the pool thread, so they must hand UI work to the main
         * thread themselves. Cancellation is checked before each slow step, and a cancelled task
         * returns without calling the handler.
         */
        protected BaseResponse doInBackground(BaseRequest... requests)
        {           
            LogService.d(logTag, "Process request " + String.valueOf(requests[0].getSN()));
            
            boolean isReqCached = false;
            String requestKey = null;
            String responseString = null;
            // The cache key is the MD5 of the request bytes; requests that are not cacheable keep
            // a null key.
            if(requests[0].getCacheable()) {
                requestKey = Utils.md5(requests[0].getBytes());
            }
            
            // Created up front so every early return still carries the request, which
            // onPostExecute needs for its serial.
            BaseResponse finalResult = new BaseResponse(null, null, null, requests[0]);
            
            if(!isCancelled()) {
                // Refetch drops the stored copy first, so the cache check below misses and the
                // network is used.
                if(requests[0].isRefetch()) {
                    DiskCacheService.removeData(requestKey);
                }
                // A cache hit skips the network entirely; isReqCached then stops the same answer
                // being written back to the cache.
                if(DiskCacheService.checkData(requestKey)) {
                    if (isCancelled())
                        return finalResult;

                    responseString = DiskCacheService.getData(requestKey);
                    LogService.d(logTag, "Reply from cache:" + '\n' + responseString);
                    isReqCached = true;
                }
                else {
                    if(isCancelled()) {
                        return finalResult;
                    }
                    HttpResponse response= null;
                     if(requests != null)
                    {
                        try {
                            // request types: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
                            if (requests[0].getType() == 0) {
                                    response= HttpUtils.get(requests[0].getUrlStr(), requests[0].getParameters(),requests[0].getHeaders());
                                } else if (requests[0].getType() == 1) {
                                    response= HttpUtils.post(requests[0].getUrlStr(), requests[0].getParameters(), requests[0].getParamsType(),requests[0].getHeaders());
                                } else if(requests[0].getType() == 3){
                                    response= HttpUtils.delete(requests[0].getUrlStr(),requests[0].getHeaders());
                                } else if(requests[0].getType() == 2){
                                    response= HttpUtils.put(requests[0].getUrlStr(), requests[0].getParameters(), requests[0].getParamsType(),requests[0].getHeaders());
                                }
                            
                            // Reads the body for whichever method ran; the headers are kept on the
                            // response so handlers can inspect them.
                            responseString = HttpUtils.getResponseBody(response, requests[0].getUrlStr(), requests[0]);
                            finalResult.setHeaders(HttpUtils.getHeaders(response));
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.request_timed_out));
                        } catch (ConnectionPoolTimeoutException e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.request_timed_out));
                        } catch (ConnectTimeoutException e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.request_timed_out));
                        } catch (IOException e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                        } catch (Exception e) {
                            e.printStackTrace();
                            finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.genericexception));
                        }
                        // A null body means the call failed or returned nothing; the error goes to
                        // the handler only if the task was not cancelled meanwhile.
                        if ((responseString == null) && (!isCancelled())) {
                            requests[0].getHandler().onError(finalResult);
                            return finalResult;
                        }
                    }
                }
                if(!isCancelled()) {
                    // Date(0) is the marker processDataResponse leaves when the server sends a
                    // null expiry, meaning the data must not be cached.
                    Date endOfWorldDate = new Date(0);
                    // Default expiry is now plus the request's lifetime in hours; 2 hours adds 2 ×
                    // 60 × 60 × 1000 = 7,200,000 ms. processDataResponse may overwrite this date
                    // in place with the server's own expiry.
                    Date algosecDate = new Date(DateTimeUtility.utcNowWithoutOffset().getTime() + ((requests[0].getCacheExpiryInHours() * 60 * 60 * 1000)));
                    boolean success = processDataResponse(responseString,
                            finalResult,
                            algosecDate);
                    if (success) {
                        // Saves only fresh network answers with status 200 from cacheable
                        // requests, and only when the expiry was not reset to the Date(0) marker.
                        if(finalResult.getStatus() == 200 && requests[0].getCacheable() && !isReqCached) {
                            if(algosecDate.compareTo(endOfWorldDate) != 0) {
                                DiskCacheService.saveData(requestKey, responseString, algosecDate);
                            }
                        }
                        requests[0].getHandler().onComplete(finalResult);
                    }
                    else {
                        requests[0].getHandler().onError(finalResult);                        
                    }
                }
            }

            return finalResult;
        }
    };
    
    /**
     * Parses a gateway reply of the form {Status: {Code, Message}, Data: {...}} into response and
     * returns true if the JSON could be read. expiryDateReference is changed in place: set to a
     * DataExpireDate from the data, or to 0 when that field is JSON null.
     */
    public static boolean processDataResponse(String result, BaseResponse response, Date expiryDateReference)
    {
        boolean status = false;
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            // A null or non-JSON body throws here and ends in the outer catch, which returns false
            // with a server error message.
            JsonNode root = mapper.readTree(result.getBytes());   
            JsonNode dataNode;
            Integer statusCode;
            String message = null;
            Integer finalCode;
            try
            {
            // findPath searches the whole tree, so Status and Code are matched at any depth. If
            // reading the code throws, for example because there is no Status block, the inner
            // catch treats the whole reply as data with status 200.
            statusCode = mapper.readValue(root.findPath("Status").findPath("Code").toString(), Integer.class);
            // The raw code from the body is mapped into GatewayStatusCode's code set; that mapped
            // value is what handlers and the 200 cache check see.
            finalCode = GatewayStatusCode.ConvertToGatewayCode(statusCode);
            JsonNode messageNode = root.findPath("Status").findPath("Message");
            if(messageNode != null) {
                message = messageNode.asText();
            }
            
            dataNode = root.findPath("Data");
            // A Data field that is JSON null counts as a failed reply: the status is kept, a
            // server error message is set, and false is returned so the caller reports onError.
            if(dataNode.isNull()) {
                response.setStatus(finalCode);
                response.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                return status;
            }
            try {
                // Expiry problems such as an unparsable date are logged and ignored, so the reply
                // is still delivered with the default expiry.
                JsonNode expiryNode = dataNode.findPath("DataExpireDate");
                if(!expiryNode.isMissingNode()) {
                    // An explicit null expiry sets the time to 0, the marker that stops
                    // FetchDataTask from caching this reply.
                    if(expiryNode.isNull()) {                        
                        expiryDateReference.setTime(0);
                    }
                    else {
                        Date gwDate = DateTimeUtility.convertStringToDate(expiryNode.textValue());
                        expiryDateReference.setTime(gwDate.getTime());
                    }
                }
                else {
                    // No date returned, keep the default expiry
                    LogService.d(logTag, "No expiry date for data.");
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            response.setStatus(finalCode);
            }
            catch(Exception e) {
                // Reached when the status block cannot be read: the reply is accepted as plain
                // JSON with status 200 and the whole tree as data.
                finalCode = 200;       
                response.setStatus(finalCode);
                dataNode = root;
            }
            // For mapped codes 500 and 404 the server's own message is replaced with the generic
            // server error text; other codes pass the server message through, which may be null.
            if ((finalCode == 500) || (finalCode == 404)) {
                response.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));

            }
            else {
                response.setMessage(message);
            }
            
            // Parsing success returns true even for error status codes; the handler must check
            // getStatus itself.
            response.setData(dataNode);
            status = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            response.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
        }
        return status;
    }
    
    /**
     * Downloads a zip through the byte path, uncached, sending the value stored in the private
     * preferences under this URL as If-Modified-Since so the server can answer without a body when
     * the file is unchanged.
     */
    public static int getZippedFileFromUrl(ResponseHandler handler, String urlStr) {
        int ret = -1;
        if(urlStr != null && !urlStr.isEmpty()) {
            BaseRequest request = new BaseRequest(handler, 0, R.integer.request_zip_file);
            request.setUrlStr(urlStr);
            request.setCacheable(false);
            String ifModifiedSinceDate = MainApplication.getContext()
                    .getSharedPreferences("TotalGuidePreferences", Context.MODE_PRIVATE)
                    .getString(urlStr, null);
            request.setHeader("If-Modified-Since", ifModifiedSinceDate);
            ret = getImageData(request);
        }

        return ret;
    }

    /**
     * Byte counterpart of getData: serial from the 60000–90000 range, task on the shared thread
     * pool, tracked in imageRequests.
     */
    public static int getImageData(BaseRequest requestObject)
    {
        int requestNo = iCounter.nextInt();
        requestObject.setSN(requestNo);
        
        FetchImageDataTask task = new FetchImageDataTask();
        task.executeOnExecutor(FetchImageDataTask.THREAD_POOL_EXECUTOR,
                new BaseRequest[] { requestObject });
        
        imageRequests.put(requestNo, task);
        return requestNo;
    }
    
    /**
     * Same contract as cancelDataRequestById, for byte tasks: true only for a registered task that
     * AsyncTask agrees to cancel.
     */
    public static Boolean cancelImageRequestById(int key)
    {
        Boolean result = false;
        
        FetchImageDataTask request = imageRequests.get(key);
        if (request != null)
        {
            LogService.d(logTag, "On cancelled triggered for request." + String.valueOf(key));
            imageRequests.remove(key);
            result = request.cancel(true);
        }
        
        return result;
    }
    
    /**
     * Runs one raw byte download over HttpURLConnection with a disk cache of binary data, calling
     * the handler from the worker thread.
     */
    private static class FetchImageDataTask extends AsyncTask<BaseRequest, Void, BaseResponse>
    {
        protected void onPostExecute(BaseResponse result)
        {
            LogService.d(logTag, "Complete triggered for request." + String.valueOf(result.getRequest().getSN()));
            imageRequests.remove(result.getRequest().getSN());
        }
        
        protected void onCancelled(BaseResponse result)
        {
        }
        
        /**
         * The cache is checked for every request here, while saving happens only for cacheable
         * ones, so a stored copy is what decides a cache hit.
         */
        protected BaseResponse doInBackground(BaseRequest... requests)
        {
            String requestKey = Utils.md5(requests[0].getBytes());
            byte[] result = null;
            HashMap<String, String> recdHeaderMap = new HashMap<>();
            // Kept as the return value for early exits, so onPostExecute always has the request
            // and serial.
            BaseResponse finalResult = new BaseResponse(result, requests[0]);
            
            if(isCancelled()) {
                return finalResult;
            }
            
            if(DiskCacheService.checkData(requestKey)) {
                if (isCancelled())
                    return finalResult;

                LogService.d(logTag, "Byte data served from cache.");
                result = DiskCacheService.getBinaryData(requestKey);
            }
            else {
                if(isCancelled()) {
                    return finalResult;
                }
                try {
                    // only GET (type 0) requests are fetched
                    if(requests != null && requests[0].getType() == 0)
                    {
                        URL conn = new URL(requests[0].getUrlStr());
                        HttpURLConnection urlConnection = (HttpURLConnection) conn.openConnection();
                        // The connection's own cache is turned off; caching is left to
                        // DiskCacheService alone.
                        urlConnection.setUseCaches(false);
                        
                        // Headers set on the request, such as If-Modified-Since from
                        // getZippedFileFromUrl, are copied onto the connection one by one.
                        Map<String,String> sentHeaders = requests[0].getHeaders();
                        if(sentHeaders != null) {
                            for (String key: sentHeaders.keySet()) {
                                urlConnection.setRequestProperty(key, sentHeaders.get(key));
                            }
                        }
                        
                        try 
                        {
                             // Reads the whole body into memory, then converts the received header
                             // lists into a flat map for the response.
                             InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                             result = IOUtils.toByteArray(in);
                             Map<String, List<String>> receivedHeaders = urlConnection.getHeaderFields();
                             recdHeaderMap = HttpUtils.setHeaders(receivedHeaders);
                        } 
                        finally 
                        {
                            // Disconnecting in finally releases the connection whether reading
                            // succeeded or threw.
                            urlConnection.disconnect();
                        }
                    }             
                } 
                catch (Exception e) {
                    e.printStackTrace();
                    // Any failure ends the task with a server error; the handler hears of it only
                    // if the task was not cancelled.
                    if(!isCancelled()) {
                        finalResult.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
                        requests[0].getHandler().onError(finalResult);
                    }
                    return finalResult;
                }
                // Only fresh network bytes from cacheable requests are stored; a cache hit does
                // not reach this branch.
                if(requests[0].getCacheable()) {
                    DiskCacheService.saveBinaryData(requestKey, result);
                }
                LogService.d(logTag, "Byte data fetched from server.");
            }
            if(isCancelled()) {
                return finalResult;
            }
            
            // Built again so the response holds the bytes that were read, from cache or network,
            // together with the received headers (empty on a cache hit).
            finalResult = new BaseResponse(result, requests[0]);
            finalResult.setHeaders(recdHeaderMap);
            requests[0].getHandler().onComplete(finalResult);
            return finalResult;
        }
    };
    
    /**
     * Cancels every tracked data task first, then every byte task. The ConcurrentHashMap iterators
     * keep working while the cancel methods remove entries during the loops.
     */
    public static void cancelAllRequests() {
        // Start with data requests
        Iterator<Integer> it = dataRequests.keySet().iterator();
        while (it.hasNext())
        {
            Integer key = it.next();
            cancelDataRequestById(key);
        }
        
        it = imageRequests.keySet().iterator();
        while (it.hasNext())
        {
            Integer key = it.next();
            cancelImageRequestById(key);
        }
    }
    
    /**
     * Hands out increasing serials from min to max for one request path; the first call returns
     * min.
     */
    private static class NumberGenerator {
        private int min;
        private int max;
        private int number;
        
        public NumberGenerator(int fromInt, int toInt) {
            min = fromInt;
            max = toInt;
            // Starts one below min so the first increment gives min itself, e.g. 10000 for the
            // data counter.
            number = min - 1;
        }
        
        public int nextInt() {
            number++;
            if(number > max) {
                number = min - 1;
            }
            return number;
        }
        
    }

}

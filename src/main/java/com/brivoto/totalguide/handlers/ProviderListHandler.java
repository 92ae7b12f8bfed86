/*
 * Parses the MSO list from a provider list response and posts it to a weakly held list listener on
 * the UI thread. When the application config is multi-tenant, entries that are not multi-tenant
 * are removed first. A non-200 status, a call to onError, or a JSON parse or mapping failure each
 * post the response itself to the listener instead.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/************************************************************************************
 * <p/>
 * This class handles the MVPD list response.
 * It parses the MSO list, keeps only multi-tenant MSOs when the application is multi-tenant,
 * and passes the list to the list data handler.
 *
 ************************************************************************************/
public class ProviderListHandler implements ResponseHandler {

    private WeakReference<ListDataHandler<MSOInfo>> context;
    /**
     * Replaced by each successful parse; it is the same list instance that is posted to the
     * listener.
     */
    public CopyOnWriteArrayList<MSOInfo> msoList;

    public ProviderListHandler(ListDataHandler<MSOInfo> handler) {
        context = new WeakReference<>(handler);
    }

    @Override
    public void onComplete(BaseResponse result) {

        ObjectMapper mapper = new ObjectMapper();
        JsonNode dataNode = result.getData();

        if (result.getStatus() == 200) {
            try {

                msoList = mapper.readValue(dataNode.findPath("MsoLists").toString(),
                        new TypeReference<CopyOnWriteArrayList<MSOInfo>>() {});

                if (Constants.applicationConfig.isMultiTenant()) {

                    // Removing inside the for-each is allowed because the iterator of a
                    // CopyOnWriteArrayList walks a snapshot. For example, three MSOs with one that
                    // is not multi-tenant leave two.
                    for(MSOInfo mso : msoList){
                        if(!mso.isMultiTenant()){
                            msoList.remove(mso);
                        }
                    }

                }

                Utils.postToUIThread(new ListDataRunnable<>(context, msoList));
                return;

            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after one of the caught parse exceptions, since the success path
            // returns early.
            Utils.postToUIThread(new ListDataRunnable<>(context, result));
        } else {
            Utils.postToUIThread(new ListDataRunnable<>(context, result));
        }
    }

    @Override
    public void onError(BaseResponse result) {
        Utils.postToUIThread(new ListDataRunnable<>(context, result));
    }
}

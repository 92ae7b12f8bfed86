/*
 * Parses one page of program listings for the receiver. On status 200 it reads the page number
 * from the WhatsOnRequest and takes the ProgramInfos array under ContentInfoLists. That array is
 * deserialized with Jackson into a CopyOnWriteArrayList of Program, and airing info is computed
 * for each item. The list and page are then posted on the UI thread. Empty results, a non-200
 * status and any exception in parsing all end in postError. The public page and programList fields
 * are overwritten by every successful parse.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.requests.WhatsOnRequest;
import com.brivoto.totalguide.runnables.PageDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WhatsOnHandler implements ResponseHandler {
	/**
	 * Page number of the most recent response handled.
	 */
	public int page;
	public CopyOnWriteArrayList<Program> programList;
	public HashMap<String, Integer> programMap = new HashMap<String, Integer>();
	public HashMap<String, Integer> programImageMap = new HashMap<String, Integer>();
	public HashMap<String, Integer> programChannelLogoMap = new HashMap<String, Integer>();
	private WeakReference<PageDataHandler<Program>> context;

	public WhatsOnHandler(PageDataHandler<Program> c) {
		this.context = new WeakReference<PageDataHandler<Program>>(c);
	}

	public void onComplete(BaseResponse result) {
		ObjectMapper mapper = new ObjectMapper();
		if (result.getStatus() == 200) {
			try {
				JsonNode rootNode = result.getData();
				page = ((WhatsOnRequest)result.getRequest()).getPageNumber();
				// The array is serialized back to text so it can be compared with "[]" below.
				String receivedData = rootNode.findPath("ContentInfoLists").findPath("ProgramInfos").toString();
				// An empty array on page 0 gets the no-data message; on later pages the error is
				// posted with whatever message the response already has.
				if(receivedData.contentEquals("[]")){
					if(page == 0){
						result.setMessage(MainApplication.getContext().getString(
								R.string.NO_DATA_AVAILABLE_MESSAGE));
					}
					postError(result);
					return;
				}
				else if (Utils.isEmpty(receivedData)) {
					result.setMessage(MainApplication.getContext().getString(
							R.string.NO_DATA_AVAILABLE_MESSAGE));
					postError(result);
					return;
				} else {

					programList = mapper.readValue(
							rootNode.findPath("ContentInfoLists").findPath("ProgramInfos").toString(),
							new TypeReference<CopyOnWriteArrayList<Program>>() {
							});
					// Fewer than 13 programs posts a NODATA error but does not return, so the
					// receiver then also gets the list; for example, 5 programs gives an error
					// runnable followed by a data runnable.
					if(this.programList.size()<13){
						result.setMessage("NODATA");
						postError(result);
					}
					for (Program program : programList) {
						program.calculateAiringInfo();
					}
					Utils.postToUIThread(new PageDataRunnable<Program>(context,
							0, programList,page));
					return;
				}
			} catch (Exception e) {
				// The exception is only printed; control falls through to postError below.
				e.printStackTrace();
			}
		}
		postError(result);

	}

	@Override
	public void onError(BaseResponse result) {
		// Only requests of type req_whatson are forwarded; any other type produces no callback.
		int state = result.getRequest().getRequestType();

		switch (state) {
		case R.integer.req_whatson:
			postError(result);
			break;
		}
	}

	private void postError(BaseResponse result) {
		Utils.postToUIThread(new PageDataRunnable<Program>(context, result));
	}
}

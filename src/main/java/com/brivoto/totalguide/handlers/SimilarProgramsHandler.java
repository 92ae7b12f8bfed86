/*
 * Parses the Programs list from a similar-programs response and posts it to a weakly held
 * ListDataHandler on the UI thread. A non-200 status or a Jackson parse, mapping or IO failure
 * posts the response as an error instead.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.SimilarProgramsAdapter;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimilarProgramsHandler implements ResponseHandler {

	/**
	 * Public; replaced by each successful parse.
	 */
	public CopyOnWriteArrayList<Program> programList;
	private WeakReference<ListDataHandler<Program>> context;

	/**
	 * Takes the adapter itself, which serves as the ListDataHandler receiving the list.
	 */
	public SimilarProgramsHandler(SimilarProgramsAdapter c) {
		this.context = new WeakReference<ListDataHandler<Program>>(c);
	}

	@Override
	public void onComplete(BaseResponse result) {
		int state = result.getRequest().getRequestType();
		ObjectMapper mapper = new ObjectMapper();
		switch (state) {
		// Other request types get no callback.
		case R.integer.similar_programs:
			if (result.getStatus() == 200) {
				JsonNode data = result.getData();

				try {
					// A missing Programs node serializes to an empty string that readValue
					// rejects.
					programList = mapper.readValue(data.findPath("Programs").toString(),
							new TypeReference<CopyOnWriteArrayList<Program>>() {
							});
					Utils.postToUIThread(new ListDataRunnable<>(context, programList));
					// Returning here skips the error post below, which every failed path falls
					// through to.
					return;
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			postError(result);
			break;
		}
	}

	@Override
	public void onError(BaseResponse result) {
		postError(result);
	}

	private void postError(BaseResponse result) {
		Utils.postToUIThread(new ListDataRunnable<Program>(context, result));
	}

}

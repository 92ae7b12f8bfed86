/*
 * Reads a celebrity's credits from a response and posts them to a list handler on the UI thread;
 * the handler is held through a weak reference. Only req_celeb_credits requests are handled. An
 * empty Names array under Data becomes an error carrying the no-data message. A non-200 status or
 * a parse failure is posted as an error with the response's own message.
 */
package com.brivoto.totalguide.handlers;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.CelebrityCredits;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a  CelebCreditsResponseHandler class
 */
public class CelebCreditsResponseHandler implements ResponseHandler {

	public CopyOnWriteArrayList<CelebrityCredits> creditsList;
	private WeakReference<ListDataHandler<CelebrityCredits>> context;

	@SuppressLint("UseSparseArrays")
	public CelebCreditsResponseHandler(ListDataHandler<CelebrityCredits> c) {
		context = new WeakReference<ListDataHandler<CelebrityCredits>>(c);
	}

	@Override
	public void onComplete(BaseResponse result) {
		int requestVal = result.getRequest().getRequestType();

		ObjectMapper mapper = new ObjectMapper();
		switch (requestVal) {
		case R.integer.req_celeb_credits:
			if (result.getStatus() == 200) {
				try {
					JsonNode rootNode = result.getData();

					// Only the exact text [] counts as empty here, and it is reported as a no-data
					// error rather than delivered as an empty list.
					if (rootNode.findPath("Data").findPath("Names").toString().contentEquals("[]")) {
						result.setMessage(MainApplication.getContext().getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
						postError(result);
						return;
					}

					// Any exception while reading the list skips the post and falls through to the
					// generic error post below.
					creditsList = mapper.readValue(rootNode.findPath("Names").toString(), new TypeReference<CopyOnWriteArrayList<CelebrityCredits>>() {
					});
					Utils.postToUIThread(new ListDataRunnable<CelebrityCredits>(context, creditsList));
					return;
				} catch (Exception e) {
					e.printStackTrace();					
				}
			}
			postError(result);
			break;
		default:
			break;
		}
	}

	@Override
	public void onError(BaseResponse result) {
		int requestVal = result.getRequest().getRequestType();
		switch (requestVal) {
		case R.integer.req_celeb_credits:
			postError(result);
			break;
		default:
			break;
		}
	}

	private void postError(BaseResponse result) {
		Utils.postToUIThread(new ListDataRunnable<CelebrityCredits>(this.context, result));
	}
}

/*
 * Loads advertisements for list positions, caches one Advertise per position, and tells a weakly
 * held AdvertiseDataHandler to redraw when data arrives. getAdvertises walks a range of positions
 * on a new thread. It first drops cached entries outside the range, then calls getAdvertise for
 * each position it visits. getAdvertise either signals at once for a cached position or starts at
 * most one request per position, tracked in requestsMap. Responses return through onComplete or
 * onError, which clear the pending marker, and clicks and image URLs read the same cache.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.AdvertiseActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.Advertise;
import com.brivoto.totalguide.models.AdvertiseUrl;
import com.brivoto.totalguide.requests.AdvertiseRequest;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdvertiseAdapter implements ResponseHandler {

	/**
	 * Weak so the adapter does not keep the handler alive; once it is collected,
	 * invalidateAdvertise does nothing.
	 */
	private WeakReference<AdvertiseDataHandler> mContext;
	private ConcurrentHashMap<Integer, Advertise> mAdvertiseCache = new ConcurrentHashMap<Integer, Advertise>();
	/**
	 * Maps a position to the id returned by RequestService while its request is pending.
	 */
	private ConcurrentHashMap<Integer, Integer> requestsMap = new ConcurrentHashMap<Integer, Integer>();
	private final static String logTag = "ADVERTISE";

	public AdvertiseAdapter(AdvertiseDataHandler context) {
		mContext = new WeakReference<AdvertiseDataHandler>(context);
	}

	public interface AdvertiseDataHandler {
		void invalidateAdvertise();
	}

	public void getAdvertises(final int start, final int end) {

		// A non-advertise start moves to Utils.getNextAdvertiseIndex(start), and the loop below
		// steps with the same method, so only positions it yields are fetched.
		int s = start;
		if (!Utils.isAdvertiseIndex(start)) {
			s = Utils.getNextAdvertiseIndex(start);
		}
		final int startIndex = s;
		final int endIndex = end;
		Thread thread = new Thread() {
			@Override
			public void run() {

				// Runs on the worker thread, so the handler's invalidateAdvertise may also be
				// called off the caller's thread.
				purgeAdvertises(startIndex, endIndex);
				for (int index = startIndex; index <= endIndex;) {

					LogService.d(logTag, "Getting advertise for index " + String.valueOf(index));
					getAdvertise(index);
					index = Utils.getNextAdvertiseIndex(index);
				}
			}
		};
		thread.start();
	}

	public void getAdvertise(int index) {

		try {

			// A cached position skips the request and only asks the handler to redraw.
			if (mAdvertiseCache.get(index) == null) {

				Integer rid = requestsMap.get(index);

				// Only one pending request per index
				if (rid == null) {
					LogService.d(logTag, "Fetching advertise data for " + String.valueOf(index));
					rid = RequestService.getAdvertiseData(this, index);
					requestsMap.put(index, rid);
				}

			} else {

				invalidateAdvertise();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void purgeAdvertises(int start, int end) {
		
		// Drop cached advertises outside the requested range
		for (Integer index : mAdvertiseCache.keySet()) {
			// The key set of a ConcurrentHashMap tolerates removals while it is being iterated.
			if (index < start || index > end)
				mAdvertiseCache.remove(index);
		}
	}

	@Override
	public void onComplete(BaseResponse result) {

		int state = result.getRequest().getRequestType();
		int index = ((AdvertiseRequest) result.getRequest()).getIndex();
		ObjectMapper mapper = new ObjectMapper();

		// R.integer.advertise is a resource id used here as the request type; any other type is
		// ignored and leaves its pending marker in place.
		if (state == R.integer.advertise) {

			// Cleared before parsing, so a failed parse or a non-200 status still lets the
			// position be requested again.
			requestsMap.remove(index);

			try {

				if (result.getStatus() == 200) {

					JsonNode data = result.getData();
					JsonNode sd = data.findPath("advertisements");
					List<Advertise> lAdvertiseList = mapper.readValue(sd.toString(), new TypeReference<CopyOnWriteArrayList<Advertise>>() {
					});
					// Only the first advertisement is kept; an empty list throws in get(0), which
					// the catch below swallows, so nothing is cached.
					mAdvertiseCache.put(index, lAdvertiseList.get(0));
					invalidateAdvertise();

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(BaseResponse result) {

		// Clear the pending marker so a later getAdvertise can request the index again.
		if (result.getRequest() instanceof AdvertiseRequest) {
			requestsMap.remove(((AdvertiseRequest) result.getRequest()).getIndex());
		}
	}

	public void onAdvertiseClicked(Context context, int index) {

		LogService.d("ADVERTISE", "Advertise clicked at position " + index);

		Advertise advertise = mAdvertiseCache.get(index);

		// Unknown positions are ignored. The audit request's result is discarded by
		// AdvertiseAuditHandler, and the click URL reaches AdvertiseActivity under the
		// "AdvertiseUrl" extra.
		if (advertise != null) {

			RequestService.sendAdvertiseAudit(new AdvertiseAuditHandler(), advertise.getClickAuditUrl());

			Intent intent = new Intent(context, AdvertiseActivity.class);
			intent.putExtra("AdvertiseUrl", advertise.getClickUrl());
			context.startActivity(intent);

		}
	}

	public void invalidateAdvertise() {

		AdvertiseDataHandler handler = mContext.get();
		if (handler != null) {
			handler.invalidateAdvertise();
		}
	}

	public String getAdvertiseImageUrl(int index) {

		String url = null;
		try {
			// Any failure, such as an uncached position giving null from get or an empty image
			// list, is swallowed and yields null.
			url = ((AdvertiseUrl) mAdvertiseCache.get(index).getImageUrls().get(0)).getUrl();
		} catch (Exception e) {

		}

		return url;

	}

	/**
	 * Static, so it holds no reference to the adapter.
	 */
	private static class AdvertiseAuditHandler implements ResponseHandler {

		@Override
		public void onComplete(BaseResponse result) {
		}

		@Override
		public void onError(BaseResponse result) {
		}
	}
}

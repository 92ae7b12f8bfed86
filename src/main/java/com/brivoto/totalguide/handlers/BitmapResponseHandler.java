package com.brivoto.totalguide.handlers;

import android.graphics.Bitmap;

/**
 * The Interface BitmapResponseHandler.
 * Need to implement BitmapResponseHandler interface to handle bitmap responses
 */
public interface BitmapResponseHandler {
	
	/**
	 * On Complete gets called when there is no errors
	 *
	 * @param bitmap image bitmap
	 * @param imageUrl imageUrl
	 */
	public void onComplete(Bitmap bitmap, String imageUrl);

	/**
	 * On error.
	 *
	 * @param result This will contain the result Response details.
	 */
	public void onError(BaseResponse result);

}

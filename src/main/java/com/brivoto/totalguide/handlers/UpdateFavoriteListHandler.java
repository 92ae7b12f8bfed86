/*
 * Reports the result of a favorite add or remove call to one of two services. Built with channel
 * info, it calls MyFavoriteChannelService; otherwise it calls MyFavoritesService with the id and
 * data type. toAdd is passed through on both paths, and a non-200 status takes the error path.
 */
package com.brivoto.totalguide.handlers;

import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.MyFavoriteChannelService;
import com.brivoto.totalguide.services.MyFavoritesService;

public class UpdateFavoriteListHandler implements ResponseHandler {

	private String id;
	private GatewayDataType type;
	private boolean toAdd;
	/**
	 * Set only by the channel constructor; its presence picks the channel service, and with it id
	 * and type stay null, so getType returns null.
	 */
	private ChannelUniqueIdentifierInfo info;

	public UpdateFavoriteListHandler(String id, GatewayDataType type,
			boolean toAdd) {
		this.id = id;
		this.type = type;
		this.toAdd = toAdd;

	}

	public UpdateFavoriteListHandler(ChannelUniqueIdentifierInfo info,
			boolean toAdd) {
		this.info = info;
		this.toAdd = toAdd;
	}

	public GatewayDataType getType() {
		return this.type;
	}

	@Override
	public void onComplete(BaseResponse result) {
		if (result.getStatus() == 200) {

			LogService.d("FAVORITE", "Favorite call succeeded.");
			if (this.info == null)
				MyFavoritesService.successCallback(this.id, this.type,
						this.toAdd);
			else
				MyFavoriteChannelService
						.successCallback(info, this.toAdd);
		} else {
			onError(result);

		}
	}

	@Override
	public void onError(BaseResponse result) {
		LogService.e("FAVORITE", "Favorite call failed.");
		if (this.info == null)
			MyFavoritesService.errorCallback(this.id, this.type, this.toAdd);
		else
			MyFavoriteChannelService
					.errorCallback(info, this.toAdd);
	}
}

/*
 * Builds a cacheable request for favorite celebrities: the URL carries the user's service and
 * provider ids plus the favorites image width and height, and the body is a JSON object listing
 * the celebrity ids.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;

import java.util.Set;

public class FavoriteCelebRequest extends BaseRequest {
    public FavoriteCelebRequest(
            ResponseHandler rhandler, Set<String> favoritesCelebrityIdSet) {
        super(rhandler, 1, R.integer.request_fav);
        this.setParamsType(1);

        this.setCacheable(true);
        this.setUrlStr(RequestService.getBaseUrl(false, true)
                    + "/Name/GetFavorites/" + UserProfileService.getServiceId() + "/" + UserProfileService.getProviderId()
                    + "?w=" + Constants.FAVORITES_IMAGE_WIDTH
                    + "&h=" + Constants.FAVORITES_IMAGE_HEIGHT);

        JsonNodeFactory jFactory = JsonNodeFactory.instance;
        ArrayNode celebArray = jFactory.arrayNode();
        // Each id from the set becomes one string element of the array, in the set's iteration
        // order; an empty set still sends the list field, just with no elements.
        for( String celebID : favoritesCelebrityIdSet ) {
            celebArray.add(celebID);
        }
        ObjectNode root = jFactory.objectNode();
        root.put("CelebrityIdentifierList", celebArray );

        this.setParameters(root);
    }
}

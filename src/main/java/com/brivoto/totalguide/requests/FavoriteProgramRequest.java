/*
 * Builds a cacheable request for favorite program tiles: the URL names the user's service and
 * provider ids and asks for images at the favorites width and height, and the body is a JSON
 * object whose ProgramIdentifierList holds the given title ids.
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

public class FavoriteProgramRequest extends BaseRequest {
    public FavoriteProgramRequest(
            ResponseHandler rhandler, Set<String> favoritesTitleIdSet) {
        super(rhandler, 1, R.integer.request_fav);
        this.setParamsType(1);

        this.setCacheable(true);
        this.setUrlStr(RequestService.getBaseUrl(false, true)
                + "/Program/GetFavoriteProgramsTiles/" + UserProfileService.getServiceId() + "/" + UserProfileService.getProviderId()
                + "?w=" + Constants.FAVORITES_IMAGE_WIDTH
                + "&h=" + Constants.FAVORITES_IMAGE_HEIGHT
        );

        JsonNodeFactory jFactory = JsonNodeFactory.instance;
        ArrayNode programArray = jFactory.arrayNode();
        // Title ids are copied in the set's iteration order; an empty set still sends the list
        // field, only with no elements.
        for( String progID : favoritesTitleIdSet ) {
            programArray.add(progID);
        }
        ObjectNode root = jFactory.objectNode();
        root.put("ProgramIdentifierList", programArray );

        this.setParameters(root);
    }
}

/*
 * Builds a cacheable request for the genre list of a given list type, putting the type into the
 * URL's query string and also keeping it in a field readable through getListType.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class GenreListRequest extends BaseRequest {

    private String listType;

    public GenreListRequest(ResponseHandler rhandler, String listType) {
        super(rhandler, 0, R.integer.get_genre_list);
        this.setCacheable(true);
        this.setListType(listType);

        String url = RequestService.getBaseUrl(true, true) + "/program/GetGenreList/?listType=" + listType;
        this.setUrlStr(url);
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

}

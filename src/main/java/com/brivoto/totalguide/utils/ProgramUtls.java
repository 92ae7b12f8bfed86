/*
 * Maps program type strings and program URLs to GatewayDataType values, falling back to NONE for
 * null or empty input.
 */
package com.brivoto.totalguide.utils;

import com.brivoto.totalguide.models.GatewayDataType;

public class ProgramUtls {

    public static GatewayDataType dataTypeFromProgramType(String type) {
        GatewayDataType dataType = GatewayDataType.GatewayDataType_NONE;

        // The matching is case-sensitive, so "movie" or any other unmatched type gives NONE.
        if(type != null) { // avoid null pointer exception

            if(type.equals("Movie")) {
                dataType = GatewayDataType.GatewayDataType_MOVIE;
            }
            else if(type.equals("Episode") || type.equals("Series") || type.equals("OneTimeOnly")) {
                dataType = GatewayDataType.GatewayDataType_TV;
            }
        } 

        return dataType;
    }

    public static GatewayDataType dataTypeFromUrl(String url) {
        GatewayDataType dataType;


        if(Utils.isEmpty(url)){
            dataType = GatewayDataType.GatewayDataType_NONE;
        }
        else {
            // Any non-empty URL is TV unless a marker matches. The lowercasing means "/Name/" also
            // matches, and the celebrity check comes first, so a URL with both markers gives
            // CELEBRITY.
            dataType = GatewayDataType.GatewayDataType_TV;
            String tempUrl = url.toLowerCase();

            if(tempUrl.contains("/name/")) { // must be celebrity 
                dataType = GatewayDataType.GatewayDataType_CELEBRITY;
            } 
            else if(tempUrl.contains("dt=movie")) {
                dataType = GatewayDataType.GatewayDataType_MOVIE;
            }
        }
        return dataType;
    }
}

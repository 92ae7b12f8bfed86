/*
 * Parses cast-and-crew responses into Cast objects and posts either the list or the failed
 * response to a list handler on the UI thread. Only responses whose request type is the cast_crew
 * resource id are handled; both callbacks ignore all other types. The handler is held weakly, and
 * the parsed list is also kept in the public castList field.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Cast;
import com.brivoto.totalguide.runnables.ListDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is a CastCrewHandler class for handling the cast crew
 */
public class CastCrewHandler implements ResponseHandler {
    
	 public CopyOnWriteArrayList<Cast> castList;
	 private WeakReference<ListDataHandler<Cast>> context;

	 public CastCrewHandler(ListDataHandler<Cast> c) {
	        context = new WeakReference<ListDataHandler<Cast>>(c);
	     
	 }
	 @Override
	 public void onComplete(BaseResponse result) {
	  
	     Integer requestVal = result.getRequest().getRequestType();
	       
	     ObjectMapper mapper = new ObjectMapper();
	     // A null request type throws NullPointerException here, because the Integer is unboxed
	     // for the switch.
	     switch (requestVal) {
	      case R.integer.cast_crew:

	    	  if (result.getStatus() == 200) {
	    		  JsonNode data = result.getData();
	    		  try {
	    			  castList = mapper.readValue(data.findPath("Names").toString(), new TypeReference<CopyOnWriteArrayList<Cast>>() { });	                        
	    			  Utils.postToUIThread(new ListDataRunnable<Cast>(context, castList));
	    			  // This break leaves the switch, so a successfully parsed list skips the
	    			  // error post below.
	    			  break;
	    		  } catch (Exception e) {
	    			  e.printStackTrace();	                            
	    		  }
	    	  }
	    	  // Reached for a non-200 status, or when the Names array cannot be read into Cast
	    	  // objects; the response is posted unchanged as the error.
	    	  postError(result);
	    	  break;
	      } 

	 }
	
	 @Override
	 public void onError(BaseResponse result) {
	     Integer requestVal = result.getRequest().getRequestType();
	     switch (requestVal) {
	      case R.integer.cast_crew:
	            postError(result);
	            break;
	      default:
	            break;
	     }
	 }
  
	 private void postError(BaseResponse result) {
	     Utils.postToUIThread(new ListDataRunnable<Cast>(context, result));
	 }
}

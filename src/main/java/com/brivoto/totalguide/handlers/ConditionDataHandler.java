package com.brivoto.totalguide.handlers;

/**
 * This ConditionDataHandler interface can used for handling the other  request of servers.
 * 
 */
public interface ConditionDataHandler {
    
    /**
     * On Complete gets called when the there is no errors
     * 
     * @param result This will have the Boolean value as a result Response details.
     * @param msg This will have the string message
     */
    void onComplete(Boolean result, String msg);

    
}

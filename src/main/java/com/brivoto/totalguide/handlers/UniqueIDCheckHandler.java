package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.runnables.EntityDataRunnable;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Asks the server whether a user name (type 1) or an e-mail address (type 0) is still free, and
 * posts the answer as a UniqueEntity to the UI thread. A check that fails for any reason is
 * posted as an entity with isSuccess() false, never through onError, so the sign-up can go on
 * and leave the final word to the create-account call.
 */
public class UniqueIDCheckHandler implements ResponseHandler {

    /**
     * Held weakly, so a pending request does not keep the receiver alive.
     */
    private WeakReference<EntityDataHandler<Object>> mContext;
    private int type;

    public UniqueIDCheckHandler(EntityDataHandler<Object> context, int type) {
        mContext = new WeakReference<EntityDataHandler<Object>>(context);
        this.type = type;
    }

    /**
     * Sends the check for the given value; the value also comes back as the user data.
     */
    public void execute(String value) {
        RequestService.checkForUniqueId(this, type, value, value);
    }

    @Override
    public void onComplete(BaseResponse result) {
        boolean success = false;
        boolean unique = false;
        // The reply is Data {"IsUnique": true|false}; a missing or null value counts as a failed
        // check.
        if (result.getStatus().intValue() == 200 && result.getData() != null) {
            JsonNode uniqueNode = result.getData().findPath("IsUnique");
            if (!uniqueNode.isMissingNode() && !uniqueNode.isNull()) {
                success = true;
                unique = uniqueNode.asBoolean();
            }
        }
        postEntity(new UniqueEntity(type, success, unique), result);
    }

    @Override
    public void onError(BaseResponse result) {
        postEntity(new UniqueEntity(type, false, false), result);
    }

    private void postEntity(UniqueEntity entity, BaseResponse result) {
        Utils.postToUIThread(new EntityDataRunnable<Object>(mContext, entity, result.getRequest().getUserData()));
    }

    /**
     * Result of one check: which kind of id was checked, whether the server answered, and whether
     * the id is free.
     */
    public static class UniqueEntity {
        private int type;
        private boolean success;
        private boolean unique;

        UniqueEntity(int type, boolean success, boolean unique) {
            this.type = type;
            this.success = success;
            this.unique = unique;
        }

        public int getType() {
            return type;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isUnique() {
            return unique;
        }
    }
}

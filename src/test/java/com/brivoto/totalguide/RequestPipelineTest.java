/*
 * Calls RequestService.getMsoDetail directly, gathers each reply through one handler, and counts
 * matching entries in the stub server's request log before and after to tell a cached reply from a
 * fetched one. The first test expects a repeated successful fetch to reach the server once; the
 * second expects a 404 to arrive with the app's error text and be fetched again each time.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * The request pipeline every job rests on: the disk cache of replies, and how a gateway error
 * reaches the handler.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RequestPipelineTest {

    /**
     * The waiting loop reads the list while the handler appends; copy-on-write lets both run
     * without a lock.
     */
    private final List<BaseResponse> replies = new CopyOnWriteArrayList<BaseResponse>();

    /**
     * Success and error both land in the same list, so fetchMsoDetail waits for whichever outcome
     * comes.
     */
    private final ResponseHandler handler = new ResponseHandler() {
        public void onComplete(BaseResponse result) {
            replies.add(result);
        }

        public void onError(BaseResponse result) {
            replies.add(result);
        }
    };

    private BaseResponse fetchMsoDetail(String msoId) {
        // The size before the call is the index this call's reply takes, provided no other reply
        // arrives in between.
        final int before = replies.size();
        RequestService.getMsoDetail(handler, msoId);
        AppDriver.waitFor("reply", new AppDriver.Condition() {
            public boolean holds() {
                return replies.size() > before;
            }
        });
        return replies.get(before);
    }

    @Test
    public void aCacheableReplyComesFromTheDiskCacheTheSecondTime() throws Exception {
        StubServer server = AppDriver.serverUp();
        String path = "GET /puma/v2.3/msos/101";
        // A baseline is taken because the log may already hold requests; frequency counts exact
        // string matches.
        int asked = Collections.frequency(server.requests(), path);

        BaseResponse first = fetchMsoDetail("101");
        BaseResponse second = fetchMsoDetail("101");

        // Two fetches and one more request, for example 0 before and 1 after, means the second was
        // answered from the cache.
        assertEquals(asked + 1, Collections.frequency(server.requests(), path));
        assertEquals(200, second.getStatus().intValue());
        // The DetailsInfo nodes of both replies must match.
        assertEquals(first.getData().findPath("DetailsInfo"), second.getData().findPath("DetailsInfo"));
    }

    @Test
    public void aGatewayErrorReachesTheHandlerWithItsCodeAndIsNotCached() throws Exception {
        StubServer server = AppDriver.serverUp();
        String path = "GET /puma/v2.3/msos/999";
        int asked = Collections.frequency(server.requests(), path);

        BaseResponse reply = fetchMsoDetail("999");
        fetchMsoDetail("999");

        assertEquals(404, reply.getStatus().intValue());
        // The message is the app's own server error string.
        assertEquals(MainApplication.getContext().getString(R.string.server_error), reply.getMessage());
        // Two fetches and two more requests: the error reply was not kept.
        assertEquals(asked + 2, Collections.frequency(server.requests(), path));
    }
}

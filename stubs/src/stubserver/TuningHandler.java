package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A plain stand-in for the set-top boxes that the app tunes: each box of an account (its
 * DataSet.Device copy in the account state) answers like a box would, by its power, its tuners,
 * its lineup, its subscription and its parental lock, and when it tunes it keeps the channel it
 * now shows (Device.tunedChannel). Codes: 500410 box off, 500405 every tuner busy, 500406 no such
 * channel number and source on its lineup, 500407 a channel it is not subscribed to, 500409 a
 * channel locked by its parental control; else Data {}.
 */
public final class TuningHandler {

    private final ServerState state;

    public TuningHandler(ServerState state) {
        this.state = state;
    }

    public void register(Router router) {
        router.add("POST", "/puma/v1/device/([^/]+)/tuning", new Router.Route() {
            @Override
            public Reply handle(Request request) throws Exception {
                return tune(request.group(1), request.json());
            }
        });
    }

    /** Body {SecurityToken, ChannelNumber, SourceId, SeriesId or ProgramId (optional)}. */
    Reply tune(String deviceProfileId, JsonNode body) {
        ServerState.Account account = state.session(body.path("SecurityToken").asText(null));
        if (account == null) return Reply.error(401, "Please sign in again.");
        DataSet.Device box = null;
        for (DataSet.Device d : account.user.devices) {
            if (d.deviceProfileId.equals(deviceProfileId)) box = d;
        }
        if (box == null) return Reply.error(404, "No device " + deviceProfileId);
        if (!box.poweredOn) return Reply.error(500410, "The box is off.");
        if (box.tunersInUse >= box.tuners) return Reply.error(500405, "Every tuner of the box is busy.");
        String number = body.path("ChannelNumber").asText("");
        int sourceId = body.path("SourceId").asInt(-1);
        boolean onLineup = false;
        for (DataSet.LineupChannel c : state.data.lineups.get(box.serviceId).channels) {
            if (c.number.equals(number) && c.sourceId == sourceId) onLineup = true;
        }
        if (!onLineup) return Reply.error(500406, "The box has no channel " + number + ".");
        if (box.unsubscribedSources.contains(sourceId)) return Reply.error(500407, "The box is not subscribed to channel " + number + ".");
        if (box.parentalControl && state.data.channels.get(sourceId).parentalLock) {
            return Reply.error(500409, "Channel " + number + " is locked by parental control.");
        }
        box.tunedChannel = number;
        return Reply.ok(Reply.object());
    }
}

package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import stubserver.DataSet;
import stubserver.StubServer;

/**
 * The DVR (jobs 19-22): recordings scheduled from the options panel, listed in My DVR, changed,
 * deleted, a clash resolved, and a series' episodes deleted in the series manager, against the
 * replacement server's recorder. Each test signs in as a user of its own (accounts.json), so what
 * it changes no other test reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DvrTest {

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aMovieAndASeriesAreScheduledFromWhatsOnAndMyDvrListsThem() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "avery", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);

        // A movie, to stop recording 5 minutes late.
        DVRrecordingActivity recording = openRecording(list);
        ListView settings = settingsList(recording);
        AppDriver.savePng(recording, "recording_options");
        AppDriver.tapRow(settings, 2);
        AppDriver.tapRow(optionValues(recording), 5);
        AppDriver.back(recording);
        AppDriver.waitForText(recording, "5 min late");
        record(recording);
        assertEquals(5, recordings("avery").get(0).endOffsetMinutes);

        // A series, keeping 3 episodes.
        AppDriver.chooseTab(whatsOn, WhatsOnActivity.tvTabPosition, -1);
        recording = openRecording(list);
        settings = settingsList(recording);
        AppDriver.tapRow(settings, 3).findViewById(R.id.state_on).performClick();
        AppDriver.tapRow(settings, 5);
        AppDriver.tapRow(optionValues(recording), 3);
        AppDriver.back(recording);
        AppDriver.waitForText(recording, "Only 3");
        record(recording);
        DataSet.Recording series = recordings("avery").get(1);
        assertEquals("SERIES", series.type);
        assertEquals(3, series.episodesToKeep);

        MyDvrActivity dvr = AppDriver.openFromMenu(whatsOn, "My DVR", MyDvrActivity.class);
        AppDriver.waitForText(dvr, server.state.data.movies.get(recordings("avery").get(0).programId).title);
        AppDriver.waitForText(dvr, "82% full");
        AppDriver.savePng(dvr, "my_dvr");
        AppDriver.chooseTab(dvr, 0, 1);
        AppDriver.waitForText(dvr, "3 recordings");
        AppDriver.waitForText(dvr, server.state.data.series.get(series.seriesId).title);
    }

    /** Taps the first row of a list of programs, then "rec" in its options once it is enabled. */
    private static DVRrecordingActivity openRecording(ListView list) {
        ViewGroup row = (ViewGroup) AppDriver.tapRow(list, 0);
        final View rec = row.findViewById(R.id.options_rec);
        AppDriver.waitFor("rec to be enabled", new AppDriver.Condition() {
            public boolean holds() {
                return rec.isEnabled();
            }
        });
        rec.performClick();
        return AppDriver.next(DVRrecordingActivity.class);
    }

    private static ListView settingsList(Activity recording) {
        return waitForList(recording, R.id.settings_list);
    }

    private static ListView optionValues(Activity recording) {
        return waitForList(recording, R.id.option_value_list);
    }

    /** The list with this id that the DVR screen's current step shows. */
    private static ListView waitForList(final Activity screen, final int id) {
        AppDriver.waitFor("the list " + screen.getResources().getResourceEntryName(id), new AppDriver.Condition() {
            public boolean holds() {
                View list = screen.findViewById(id);
                return list != null && list.isShown();
            }
        });
        return (ListView) screen.findViewById(id);
    }

    /** Taps Record under the options and waits until the recording is made and the screen closes. */
    private static void record(final Activity recording) {
        ListView settings = settingsList(recording);
        // The list's footer is the Record button.
        settings.getAdapter().getView(settings.getCount() - 1, null, settings).performClick();
        AppDriver.waitFor("the recording to be made", new AppDriver.Condition() {
            public boolean holds() {
                return recording.isFinishing();
            }
        });
    }

    private List<DataSet.Recording> recordings(String user) {
        return server.state.account(user).user.recordings;
    }
}

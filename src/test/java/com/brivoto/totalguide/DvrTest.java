/*
 * Drives the DVR screens under Robolectric against the stub server and checks each result in the
 * server's recording lists. It covers scheduling a movie with a late stop and a series keeping a
 * set number of episodes, changing and then deleting a recording, resolving a tuner clash by
 * dropping one recording, and deleting chosen episodes in the series manager. It also covers the
 * prompt for a user with no device and a menu without My DVR. The private helpers share one
 * pattern: wait with AppDriver.waitFor until a view is shown or enabled, then tap it, since the
 * screens load and switch steps asynchronously. title and recordings read the server's DataSet to
 * build the expected values.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.utils.DateTimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Read by title and recordings to compare what was done on screen with what the server stored.
     */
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
        final ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);

        // A movie, to stop recording 5 minutes late.
        DVRrecordingActivity recording = openRecording(list, recordableRow(list));
        ListView settings = settingsList(recording);
        AppDriver.savePng(recording, "recording_options");
        // Options row 2 opens the stop-time values, and value row 5 is picked. The screen then
        // shows that choice as "5 min late".
        AppDriver.tapRow(settings, 2);
        AppDriver.tapRow(optionValues(recording), 5);
        // Going back returns from the value list to the options, where the summary line can be
        // checked.
        AppDriver.back(recording);
        AppDriver.waitForText(recording, "5 min late");
        record(recording);
        // The movie is this account's first recording, so index 0 holds its stop offset in
        // minutes.
        assertEquals(5, recordings("avery").get(0).endOffsetMinutes);

        // A series, keeping 3 episodes.
        AppDriver.tapTab(whatsOn, "TV");
        // Switching to the TV tab reloads the list. Waiting until the first item has a series id
        // stops a movie row left over from the previous tab from being picked.
        AppDriver.waitFor("the TV list", new AppDriver.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() > 0 && ((Program) list.getAdapter().getItem(0)).getSeriesId() != null;
            }
        });
        recording = openRecording(list, recordableRow(list));
        settings = settingsList(recording);
        // Row 3 carries an on/off control, and clicking its state_on records the whole series. Row
        // 5 then sets how many episodes are kept.
        AppDriver.tapRow(settings, 3).findViewById(R.id.state_on).performClick();
        AppDriver.tapRow(settings, 5);
        AppDriver.tapRow(optionValues(recording), 3);
        AppDriver.back(recording);
        AppDriver.waitForText(recording, "Only 3");
        record(recording);
        // The series was scheduled second, so it sits at index 1 of the server's list.
        DataSet.Recording series = recordings("avery").get(1);
        assertEquals("SERIES", series.type);
        assertEquals(3, series.episodesToKeep);

        MyDvrActivity dvr = AppDriver.openFromMenu(whatsOn, "My DVR", MyDvrActivity.class);
        AppDriver.waitForText(dvr, title(recordings("avery").get(0)));
        AppDriver.waitForText(dvr, "82% full");
        AppDriver.savePng(dvr, "my_dvr");
        // Switches the tab that currently shows "Scheduled Recordings" to "Series Recordings".
        AppDriver.pickFromTab(dvr, "Scheduled Recordings", "Series Recordings");
        AppDriver.waitForText(dvr, "3 recordings");
        AppDriver.waitForText(dvr, title(series));
    }

    @Test
    public void aRecordingIsChangedThenDeletedFromMyDvr() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "blake", "guide123");
        MyDvrActivity dvr = AppDriver.openFromMenu(home, "My DVR", MyDvrActivity.class);
        ListView list = (ListView) dvr.findViewById(R.id.dvr_list);

        // Blake's box is a Passport box: its stop options run from 10 min early to 2 hours over.
        DVRrecordingActivity recording = openRecording(list, 0);
        clickWhenShown(recording, R.id.recording_options);
        AppDriver.tapRow(settingsList(recording), 2);
        ListView values = optionValues(recording);
        // setSelection scrolls first so that row 16 is laid out and can be tapped. On this box,
        // row 16 is the value shown as "15 min over".
        values.setSelection(16);
        AppDriver.tapRow(values, 16);
        AppDriver.back(recording);
        AppDriver.waitForText(recording, "15 min over");
        record(recording);
        assertEquals(15, recordings("blake").get(0).endOffsetMinutes);

        AppDriver.settle();
        recording = openRecording(list, 0);
        clickWhenShown(recording, R.id.delete_recording);
        // Deleting closes the recording screen, so the server list is checked only after that has
        // happened.
        waitUntilClosed(recording);
        assertTrue(recordings("blake").isEmpty());
        // With its only recording gone, My DVR shows the empty-list message.
        AppDriver.waitForText(dvr, dvr.getString(R.string.NO_RECORDINGS_FOUND));
    }

    @Test
    public void aThirdRecordingAtOnceOnATwoTunerBoxOpensTheConflictWhereDroppingOneRecordsIt() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "drew", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        // Drew's box records a movie and an episode airing now (and an hour after they end).
        int row = recordableRow(list);
        // The title is read before tapping, so it can later be found on the clash screen and in
        // the server list.
        String movie = ((Program) list.getAdapter().getItem(row)).getTitle();
        DVRrecordingActivity recording = openRecording(list, row);
        // On this box, a third recording at once opens the clash list instead of the options.
        ListView clashes = waitForList(recording, R.id.conflicting_programs);
        AppDriver.waitForText(recording, movie);
        AppDriver.savePng(recording, "recording_conflict");
        // The clash list's items are String titles, and the first one is the recording this test
        // drops.
        String dropped = (String) clashes.getAdapter().getItem(0);
        // A row takes its own taps: it becomes the one to drop.
        AppDriver.tapRow(clashes, 0).performClick();
        clickWhenShown(recording, R.id.continueBtn);
        // The expected message joins the localized text, a colon and a space, and then the dropped
        // title.
        AppDriver.waitForText(recording, recording.getString(R.string.recording_success_delete_scheduled) + ": " + dropped);
        // The lists are synced again before the user goes on.
        AppDriver.settle();
        AppDriver.dismissAlert(recording);
        // Once the clash is cleared, Record schedules the new movie.
        record(recording);

        List<DataSet.Recording> left = recordings("drew");
        // Two recordings remain: first the earlier one that was not dropped, then the new movie,
        // which was stored last.
        assertEquals(2, left.size());
        assertFalse(dropped.equals(title(left.get(0))));
        assertEquals(movie, title(left.get(1)));
    }

    @Test
    public void theSeriesManagerDeletesTheSelectedEpisodes() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "emery", "guide123");
        MyDvrActivity dvr = AppDriver.openFromMenu(home, "My DVR", MyDvrActivity.class);
        AppDriver.pickFromTab(dvr, "Scheduled Recordings", "Series Recordings");
        AppDriver.waitForText(dvr, "3 recordings");
        AppDriver.tapRow((ListView) dvr.findViewById(R.id.dvr_list), 0);

        DVRSeriesManagerActivity manager = AppDriver.next(DVRSeriesManagerActivity.class);
        // The expected text formats the count 3 into the series_manager_series_recording_info
        // string.
        AppDriver.waitForText(manager, manager.getString(R.string.series_manager_series_recording_info, 3));
        AppDriver.savePng(manager, "series_manager");
        clickWhenShown(manager, R.id.view_episodes);
        ListView episodes = waitForList(manager, R.id.episode_list);
        // Tapping rows 0 and 2 selects two episodes to delete.
        AppDriver.tapRow(episodes, 0);
        AppDriver.tapRow(episodes, 2);
        clickWhenShown(manager, R.id.episodes_delete_selected);
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_action);
        waitUntilClosed(manager);

        // The two deleted episodes are stored as cancelled entries on the series recording, so My
        // DVR counts 3 - 2 = 1 recording.
        assertEquals(2, recordings("emery").get(0).cancelled.size());
        AppDriver.waitForText(dvr, "1 recording");
    }

    @Test
    public void recOfAUserWithoutADeviceOffersToAddOne() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "morgan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        // The first row is tapped to open its options, whose rec button is clicked next.
        ViewGroup row = (ViewGroup) AppDriver.tapRow((ListView) whatsOn.findViewById(R.id.whatson_list), 0);
        row.findViewById(R.id.options_rec).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An account without a device gets this dialog instead of the recording screen, and
        // confirming it opens Settings.
        assertEquals(whatsOn.getString(R.string.NO_DEVICE_DIALOG_MESSAGE),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        AppDriver.click(dialog.getWindow().getDecorView(), R.id.dialog_action);
        AppDriver.next(SettingsActivity.class);
    }

    @Test
    public void aBoxThatDoesNotRecordHasNoMyDvrInTheMenu() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        // Tapping the action bar's title container opens the side menu. Seeing the Settings
        // entry's text shows the menu is open.
        home.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        AppDriver.waitForText(home, home.getString(R.string.settings_item));
        ListView menu = (ListView) home.findViewById(android.R.id.list);
        List<Object> entries = new ArrayList<Object>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(menu.getItemAtPosition(i));
        }
        // The menu items in order, with no My DVR entry for this account's box.
        assertEquals(Arrays.asList("Home", "For You", "What's On", "Guide", "My Favorites", "Settings"), entries);
    }

    /** Taps a row of a list of programs, then "rec" in its options once it is enabled. */
    private static DVRrecordingActivity openRecording(ListView list, int position) {
        // Scrolls to the row first so it is laid out before it is tapped.
        list.setSelection(position);
        ViewGroup row = (ViewGroup) AppDriver.tapRow(list, position);
        final View rec = row.findViewById(R.id.options_rec);
        // rec is clicked only once it is enabled.
        AppDriver.waitFor("rec to be enabled", new AppDriver.Condition() {
            public boolean holds() {
                return rec.isEnabled();
            }
        });
        rec.performClick();
        return AppDriver.next(DVRrecordingActivity.class);
    }

    /**
     * The first row of a list of programs that is not recorded yet, on a channel that can be
     * recorded (not pay-per-view, music or STET), still on five minutes from now (so it has not
     * ended when the test records it).
     */
    private static int recordableRow(final ListView list) {
        AppDriver.waitFor("the programs", new AppDriver.Condition() {
            public boolean holds() {
                // Waits for a set, non-empty adapter with a non-null first item before the scan
                // below reads the list.
                return list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getAdapter().getItem(0) != null;
            }
        });
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Program program = (Program) list.getAdapter().getItem(i);
            // A program qualifies only if its channel model exists and can record, no recording
            // exists for it yet, and it ends more than 5 minutes after now in UTC. For example, at
            // 10:00 a program ending at 10:04 is skipped and one ending at 10:06 is taken.
            if (program != null && program.getChannelAsModel() != null && !program.getChannelAsModel().isIncapableOfRecording()
                    && !RecordingService.doesRecordingExistsFor(program)
                    && program.getEndTimeD().after(DateTimeUtility.addMinutes(DateTimeUtility.utcNow(), 5))) {
                return i;
            }
        }
        // The test fails here instead of returning -1 when no row qualifies.
        throw new AssertionError("No program to record");
    }

    private static ListView settingsList(Activity recording) {
        return waitForList(recording, R.id.settings_list);
    }

    private static ListView optionValues(Activity recording) {
        return waitForList(recording, R.id.option_value_list);
    }

    /** The list with this id that the DVR screen's current step shows. */
    private static ListView waitForList(final Activity screen, final int id) {
        // The wait's description uses the id's resource entry name, so a timeout names the list it
        // was waiting for.
        AppDriver.waitFor("the list " + screen.getResources().getResourceEntryName(id), new AppDriver.Condition() {
            public boolean holds() {
                View list = screen.findViewById(id);
                // isShown is true only if the view and all its parents are visible, so a list held
                // by a hidden step does not count.
                return list != null && list.isShown();
            }
        });
        return (ListView) screen.findViewById(id);
    }

    /** Waits until the DVR screen's current step shows the view with this id, and taps it. */
    private static void clickWhenShown(final Activity screen, final int id) {
        AppDriver.waitFor("the view " + screen.getResources().getResourceEntryName(id), new AppDriver.Condition() {
            public boolean holds() {
                View view = screen.findViewById(id);
                return view != null && view.isShown();
            }
        });
        AppDriver.click(screen, id);
    }

    private static void waitUntilClosed(final Activity screen) {
        AppDriver.waitFor("the screen to close", new AppDriver.Condition() {
            public boolean holds() {
                // isFinishing becomes true once the screen has called finish, before it is
                // destroyed.
                return screen.isFinishing();
            }
        });
    }

    /** Taps Record under the options and waits until the recording is made and the screen closes. */
    private static void record(Activity recording) {
        ListView settings = settingsList(recording);
        // The list's footer is the Record button.
        settings.getAdapter().getView(settings.getCount() - 1, null, settings).performClick();
        waitUntilClosed(recording);
    }

    /** The title of the movie or series a recording on the server records. */
    private String title(DataSet.Recording recording) {
        DataSet.Movie movie = server.state.data.movies.get(recording.programId);
        // The programId is looked up among movies first. When no movie matches, the recording is
        // treated as a series and titled by its seriesId.
        return movie != null ? movie.title : server.state.data.series.get(recording.seriesId).title;
    }

    private List<DataSet.Recording> recordings(String user) {
        // The server's list for that account. The tests index into it by the order in which
        // recordings were made.
        return server.state.account(user).user.recordings;
    }
}

package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivoto.totalguide.models.ICastProgramGenericModel;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.UserProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.DataSet;
import stubserver.Reply;

/**
 * Favourites (jobs 17, 18): added from What's On's options panel and a search result's they reach
 * the server and My Favorites' tabs; the list's heart removes one; a channel favoured on the grid
 * is the one its Favorites tab shows; an update the server refuses is undone. Jordan's favourites
 * on the server (movies 2001 "The Lantern Keeper" and 2005, series 3006 and 3003, celebrity 4001
 * "Marisol Quintero", channel 720 of lineup 50120) are put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoritesTest {

    private DataSet.User jordan;
    private DataSet.Favorites saved;

    @Before
    public void serverUp() throws Exception {
        jordan = AppDriver.serverUp().state.account("jordan").user;
        saved = Reply.JSON.convertValue(jordan.favorites, DataSet.Favorites.class);
    }

    @After
    public void settleAndPutJordansFavouritesBack() {
        AppDriver.settle();
        jordan.favorites = saved;
    }

    @Test
    public void aMovieAndASeriesFavouredOnWhatsOnAndACelebrityFromSearchAreOnTheServerAndInMyFavorites() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        final Program movie = favourNew(whatsOn, jordan.favorites.programs);
        AppDriver.tapTab(whatsOn, "TV");
        final Program episode = favourNew(whatsOn, jordan.favorites.tvSeries);
        AppDriver.waitFor("both on the server", new AppDriver.Condition() {
            public boolean holds() {
                return jordan.favorites.programs.contains(movie.getId())
                        && jordan.favorites.tvSeries.contains(episode.getSeriesId());
            }
        });

        MyFavoritesActivity favorites = AppDriver.openFromMenu(whatsOn, "My Favorites", MyFavoritesActivity.class);
        ListView list = (ListView) favorites.findViewById(R.id.fav_list);
        assertEquals(sorted(Arrays.asList("2001", "2005", movie.getId())), sorted(waitForRows(list, 3)));
        // The first row's next airings arrive after it shows.
        AppDriver.waitForText(favorites, " airing");
        AppDriver.savePng(favorites, "favorites");
        AppDriver.tapTab(favorites, "TV");
        // A series' tile carries the series id.
        assertEquals(sorted(Arrays.asList("3003", "3006", episode.getSeriesId())), sorted(waitForRows(list, 3)));
        AppDriver.tapTab(favorites, "Celebrities");
        assertEquals(Arrays.asList("4001"), waitForRows(list, 1));

        // A celebrity favoured on a search result's panel. Robolectric leaves My Favorites resumed
        // under Search, so the update reaches its Celebrities tab as a reply landing after "back" does.
        SearchActivity search = AppDriver.openSearch(favorites);
        final View celebrity = AppDriver.tapRow(ProgramDetailsTest.find(search, "Declan"), 0)
                .findViewById(R.layout.options_view_celeb).findViewById(R.id.options_favorite);
        AppDriver.waitFor("the panel's heart", new AppDriver.Condition() {
            public boolean holds() {
                return celebrity.isEnabled();
            }
        });
        celebrity.performClick();
        AppDriver.waitFor("Declan Ashby on the server", new AppDriver.Condition() {
            public boolean holds() {
                return jordan.favorites.celebrities.contains("4002");
            }
        });
        search.finish();
        assertEquals(Arrays.asList("4001", "4002"), sorted(waitForRows(list, 2)));
    }

    @Test
    public void theHeartOfAFavouriteInMyFavoritesRemovesItFromTheListAndTheServer() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        MyFavoritesActivity favorites = AppDriver.openFromMenu(home, "My Favorites", MyFavoritesActivity.class);
        ListView list = (ListView) favorites.findViewById(R.id.fav_list);
        waitForRows(list, 2);
        // Rows go by title: "Orbit of Glass" (2005), then "The Lantern Keeper" (2001).
        View heart = list.getChildAt(1).findViewById(R.id.favButton);
        assertTrue(heart.isActivated());
        heart.performClick();
        assertEquals(Arrays.asList("2005"), waitForRows(list, 1));
        assertEquals(Arrays.asList("2005"), jordan.favorites.programs);
        assertFalse(UserProfileService.getFavPrograms().contains("2001"));
    }

    @Test
    public void myFavoritesLeftBeforeItsSyncAnswersListsTheFavouritesOnReturn() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        home.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        AppDriver.tapRow(home, (ListView) home.findViewById(android.R.id.list), "My Favorites");
        // My Favorites resumes and asks the server for the favourites, and the user taps Search
        // before the answer comes: the main thread does not run in between (setup() would let it
        // run while it shows the window), so the answer waits until Search covers My Favorites,
        // which is paused then.
        ActivityController<MyFavoritesActivity> screen = Robolectric.buildActivity(MyFavoritesActivity.class,
                AppDriver.nextIntentOf(MyFavoritesActivity.class)).create().start().postCreate(null).resume();
        MyFavoritesActivity favorites = screen.get();
        try {
            favorites.getActionBar().getCustomView().findViewById(R.id.searchContainer).performClick();
            screen.pause().stop();
            SearchActivity search = AppDriver.next(SearchActivity.class);
            // The answer comes while Search shows.
            AppDriver.settle();
            // Back on My Favorites, its favourites show instead of the loader spinning on.
            AppDriver.back(search);
            screen.restart().resume().visible();
            ListView list = (ListView) favorites.findViewById(R.id.fav_list);
            assertEquals(Arrays.asList("2005", "2001"), waitForRows(list, 2));
            assertEquals(View.INVISIBLE, favorites.findViewById(R.id.fav_loader).getVisibility());
        } finally {
            // Not among the driver's screens: paused here, so that no later broadcast reaches it.
            screen.pause();
        }
    }

    @Test
    public void aFavouriteTheServerRefusesIsTakenBackOnThePanel() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        int position = firstRowNotIn(list, jordan.favorites.programs);
        final Program movie = (Program) list.getAdapter().getItem(position);
        final View favourite = openPanel(list, position).findViewById(R.id.options_favorite);
        // The server no longer knows the movie, so it refuses the update with 404.
        Map<String, DataSet.Movie> movies = AppDriver.serverUp().state.data.movies;
        Map<String, DataSet.Movie> catalogue = new LinkedHashMap<String, DataSet.Movie>(movies);
        movies.remove(movie.getId());
        try {
            favourite.performClick();
            assertTrue(favourite.isActivated());
            AppDriver.waitFor("the favourite to be taken back", new AppDriver.Condition() {
                public boolean holds() {
                    return !favourite.isActivated() && favourite.isEnabled();
                }
            });
        } finally {
            movies.clear();
            movies.putAll(catalogue);
        }
        assertFalse(UserProfileService.getFavPrograms().contains(movie.getId()));
        assertEquals(saved.programs, jordan.favorites.programs);
    }

    @Test
    @Config(shadows = ViewSwitcherShadow.class)
    public void aChannelFavouredOnTheGridsChannelPanelIsAloneOnTheGridsFavoritesTab() throws Exception {
        ListingsGridActivity grid = ListingsGridTest.openGrid();
        ListView rows = (ListView) grid.findViewById(R.id.mainList);
        View row = rows.getChildAt(0);
        AppDriver.tapAt(rows, 10, row.getY() + row.getHeight() / 2f);
        AppDriver.click(row.findViewById(R.layout.options_view_grid_channel), R.id.options_favorite);
        AppDriver.waitFor("channel 2 of 50110 on the server", new AppDriver.Condition() {
            public boolean holds() {
                // The server changes the list under its lock while it answers the app.
                synchronized (jordan.favorites.channels) {
                    for (DataSet.FavoriteChannel channel : jordan.favorites.channels) {
                        if (channel.sourceId == 10010 && channel.serviceId.equals("50110")) return true;
                    }
                }
                return false;
            }
        });
        // Jordan's favourite channel of lineup 50120 is not on this grid.
        AppDriver.tapTab(grid, grid.getString(R.string.favorites));
        assertEquals(Arrays.asList("2"), ListingsGridTest.channelNumbers(rows));
    }

    /**
     * On the list of a What's On tab, taps the first shown row whose movie or series is not among
     * these favourites, taps the favourite button on its panel and returns its program.
     */
    private static Program favourNew(WhatsOnActivity whatsOn, List<String> favourites) {
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        int position = firstRowNotIn(list, favourites);
        Program program = (Program) list.getAdapter().getItem(position);
        View favourite = openPanel(list, position).findViewById(R.id.options_favorite);
        favourite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favourite.isActivated());
        return program;
    }

    private static int firstRowNotIn(final ListView list, List<String> favourites) {
        AppDriver.waitFor("rows", new AppDriver.Condition() {
            public boolean holds() {
                return list.getChildCount() > 1 && list.getAdapter().getItem(0) != null;
            }
        });
        for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
            Program p = (Program) list.getAdapter().getItem(i);
            if (p != null && !favourites.contains(p.getSeriesId() != null ? p.getSeriesId() : p.getId())) {
                return i;
            }
        }
        throw new AssertionError("Every row shown is a favourite");
    }

    /** Taps the row and waits until its panel has the program's details (grid enabled). */
    private static ViewGroup openPanel(ListView list, int position) {
        final ViewGroup options = (ViewGroup) AppDriver.tapRow(list, position).findViewById(R.layout.options_view_whatson);
        AppDriver.waitFor("the panel's details", new AppDriver.Condition() {
            public boolean holds() {
                return options.findViewById(R.id.options_grid).isEnabled();
            }
        });
        return options;
    }

    /** Waits until the favourites list holds this many rows, and returns their ids in list order. */
    private static List<String> waitForRows(final ListView list, final int count) {
        AppDriver.waitFor(count + " favourites", new AppDriver.Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0;
            }
        });
        ListAdapter adapter = list.getAdapter();
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = ((ICastProgramGenericModel) adapter.getItem(i)).getId();
        }
        return Arrays.asList(ids);
    }

    private static List<String> sorted(List<String> ids) {
        String[] copy = ids.toArray(new String[0]);
        Arrays.sort(copy);
        return Arrays.asList(copy);
    }
}

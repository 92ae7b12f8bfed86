package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.ui.CustomOptionsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The options panel (S2) on a list row: a tap slides it over the row, and its "info" button opens
 * the program's details as the type the row shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsPanelTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aWhatsOnRowOpensItsOptionsWhoseInfoOpensTheMovie() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        final ViewGroup row = (ViewGroup) AppDriver.tapRow(list, 0);
        Program movie = (Program) list.getAdapter().getItem(0);

        final CustomOptionsView options = (CustomOptionsView) row.findViewById(R.layout.options_view_whatson);
        assertNotNull(options);
        // The first row airs now (a movie channel always plays one) and Jordan's current box tunes
        // but does not record: once the details arrive, watch and grid join favourite and info.
        AppDriver.waitFor("watch to be enabled", new AppDriver.Condition() {
            public boolean holds() {
                return options.findViewById(R.id.options_watch).isEnabled();
            }
        });
        assertEquals(Arrays.asList(true, true, false, true, true), Arrays.asList(
                options.findViewById(R.id.options_favorite).isEnabled(), options.findViewById(R.id.options_info).isEnabled(),
                options.findViewById(R.id.options_rec).isEnabled(), options.findViewById(R.id.options_watch).isEnabled(),
                options.findViewById(R.id.options_grid).isEnabled()));
        // Oakhollow shows the record and watch buttons.
        ViewGroup buttons = (ViewGroup) options.findViewById(R.id.options_view_container);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ids.add(buttons.getChildAt(i).getId());
        }
        assertEquals(Arrays.asList(R.id.options_favorite, R.id.options_info, R.id.options_rec, R.id.options_watch,
                R.id.options_grid), ids);
        AppDriver.savePng(whatsOn, "options");

        View info = options.findViewById(R.id.options_info);
        info.performClick();
        Intent details = AppDriver.nextIntentOf(ProgramActivity.class);
        assertEquals(movie.getDetailUrl(), details.getStringExtra("Program"));
        assertEquals(movie.getTitle(), details.getStringExtra("Title"));
        assertEquals(GatewayDataType.GatewayDataType_MOVIE,
                GatewayDataType.values()[details.getIntExtra("Type", -1)]);
    }
}

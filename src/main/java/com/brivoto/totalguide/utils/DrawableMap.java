/*
 * Maps drawable resource ids to the PNG file names those images carry, so code holding only an id
 * can get a file name back. The table is filled once, when the class is first initialized, and
 * getDrawableFilename is a plain lookup into it.
 */
package com.brivoto.totalguide.utils;

import android.annotation.SuppressLint;

import com.brivoto.totalguide.R;

import java.util.HashMap;

/**
 * Holds only static members, so no instance is ever needed.
 */
public class DrawableMap {
	
	/**
	 * Lint would suggest a SparseArray for int keys; the suppression keeps a HashMap, which boxes
	 * each int id to an Integer. The field is public, static and not final, so other code can add,
	 * remove or replace entries, and every later lookup sees those changes.
	 */
	@SuppressLint("UseSparseArrays")
	public static HashMap<Integer, String> drawableMap = new HashMap<Integer, String>() {
		{
			// The inner braces are an instance initializer of an anonymous HashMap subclass, run
			// once as the map is created. Each file name is the resource name with ".png"
			// appended, for example R.drawable.back_on maps to "back_on.png".
			put(R.drawable.arrow_down_black, "arrow_down_black.png");
			put(R.drawable.arrow_down_grey, "arrow_down_grey.png");
			put(R.drawable.arrow_down_on, "arrow_down_on.png");
			put(R.drawable.arrow_down_on_datepicker, "arrow_down_on_datepicker.png");
			put(R.drawable.arrow_right_blue, "arrow_right_blue.png");
			put(R.drawable.arrow_right_grid, "arrow_right_grid.png");
			put(R.drawable.arrow_right_white, "arrow_right_white.png");
			put(R.drawable.arrow_up_grey, "arrow_up_grey.png");
			put(R.drawable.arrow_up_on_datepicker, "arrow_up_on_datepicker.png");
			put(R.drawable.back_off, "back_off.png");
			put(R.drawable.back_on, "back_on.png");
			put(R.drawable.center_bg_time, "center_bg_time.png");
			put(R.drawable.check_off, "check_off.png");
			put(R.drawable.check_on, "check_on.png");
			put(R.drawable.circle_selected, "circle_selected.png");
			put(R.drawable.circle_unselected, "circle_unselected.png");
			put(R.drawable.dots_more_off, "dots_more_off.png");
			put(R.drawable.dots_more_on, "dots_more_on.png");
			put(R.drawable.edit_icon, "edit_icon.png");
			put(R.drawable.exit, "exit.png");
			put(R.drawable.folder_off, "folder_off.png");
			put(R.drawable.folder_on, "folder_on.png");
			put(R.drawable.ic_launcher, "ic_launcher.png");
			put(R.drawable.icon_alert, "icon_alert.png");
			put(R.drawable.icon_fav_lg_off, "icon_fav_lg_off.png");
			put(R.drawable.icon_fav_lg_on, "icon_fav_lg_on.png");
			put(R.drawable.icon_favorite_off, "icon_favorite_off.png");
			put(R.drawable.icon_favorite_off_grey, "icon_favorite_off_grey.png");
			put(R.drawable.icon_favorite_on, "icon_favorite_on.png");
			put(R.drawable.icon_grid_off, "icon_grid_off.png");
			put(R.drawable.icon_grid_off_grey, "icon_grid_off_grey.png");
			put(R.drawable.icon_grid_on, "icon_grid_on.png");
			put(R.drawable.icon_info_off, "icon_info_off.png");
			put(R.drawable.icon_info_off_grey, "icon_info_off_grey.png");
			put(R.drawable.icon_info_on, "icon_info_on.png");
			put(R.drawable.icon_rec, "icon_rec.png");
			put(R.drawable.icon_rec_off, "icon_rec_off.png");
			put(R.drawable.icon_rec_off_grey, "icon_rec_off_grey.png");
			put(R.drawable.icon_rec_on, "icon_rec_on.png");
			put(R.drawable.icon_series_rec, "icon_series_rec.png");
			put(R.drawable.icon_watch_off, "icon_watch_off.png");
			put(R.drawable.icon_watch_on, "icon_watch_on.png");
			put(R.drawable.info_lg_center, "info_lg_center.png");
			put(R.drawable.info_lg_left, "info_lg_left.png");
			put(R.drawable.info_lg_right, "info_lg_right.png");
			put(R.drawable.info_small, "info_small.png");
			put(R.drawable.info_small_center, "info_small_center.png");
			put(R.drawable.info_small_left, "info_small_left.png");
			put(R.drawable.info_small_right, "info_small_right.png");
			put(R.drawable.left_bg_time, "left_bg_time.png");
			put(R.drawable.more_off, "more_off.png");
			put(R.drawable.more_on, "more_on.png");
			put(R.drawable.pl_celebrity, "pl_celebrity.png");
			put(R.drawable.pl_celebrity_lg, "pl_celebrity_lg.png");
			put(R.drawable.pl_movie, "pl_movie.png");
			put(R.drawable.pl_movie_lg, "pl_movie_lg.png");
			put(R.drawable.pl_movie_sml, "pl_movie_sml.png");
			put(R.drawable.pl_sport, "pl_sport.png");
			put(R.drawable.pl_tv, "pl_tv.png");
			put(R.drawable.pl_tv_lg, "pl_tv_lg.png");
			put(R.drawable.pl_tv_sml, "pl_tv_sml.png");
			put(R.drawable.remove_off, "remove_off.png");
			put(R.drawable.right_bg_time, "right_bg_time.png");
			put(R.drawable.search_off, "search_off.png");
			put(R.drawable.search_on, "search_on.png");
			put(R.drawable.search_x, "search_x.png");
			put(R.drawable.totalguide_xd, "totalguide_xd.png");
			put(R.drawable.tutorial_1, "tutorial_1.png");
			put(R.drawable.tutorial_2, "tutorial_2.png");
			put(R.drawable.tutorial_3, "tutorial_3.png");
			put(R.drawable.tutorial_4, "tutorial_4.png");
			put(R.drawable.x_off, "x_off.png");
			put(R.drawable.zip_locating_off, "zip_locating_off.png");
			// A drawable that is not listed here has no file name, and lookups for it yield null.
			put(R.drawable.zip_locating_on, "zip_locating_on.png");

		}
	};
	
	/**
	 * Boxes the id to an Integer and returns the matching file name. It returns null when the id
	 * was never put in the map, for example an icon added to the resources but not to the list
	 * above, so callers must handle null.
	 */
	public static String getDrawableFilename (int id) {
        return drawableMap.get(id);
    }

}

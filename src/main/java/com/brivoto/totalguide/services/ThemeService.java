package com.brivoto.totalguide.services;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.LruCache;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.utils.DrawableMap;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.io.File;
import java.io.FileInputStream;

/**
 * ThemeService provides methods for obtaining resources based on the selected
 * MSO information. Returns drawables and color values based on the information
 * present in SupportedMSOHelper. This service also caches color state list and
 * image information.
 */
public class ThemeService {
	public static final String OPTIONS_HIGHLIGHT_COLOR = "opt_highlight_color_";
	public static final String TABBAR_HIGHLIGHT_COLOR = "tabbar_highlight_color_";
	public static final String BUTTON_HIGHLIGHT_COLOR = "btn_highlight_color_";
	public static final String BUTTON_HIGHLIGHT_COLOR_WITH_DISABLE = "btn_highlight_color_disabled_";
	public static final String INVERTED_HIGHLIGHT_COLOR = "inv_highlight_color_";
	public static final String INVERTED_BUTTON_HIGHLIGHT_COLOR = "inv_btn_highlight_color_";
	
	/**
	 * Byte budget for the bitmap cache: one eighth of the maximum heap. For example, a 64 MB heap
	 * gives 8 MB of decoded bitmaps.
	 */
	public static final int imageCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
	public static final int colorStateListCacheSize = 20;
	public static final int drawableStateListCacheSize = 10;
	
	/**
	 * Keyed by drawable resource id. Because sizeOf returns a byte count, entries are evicted once
	 * their total size exceeds imageCacheSize, not after a fixed number of images.
	 */
	private static LruCache<Integer, Bitmap> mImageCache =
			new LruCache<Integer, Bitmap>(imageCacheSize) {
		@Override
		protected int sizeOf(Integer resId, Bitmap resImage) {
			// This must use the same unit as imageCacheSize (bytes), or the budget no longer
			// limits memory.
			return resImage.getByteCount();
		}
    };

	/**
	 * There is no sizeOf override, so each ColorStateList counts as one and at most 20 are kept.
	 * Keys are a method prefix plus the color id(s), so the same id used by two methods produces
	 * two separate entries.
	 */
	private static LruCache<String, ColorStateList> mColorStateListCache = 
			new LruCache<String, ColorStateList>(colorStateListCacheSize);
	
	/**
	 * Null means the value has not been read yet. It is set on the first isAdvertisementEnabled
	 * call and reset by clear().
	 */
	private static Boolean isAdEnabled = null;
	
	/**
	 * Returns the options item drawable with selector based on various states.
	 * State selected returns the MSO branding color, any other state returns
	 * the given color.
	 * 
	 * @param drawableId
	 *            color resource id used for the normal state.
	 * @return drawable object with selector.
	 */
	public static StateListDrawable getOptionsDrawableHighlight(int drawableId) {
		// Built fresh on every call and not cached, so each caller gets its own drawable. The
		// highlight picks up the current MSO branding color through getColor.
		ColorDrawable highlight = new ColorDrawable(getColor(R.color.navy_blue));
		ColorDrawable normal = new ColorDrawable(getColor(drawableId));
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_selected }, highlight);
		// StateListDrawable uses the first entry that matches, and the empty state set matches
		// everything, so it must stay last.
		drawable.addState(new int[] { }, normal);
		
		return drawable;
	}
	
	/**
	 * Returns the options item color with selector based on various states.
	 * State selected and enabled returns the MSO highlight text color, any
	 * other state returns the given color.
	 * 
	 * @param drawableId
	 *            color resource id used for the normal state.
	 * @return color state list object with selector.
	 */
	public static ColorStateList getOptionsColorHighlight(int drawableId) {
		// Cached lists keep the colors resolved when they were built. After the selected MSO
		// changes, clear() must be called or the previous branding color is returned.
		String key = OPTIONS_HIGHLIGHT_COLOR + String.valueOf(drawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);
		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(R.color.inverseHighlight);
		int normal = getColor(drawableId);
		
		// The highlight applies only when the item is both selected and enabled. A selected but
		// disabled item gets the normal color.
		colorStateList = new ColorStateList(
				new int[][] {
					new int[] {android.R.attr.state_selected, android.R.attr.state_enabled},
					new int[] {} },
				new int[] { highlight, normal });
		
		mColorStateListCache.put(key, colorStateList);

		return colorStateList;
	}
	
	/**
	 * Returns the MSO highlight text color when the view is activated and the
	 * given color otherwise. Should be used with View.setActivated(true);
	 * @param drawableId
	 * 			color resource id used for the normal state.
	 * @return
	 * 		a color state list that contains the highlight color for activated and the normal color
	 * 		otherwise 
	 */
	public static ColorStateList getInvertedColorHighlight(int drawableId) {
		String key = INVERTED_HIGHLIGHT_COLOR + String.valueOf(drawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);
		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(R.color.inverseHighlight);
		int normal = getColor(drawableId);
		
		// Only the activated state is highlighted. Pressed or selected alone show the normal
		// color.
		colorStateList = new ColorStateList(
				new int[][] {
						new int[] {android.R.attr.state_activated},
						new int[] {} },
				new int[] { highlight, normal });
		
		mColorStateListCache.put(key, colorStateList);

		return colorStateList;
	}

	/**
	 * Returns the tab bar item color with selector based on various states.
	 * State selected, checked, pressed and activated returns the given color.
	 * Default state returns grey_shade1.
	 * 
	 * @param drawableId
	 *            color resource id used for the highlighted states.
	 * @return color state list object with selector.
	 */
	public static ColorStateList getTabBarListHighlight(int drawableId) {
		String key = TABBAR_HIGHLIGHT_COLOR + String.valueOf(drawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);
		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(drawableId);
		int normal = getColor(R.color.grey_shade1);
		
		// The first matching row wins, so any one of the four states gives the highlight. The
		// default row must remain last.
		colorStateList = new ColorStateList(
				new int[][] {
					new int[] { android.R.attr.state_selected }, 
					new int[] { android.R.attr.state_checked },
					new int[] { android.R.attr.state_pressed },
					new int[] { android.R.attr.state_activated },
					new int[] { } },
				new int[] { highlight, highlight, highlight, highlight, normal });

		mColorStateListCache.put(key, colorStateList);
		
		return colorStateList;
	}

	/**
	 * Returns a button highlight color state that uses the MSO branding color
	 * when the button is selected, pressed or activated, and the given color
	 * in other cases.
	 * 
	 * @param drawableId
	 *            the color to be used as the default unhighlighted color.
	 * @return a color state list that contains the branding color when
	 *         pressed/selected/active.
	 */
	public static ColorStateList getButtonColorHighlight(int drawableId) {
		String key = BUTTON_HIGHLIGHT_COLOR + String.valueOf(drawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);

		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(R.color.navy_blue);
		int normal = getColor(drawableId);

		colorStateList = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_activated }, new int[] {} },
				new int[] { highlight, highlight, highlight, normal });

		mColorStateListCache.put(key, colorStateList);

		return colorStateList;
	}

	/**
	 * Returns a button highlight color state that uses the MSO branding color
	 * when the button is selected, pressed or activated, the disable color
	 * when it is disabled, and the given color in other cases.
	 * 
	 * @param drawableId
	 *            the color to be used as the default unhighlighted color.
	 * @param disableDrawableId
	 *            the color to be used as the disable color
	 * @return a color state list that contains the branding color when
	 *         pressed/selected/active and the disable color when disabled.
	 */
	public static ColorStateList getButtonColorHighlightWithDisable(
			int drawableId, int disableDrawableId) {
		// The "_" separator keeps id pairs distinct. For example, ids 1 and 23 give "..._1_23",
		// while 12 and 3 give "..._12_3".
		String key = BUTTON_HIGHLIGHT_COLOR_WITH_DISABLE
				+ String.valueOf(drawableId) + "_" + String.valueOf(disableDrawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);

		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(R.color.navy_blue);
		int normal = getColor(drawableId);
		int disable = getColor(disableDrawableId);

		// Rows are matched in order, so a disabled view that is also selected, pressed or
		// activated still gets the highlight. The disable color applies only to a disabled view in
		// none of those states.
		colorStateList = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_activated },
				new int[] { -android.R.attr.state_enabled }, new int[] {} },
				new int[] { highlight, highlight, highlight, disable, normal });

		mColorStateListCache.put(key, colorStateList);

		return colorStateList;
	}

	/**
	 * Returns an inverted button highlight color state that uses the MSO
	 * highlight text color when the button is selected, pressed or activated,
	 * or the given color in other cases.
	 * 
	 * @param drawableId
	 *            the color to be used as the normal color.
	 * @return a color state list that contains the highlight color when
	 *         pressed/selected/active.
	 */
	public static ColorStateList getInvertedButtonColorHighlight(int drawableId) {
		String key = INVERTED_BUTTON_HIGHLIGHT_COLOR
				+ String.valueOf(drawableId);
		ColorStateList colorStateList = mColorStateListCache.get(key);

		if (colorStateList != null) {
			return colorStateList;
		}

		int highlight = getColor(R.color.inverseHighlight);
		int normal = getColor(drawableId);

		colorStateList = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_activated }, new int[] {} },
				new int[] { highlight, highlight, highlight, normal });

		mColorStateListCache.put(key, colorStateList);

		return colorStateList;
	}

	/**
	 * Returns a button highlight color drawable state list that uses the MSO
	 * branding color on pressed or activated states and the given color
	 * otherwise. The exit fade duration is set to 100ms.
	 * 
	 * @param drawableId
	 *            the color to be used as the normal color.
	 * @return drawable object with selector.
	 */
	public static StateListDrawable getButtonDrawableHighlight(int drawableId) {
		ColorDrawable highlight = new ColorDrawable(getColor(R.color.navy_blue));
		ColorDrawable normal = new ColorDrawable(getColor(drawableId));
		StateListDrawable drawable = new StateListDrawable();
		// The highlight fades out over 100 ms when the view leaves the pressed or activated state.
		drawable.setExitFadeDuration(100);
		drawable.addState(new int[] { android.R.attr.state_pressed }, highlight);
		drawable.addState(new int[] { android.R.attr.state_activated }, highlight);
		drawable.addState(new int[] { }, normal);
		return drawable;
	}

	/**
	 * Returns the options item drawable with selector based on various states.
	 * State pressed or activated while enabled returns the on image. State
	 * enabled returns the off image and state disabled returns a grey version
	 * of the off image.
	 * 
	 * @param drawableId
	 *            options item id (R.id.{name}) or R.drawable.favorite_selector.
	 * @return drawable object with selector.
	 */
	public static StateListDrawable getOptionsDrawable(int drawableId) {
		Drawable onDrawable, offDrawable, disabledDrawable = null;
		int onDrawableId, offDrawableId, disabledDrawableId;
		StateListDrawable drawable;
		
		// Ids that match no case fall back to the favorite icons. Bitmaps for each image are
		// cached by getDrawable, not here.
		switch (drawableId) {
		case R.id.options_info:
			onDrawableId = R.drawable.icon_info_on;
			offDrawableId = R.drawable.icon_info_off;
			disabledDrawableId = R.drawable.icon_info_off_grey;
			break;
		case R.id.options_favorite:
			onDrawableId = R.drawable.icon_favorite_on;
			offDrawableId = R.drawable.icon_favorite_off;
			disabledDrawableId = R.drawable.icon_favorite_off_grey;
			break;
		case R.id.options_rec:
			onDrawableId = R.drawable.icon_rec_on;
			offDrawableId = R.drawable.icon_rec_off;
			disabledDrawableId = R.drawable.icon_rec_off_grey;
			break;
		case R.id.options_rec_scheduled:
			// A scheduled recording shows the on image in every enabled state, whether pressed or
			// not.
			onDrawableId = R.drawable.icon_rec_on;
			offDrawableId = R.drawable.icon_rec_on;
			disabledDrawableId = R.drawable.icon_rec_off_grey;
			break;
		case R.id.options_rec_bumped:
			onDrawableId = R.drawable.icon_rec_alert_on;
			offDrawableId = R.drawable.icon_rec_alert_off;
			disabledDrawableId = R.drawable.icon_rec_off_grey;
			break;
		case R.id.options_watch:
			onDrawableId = R.drawable.icon_watch_on;
			offDrawableId = R.drawable.icon_watch_off;
			disabledDrawableId = R.drawable.icon_watch_off_grey;
			break;
		case R.id.options_grid:
			onDrawableId = R.drawable.icon_grid_on;
			offDrawableId = R.drawable.icon_grid_off;
			disabledDrawableId = R.drawable.icon_grid_off_grey;
			break;
		case R.drawable.favorite_selector:
			onDrawableId = R.drawable.icon_favorite_on;
			// The selector variant uses the grey image for the enabled off state as well as for
			// disabled.
			offDrawableId = R.drawable.icon_favorite_off_grey;
			disabledDrawableId = R.drawable.icon_favorite_off_grey;
			break;
		default:
			onDrawableId = R.drawable.icon_favorite_on;
			offDrawableId = R.drawable.icon_favorite_off;
			disabledDrawableId = R.drawable.icon_favorite_off_grey;
			break;
		}
		onDrawable = getDrawable(onDrawableId);
		offDrawable = getDrawable(offDrawableId);
		disabledDrawable = getDrawable(disabledDrawableId);

		drawable = new StateListDrawable();
		// Both highlighted rows require enabled, so a disabled view skips them and the enabled
		// row, and ends on the disabled image.
		drawable.addState(
				new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
				onDrawable);
		drawable.addState(
				new int[] { android.R.attr.state_activated, android.R.attr.state_enabled },
				onDrawable);
		drawable.addState(
				new int[] { android.R.attr.state_enabled },
				offDrawable);
		drawable.addState(
				new int[] { -android.R.attr.state_enabled },
				disabledDrawable);

		return drawable;
	}

	/**
	 * Returns a button drawable with selector based on various states.
	 * State pressed, selected, checked or activated returns the on image and
	 * the default state returns the off image.
	 * 
	 * @param drawableId
	 *            on image or selector drawable id
	 * @return drawable with selector.
	 */
	public static StateListDrawable getPressedButtonDrawable(int drawableId) {				
		Drawable selectedDrawable = null, normalDrawable = null;
		int pressedId = 0;
		int offDrawableId;
		StateListDrawable drawable;
		
		// Ids that match no case fall back to the back arrow images.
		switch (drawableId) {
		case R.drawable.more_on:
			pressedId = R.drawable.more_on;
			offDrawableId = R.drawable.more_off;
			break;
		case R.drawable.back_on:
			pressedId = R.drawable.back_on;
			offDrawableId = R.drawable.back_off;
			break;
		case R.drawable.search_on:
			pressedId = R.drawable.search_on;
			offDrawableId = R.drawable.search_off;
			break;
		case R.drawable.arrow_selector:
			pressedId = R.drawable.arrow_right_blue;
			offDrawableId = R.drawable.arrow_right_grey;
			break;
		case R.drawable.check_selector:
			pressedId = R.drawable.check_on;
			// With a transparent off drawable, these icons are visible only while pressed,
			// selected, checked or activated.
			offDrawableId = android.R.color.transparent;
			break;
		case R.drawable.delete_selector:
			pressedId = R.drawable.remove_off;
			offDrawableId = android.R.color.transparent;
			break;
		case R.drawable.bumped_selector:
			pressedId = R.drawable.bumped_large;
			offDrawableId = android.R.color.transparent;
			break;
		case R.drawable.zip_locating_on:
			pressedId = R.drawable.zip_locating_on;
			offDrawableId = R.drawable.zip_locating_off;
			break;
		case R.drawable.arrow_up_on_datepicker:
			pressedId = R.drawable.arrow_up_on_datepicker;
			offDrawableId = R.drawable.arrow_up_grey;
			break;
		case R.drawable.arrow_down_on_datepicker:
			pressedId = R.drawable.arrow_down_on_datepicker;
			offDrawableId = R.drawable.arrow_down_grey;
			break;
		default:
			pressedId = R.drawable.back_on;
			offDrawableId = R.drawable.back_off;
			break;
		}
		selectedDrawable = getDrawable(pressedId);
		normalDrawable = getDrawable(offDrawableId);

		// The empty state row must stay last, or it would hide the highlighted rows.
		drawable = new StateListDrawable();
		drawable.addState(new int[] { android.R.attr.state_pressed }, selectedDrawable);
		drawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		drawable.addState(new int[] { android.R.attr.state_checked }, selectedDrawable);
		drawable.addState(new int[] { android.R.attr.state_activated }, selectedDrawable);
		drawable.addState(new int[] {}, normalDrawable);

		return drawable;
	}

	/**
	 * Gets the color provided by R.color id. For R.color.navy_blue the MSO
	 * branding color is returned and for R.color.inverseHighlight the MSO
	 * highlight text color is returned, if available.
	 * 
	 * @param colorId
	 *            id of color resource
	 * @return the resolved color value
	 */
	public static int getColor(int colorId) {
		// The resource color is the default. Only navy_blue and inverseHighlight are replaced by
		// MSO branding values.
		int color = MainApplication.getContext().getResources().getColor(colorId);

		switch (colorId) {
		case R.color.navy_blue:
			// Any failure leaves the resource color in place: no selected MSO, or a missing or
			// malformed color string. The stored string is used without a leading '#', as in
			// "1A2B3C" or, with alpha, "FF1A2B3C".
			try {
				String colorString = SupportedMSOHelper.getInstance()
						.getMSOBrandingColor(
								SupportedMSOHelper.getInstance()
										.getSelectedMSO().getMsoIdentifier());
				color = Color.parseColor("#" + colorString);
			} catch (Exception ignore) {
			}
			break;
		case R.color.inverseHighlight:
			try {
				String colorString = SupportedMSOHelper.getInstance()
						.getMSOHighlightTextColor(
								SupportedMSOHelper.getInstance()
										.getSelectedMSO().getMsoIdentifier());
				color = Color.parseColor("#" + colorString);
			} catch (Exception ignore) {
			}
			break;
		}
		return color;
	}

	/**
	 * Gets the drawable provided by R.drawable id. Branding images are taken
	 * from the cache; if missing, they are loaded and added to it.
	 * 
	 * @param drawableId
	 *            id of drawable resource
	 * @return a drawable for the given id
	 */
	public static Drawable getDrawable(int drawableId) {
		Bitmap resImage;
		Drawable drawable = null;
		
		// Selector ids are built as state lists from non-selector ids. The recursion through
		// getPressedButtonDrawable or getOptionsDrawable therefore goes only one level deep.
		switch (drawableId) {
		// selector drawables are built as state lists
		case R.drawable.arrow_selector:
			drawable = getPressedButtonDrawable(R.drawable.arrow_selector);
			break;
		case R.drawable.check_selector:
			drawable = getPressedButtonDrawable(R.drawable.check_selector);
			break;
		case R.drawable.delete_selector:
			drawable = getPressedButtonDrawable(R.drawable.delete_selector);
			break;
		case R.drawable.bumped_selector:
			drawable = getPressedButtonDrawable(R.drawable.bumped_selector);
			break;
		case R.drawable.favorite_selector:
			drawable = getOptionsDrawable(R.drawable.favorite_selector);
			break;
		default:
			try {
				// Branding bitmaps are looked up by resource id first. On a miss, the file name
				// comes from DrawableMap and the bitmap is read from the selected MSO's branding
				// folder.
				resImage = mImageCache.get(Integer.valueOf(drawableId));
				if (resImage == null) {
					String resFileName = DrawableMap.getDrawableFilename(drawableId);
					resImage = getDrawableBitmap(resFileName);
				}
				// A bitmap is cached only when it decodes successfully, so a missing branding file
				// is looked up again on every call.
				if (resImage != null) {
					mImageCache.put(drawableId, resImage);
					drawable = new BitmapDrawable(MainApplication.getContext()
							.getResources(), resImage);
				}
			} catch (Exception ignore) {
			}
		}
		
		// make sure we always return a real drawable
		if (drawable == null) {
			// Falls back to the bundled resource when no branding bitmap exists or loading threw.
			drawable = MainApplication.getContext().getResources().getDrawable(drawableId);
		}
		return drawable;
	}

	/**
	 * Gets drawable bitmap for passed drawable resource file name from the
	 * branding assets folder of the selected MSO.
	 * 
	 * @param filename, file name for the drawable
	 * @return the decoded bitmap, or null if not available
	 */
	public static Bitmap getDrawableBitmap(String filename) {
		Bitmap resImage = null;
		FileInputStream fin;

		try {
			// The path is <branding assets folder>/<selected MSO identifier>/<filename>.
			String fileName = Utils.getBrandingAssetsFolderPath() + "/"
					+ SupportedMSOHelper.getInstance().getSelectedMSO()
							.getMsoIdentifier();
			File file = new File(String.format(fileName + "/%s", filename));
			if (file.exists()) {
				fin = new FileInputStream(file);
				// available() is taken as the file length. An empty file leaves resImage null.
				int resLen = fin.available();
				if (resLen > 0) {
					byte[] resbuf = new byte[resLen];
					int totalSize = 0;
					// read may return fewer bytes than requested, so this loops until the buffer
					// is full or the stream ends.
					while (totalSize < resLen) {
						int size = fin.read(resbuf, totalSize, resLen
								- totalSize);
						if (size == -1) {
							break;
						}
						totalSize += size;
					}
					fin.close();
					// decodeByteArray returns null for data it cannot decode, which callers treat
					// the same as a missing file.
					resImage = BitmapFactory.decodeByteArray(resbuf, 0,
							resbuf.length);
				}
				fin.close();
			}
		} catch (Exception ignore) {
		}
		// Returns null when the file is absent, empty or undecodable, or when any step throws.
		return resImage;
	}

	/**
	 * Returns true if Advertisement is enabled. The value is cached after the
	 * first call.
	 * 
	 * @return true if advertisement is enabled.
	 */
	public static boolean isAdvertisementEnabled() {
		// Read once from the selected MSO and kept until clear() runs.
		if (isAdEnabled == null) {
			isAdEnabled = SupportedMSOHelper.getInstance()
					.isAdvertisementEnabledForMSO(
							SupportedMSOHelper.getInstance().getSelectedMSO()
									.getMsoIdentifier());
		}

		return isAdEnabled;
	}
	
	/**
	 * Removes all cached ColorStateList and Bitmaps and resets the cached
	 * advertisement flag. Use this when the theme of the application changes.
	 */
	public static void clear() {
		// Call this after the selected MSO changes, because the cached lists, bitmaps and ad flag
		// all hold values from the previous MSO.
		mColorStateListCache.evictAll();
		mImageCache.evictAll();
		isAdEnabled = null;
	}
}

/*
 * Caches typefaces loaded from app assets in a static map keyed by file name, so each font file is
 * read once; a failed load prints the error, caches nothing and returns null, so a later call
 * tries again.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypeFaceProvider {

	public static final String MUSEOSANS_300 = "museosans_300-webfont.ttf";
	
	private static HashMap<String, Typeface> sTypeFaces = new HashMap<String, Typeface>();

	public static Typeface getTypeFace(Context context, String fileName) {
		Typeface typeFace = sTypeFaces.get(fileName);
		if (typeFace == null) {
			try {
				typeFace = Typeface.createFromAsset(context.getAssets(), fileName);
				sTypeFaces.put(fileName, typeFace);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return typeFace;
	}

}

/*
 * A lazily created singleton that loads each asset font once with Typeface.createFromAsset. Later
 * calls return the stored Typeface for that file name and ignore the context passed in.
 */
package com.caldavex.helpers.cache;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

	private static FontCache mFontHelper;
	private HashMap<String, Typeface> mFonts = new HashMap<String,Typeface>();
	
	
	public static FontCache getInstance() {
		if(mFontHelper == null){
			mFontHelper = new FontCache(); 
		}
		return mFontHelper;
	}

	private FontCache(){}
	
	public Typeface loadFont(String fileName, Context context) {
		if (!mFonts.containsKey(fileName) ) {
			Typeface typeface = Typeface.createFromAsset(context.getAssets(), fileName);

			mFonts.put(fileName, typeface);
		}

		return mFonts.get(fileName); 
	}
}

/*
 * Loads fonts from the assets' typeface folder by short tag and caches each Typeface, so each
 * tag's file is read once. It applies them to TextViews whose view tag names a font. One shared
 * instance is built on the application context rather than the caller's. applyTypeface walks a
 * view tree depth-first, and applyToActivity starts that walk from the content view.
 */
package com.garvonor.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class TypefaceManager {
	
	private static String logTag = "TypefaceManager";

	private static TypefaceManager instance = null;
	
	/**
	 * Fixed map from tag to font file name; a tag missing here falls back to the default typeface.
	 */
	private static Map<String,String> fontFileNames = new HashMap<String,String>();
	static {
        fontFileNames.put("days", "Days-MarkL.ttf");
        fontFileNames.put("regular", "HelveticaNeueLTStd-Md.ttf");
        fontFileNames.put("bold", "HelveticaNeueLTStd-Bd.ttf");
        fontFileNames.put("bold-condensed", "HelveticaNeueLTStd-BdCn.ttf");
        fontFileNames.put("medium_condensed", "helvetica-67-medium-condensed.ttf");
        fontFileNames.put("condensed", "HelveticaNeueLTStd-Cn.ttf");
	}
	
	private Context appContext;
	private Map<String,Typeface> typefaceCache = new HashMap<String,Typeface>();
	
	
	private TypefaceManager(Context appContext) {
		this.appContext = appContext;
	}
	
	public static synchronized TypefaceManager getInstance(Context context) {
		if (instance == null)
			instance = new TypefaceManager(context.getApplicationContext());

		return instance;
	}
	
	public Typeface getTypeface(String tag) {
		Typeface tf = typefaceCache.get(tag);
		// Unknown tags are cached too, as Typeface.DEFAULT, so their error is logged only on the
		// first request.
		if (tf == null) {
			String fileName = fontFileNames.get(tag);
			if (fileName == null) {
				Log.e(logTag, "No typeface name for tag [" + tag + "]");
				tf = Typeface.DEFAULT;
			} else {
				tf = Typeface.createFromAsset(appContext.getAssets(), "typeface/" + fileName);
			}
			typefaceCache.put(tag, tf);
		}
		return tf;
	}
	
	public void applyTypeface(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); i++)
				applyTypeface(viewGroup.getChildAt(i));
		} else {
			// A tag such as "typeface:bold,other" yields "bold": the text after the prefix, up to
			// the first comma.
			String tag = (String)view.getTag();
			if (tag != null) {
				String prefix = "typeface:";
				int idx = tag.indexOf(prefix);
				if (idx >= 0) {
					idx += prefix.length();
					tag = tag.substring(idx);
					idx = tag.indexOf(',');
					if (idx >= 0)
						tag = tag.substring(0, idx);
					// An empty name, as from "typeface:,x", is skipped, and only TextViews receive
					// the font.
					if (tag.length() > 0) {
						if (view instanceof TextView)
							((TextView)view).setTypeface(getTypeface(tag));
					}
				}
			}
		}
	}
	
	public void applyToActivity(Activity activity) {
		applyTypeface(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}

}

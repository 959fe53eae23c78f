package com.ralralor.util;

import android.content.Context;

/**
 * Looks resources up by name in the context's own package, so the plug-in needs no R class. A
 * name that is not in the package gives 0.
 */
public class Utils {

	/**
	 * The id of res/layout/{name}.
	 */
	public static int getLayoutId(Context context, String name) {
		return getResourceId(context, "layout", name);
	}

	/**
	 * The id of the resource of the given type ("id", "layout", "xml", ...) and name.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

}

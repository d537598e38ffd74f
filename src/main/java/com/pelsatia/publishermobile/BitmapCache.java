/*
 * Holds thumbnail bitmaps in one static map keyed by string, shared by all callers in the process.
 */
package com.pelsatia.publishermobile;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Class contains a cache of bitmaps for the document thumbnails.
 * 
 * 
 */
public class BitmapCache {
	
	private static Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	
	public static Bitmap get(String key) {		
		return cache.get(key);
	}
	
	public static void put(String key, final Bitmap value) {		
		cache.put(key, value);
	}
	
	public static boolean containsKey(String key) {
		return cache.containsKey(key);
	}
	
	public static void remove(String key) {
		// The key must be present, since its bitmap is dereferenced here; it is recycled before
		// removal, so callers must not draw it afterwards.
		cache.get(key).recycle();
		cache.remove(key);
	}
}

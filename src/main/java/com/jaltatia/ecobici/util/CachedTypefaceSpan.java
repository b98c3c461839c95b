/*
 * Applies a font from the app's assets/fonts folder to a span of text, setting it on the paint for
 * both measuring and drawing so measured widths match what is drawn. Loaded typefaces sit in a
 * static LRU cache of 12 entries keyed by file name, shared by every instance.
 */
package com.jaltatia.ecobici.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CachedTypefaceSpan extends MetricAffectingSpan {
	private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);
	private Typeface typeface;

	public CachedTypefaceSpan(Context ctx, String typefaceName) {
		typeface = typefaceCache.get(typefaceName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(ctx.getApplicationContext().getAssets(), String.format("fonts/%s", typefaceName));
			typefaceCache.put(typefaceName, typeface);
		}
	}

	@Override
	public void updateDrawState(TextPaint p) {
		p.setTypeface(typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}

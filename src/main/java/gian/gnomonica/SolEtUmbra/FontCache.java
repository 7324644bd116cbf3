package gian.gnomonica.SolEtUmbra;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces read from the app's assets, each made once per asset path and kept.
 */
public class FontCache {

	private static final HashMap<String, Typeface> fonts = new HashMap<>();

	static synchronized Typeface get(String assetPath, Context context) {
		Typeface typeface = fonts.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			fonts.put(assetPath, typeface);
		}
		return typeface;
	}
}

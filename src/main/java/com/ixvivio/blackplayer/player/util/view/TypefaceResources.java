package com.ixvivio.blackplayer.player.util.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the creation and caching of {@link Typeface}s
 */
public final class TypefaceResources {

	// Font names
	/** Name of the custom overridden Roboto Light Font */
	private static final String ROBOTO_LIGHT = "Roboto Light/Regular";

	/** Name of the custom overridden Roboto Light Condensed Font */
	private static final String ROBOTO_CONDENSED = "Roboto Condensed";

	/** Name of the custom typeface Sansation */
	private static final String SANSATION = "Sansation";
	
	/** Name of the custom typeface Myriad */
	private static final String MYRIAD = "Myriad";
	
	/** Name of the custom typeface Helvetica */
	private static final String HELVETICA = "Helvetica";

	/** Key to use if no key is defined */
	private static final String DEFAULT_FONT = ROBOTO_LIGHT;

	// Lock guarding creation of the cached typefaces
	private static final Object mLock = new Object();

	// Static references
	/** SoftReference to regular {@link Typeface} */
	private static SoftReference<Typeface> regular;

	/** SoftReference to condensed {@link Typeface} */
	private static SoftReference<Typeface> condensed;

	/** SoftReference to bold {@link Typeface} */
	private static SoftReference<Typeface> bold;

	/** SoftReference to light {@link Typeface} */
	private static SoftReference<Typeface> light;

	/** SoftReference to medium {@link Typeface} */
	private static SoftReference<Typeface> medium;

	/** SoftReference to thin {@link Typeface} */
	private static SoftReference<Typeface> thin;

	// Static Reference Objects
	/** Reference for custom overridden Roboto Light Font */
	private static final TypefaceReference REF_ROBOTO_LIGHT = new TypefaceReference("fonts/roboto-regular.ttf",
			"fonts/roboto-bold.ttf", "fonts/roboto-light.ttf");

	/** Reference for custom overridden Roboto Condensed Light Font */
	private static final TypefaceReference REF_ROBOTO_CONDENSED = new TypefaceReference("fonts/roboto-condensed.ttf",
			"fonts/roboto-condensed-bold.ttf", "fonts/roboto-condensed.ttf");
	
	/** Reference for the custom typeface Sansation */
	private static final TypefaceReference REF_SANSATION = new TypefaceReference("fonts/Sansation_Regular.ttf",
			"fonts/Sansation_Bold.ttf", "fonts/Sansation_Light.ttf");
	
	/** Reference for the custom typeface Myriad */
	private static final TypefaceReference REF_MYRIAD = new TypefaceReference("fonts/MYRIADPRO-REGULAR.OTF",
			"fonts/MYRIADPRO-BOLD.OTF", "fonts/MYRIADPRO-LIGHT.OTF");
	
	/** Reference for the custom typeface Helvetica */
	private static final TypefaceReference REF_HELVETICA = new TypefaceReference("fonts/HelveticaNeueLTCom-Md.ttf",
			"fonts/HelveticaLTStd-Bold.otf", "fonts/HelveticaNeueLTCom-Md.ttf");
	
	/**
	 * Keys are the values stored under the "main_typeface" preference. getTypeface gives
	 * DEFAULT_FONT for a stored value that is not one of these keys.
	 */
	private static final Map<String, TypefaceReference> typefaceMap;
	
	static {
		// Capacity 8 with the default load factor of 0.75 gives a resize threshold of 6, so the
		// five fonts fit without rehashing.
		typefaceMap = new HashMap<String, TypefaceReference>(8);
		
		typefaceMap.put(ROBOTO_LIGHT, REF_ROBOTO_LIGHT);
		typefaceMap.put(ROBOTO_LIGHT, REF_ROBOTO_LIGHT);
		typefaceMap.put(ROBOTO_CONDENSED, REF_ROBOTO_CONDENSED);
		typefaceMap.put(SANSATION, REF_SANSATION);
		typefaceMap.put(MYRIAD, REF_MYRIAD);
		typefaceMap.put(HELVETICA, REF_HELVETICA);
	}

	/** Private constructor to prevent instantiation of this class */
	private TypefaceResources() {
	}

	/** Releases all created {@link Typeface}s to free memory */
	public static void release() {
		// Only the referents are cleared and the SoftReference fields stay non-null. Each getter
		// then sees get() == null and loads its file again on the next call. Clearing is also what
		// makes a changed font preference take effect, because the getters read the preference
		// only when they create a typeface.
		synchronized (mLock) {
			if (light != null) {
				light.clear();
			}
			if (bold != null) {
				bold.clear();
			}
			if (medium != null) {
				medium.clear();
			}
			if (regular != null) {
				regular.clear();
			}
			if (condensed != null) {
				condensed.clear();
			}
			if (thin != null) {
				thin.clear();
			}
		}
	}

	/**
	 * Describes the font text of the currently used typeface for Typography
	 * objects
	 * 
	 * @param context
	 * @return The key of the {@link TypefaceReference} object.<p> <b>
	 *         {@link TypefaceResources#DEFAULT_FONT} if not found! </b>
	 */
	private static String getTypeface(Context context) {
		// A null context skips the preferences and falls back to DEFAULT_FONT.
		if (context != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The stored string must match a typefaceMap key exactly, including case and the "/"
			// in the default name.
			String fontText = sp.getString("main_typeface", DEFAULT_FONT);
			return typefaceMap.containsKey(fontText) ? fontText : DEFAULT_FONT;
		}
		return DEFAULT_FONT;

	}

	/**
	 * Returns the light {@link Typeface} of the selected font.<p>
	 * Will cater to user settings.
	 * 
	 * @param context
	 * @return light typeface
	 */
	public static Typeface getLight(Context context) {
		Typeface reg;
		// This fast path skips the lock once a typeface is cached. The font preference is read
		// only when the cache is empty, so a cached typeface stays in use after another font is
		// chosen, until release() or garbage collection clears it.
		reg = light != null ? light.get() : null;
		if (reg == null) {
			synchronized (mLock) {
				// The check is repeated under the lock so a thread that waited behind another
				// creator reuses that result and does not read the asset a second time.
				reg = light != null ? light.get() : null;
				if (reg == null) {
					TypefaceReference typefaceRef = typefaceMap.get(getTypeface(context));
					reg = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							typefaceRef.getLight());
					// A soft reference lets the system reclaim the typeface under memory pressure;
					// the next call then rebuilds it from the asset.
					light = new SoftReference<Typeface>(reg);
				}
			}
		}
		return reg;
	}

	/**
	 * Returns the bold {@link Typeface} of the selected font.<p>
	 * Will cater to user settings.
	 * 
	 * @param context
	 * @return bold typeface
	 */
	public static Typeface getBold(Context context) {

		Typeface bold_;
		// This uses the same cached, double-checked pattern as getLight, with the bold file of the
		// selected font.
		bold_ = bold != null ? bold.get() : null;
		if (bold_ == null) {
			synchronized (mLock) {
				bold_ = bold != null ? bold.get() : null;
				if (bold_ == null) {
					TypefaceReference typefaceRef = typefaceMap.get(getTypeface(context));
					bold_ = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							typefaceRef.getBold());
					bold = new SoftReference<Typeface>(bold_);
				}
			}
		}
		return bold_;
	}

	/**
	 * Returns the regular {@link Typeface} of the selected font.<p>
	 * Will cater to user settings.
	 * 
	 * @param context
	 * @return regular typeface
	 */
	public static Typeface getRegular(Context context) {

		Typeface reg;
		// This uses the same cached, double-checked pattern as getLight, with the regular file of
		// the selected font.
		reg = regular != null ? regular.get() : null;
		if (reg == null) {
			synchronized (mLock) {
				reg = regular != null ? regular.get() : null;
				if (reg == null) {
					TypefaceReference typefaceRef = typefaceMap.get(getTypeface(context));
					reg = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							typefaceRef.getRegular());
					regular = new SoftReference<Typeface>(reg);
				}
			}
		}
		return reg;
	}

	/**
	 * @param context
	 * @return Roboto-Condensed
	 */
	@Deprecated
	public Typeface getCondensed(Context context) {

		Typeface cond;
		if (condensed != null && condensed.get() != null) {
			cond = condensed.get();
		} else {
			synchronized (mLock) {
				if (condensed != null && condensed.get() != null) {
					cond = condensed.get();
				} else {
					// This always loads the fixed condensed Roboto file, whatever the font
					// preference holds.
					cond = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							"fonts/roboto-condensed.ttf");
					condensed = new SoftReference<Typeface>(cond);
				}
			}
		}
		return cond;
	}

	/**
	 * @param context
	 * @return Roboto-Medium
	 */
	@Deprecated
	public Typeface getMedium(Context context) {

		Typeface reg;
		if (medium != null && medium.get() != null) {
			reg = medium.get();
		} else {
			synchronized (mLock) {
				if (medium != null && medium.get() != null) {
					reg = medium.get();
				} else {
					// This always loads the fixed Roboto medium file, whatever the font preference
					// holds.
					reg = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							"fonts/roboto-medium.ttf");
					medium = new SoftReference<Typeface>(reg);
				}
			}
		}
		return reg;
	}

	/**
	 * @param context
	 * @return Roboto-Thin
	 */
	@Deprecated
	public Typeface getThin(Context context) {

		Typeface th;
		if (thin != null && thin.get() != null) {
			th = thin.get();
		} else {
			synchronized (mLock) {
				if (thin != null && thin.get() != null) {
					th = thin.get();
				} else {
					// This always loads the fixed Roboto thin file, whatever the font preference
					// holds.
					th = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
							"fonts/roboto-thin.ttf");
					thin = new SoftReference<Typeface>(th);
				}
			}
		}
		return th;
	}
}

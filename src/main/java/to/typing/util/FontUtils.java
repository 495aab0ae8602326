/*
 * Loads typefaces from the app's assets under fonts/ and caches each one in a static field, so
 * later calls reuse it. There are two lookup paths. A numeric font code from 0 to 3 is mapped to a
 * file name by getApplicationFontName and cached in the shared typefaces array, which
 * getAllTypeFaces fills all at once and getTypeface fills one slot at a time. Separately, each
 * per-font getter owns one static field and loads its file on first call through the App
 * instance's assets. The two paths keep separate caches, so the same file, such as
 * Roboto-Light.ttf, can be loaded once by each.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Typeface;

import to.typing.App;
import to.typing.Log;

public class FontUtils {

	private final static String TAG = "FontUtils";	
	/**
	 * Number of numeric font codes and the length of the typefaces array; codes 0 to typefaceCount
	 * - 1 are the ones getApplicationFontName maps without falling back.
	 */
	private static final int typefaceCount = 4;
	/**
	 * Prefix joined to each coded file name; the per-font getters below write the same prefix
	 * inline in their paths.
	 */
	private static final String baseFontPath = "fonts/";
	
	/**
	 * Cache shared by getAllTypeFaces and getTypeface, indexed by font code. It stays null until
	 * one of them runs, and a slot stays null until its font has loaded.
	 */
	private static Typeface[] typefaces;	
	
	/**
	 * Maps a font code to an asset file name under fonts/. Any code outside 0 to 3 falls back to
	 * HelveticaNeue.ttf, the same file as code 0, and logs an error; for example, 7 yields
	 * HelveticaNeue.ttf plus a log line.
	 */
	public static String getApplicationFontName(final int fontValue)
	{
		String fontName;
		switch (fontValue) {
		
		case 0:
			fontName =  "HelveticaNeue.ttf";
			break;
		case 1:
			fontName = "HelveticaNeueBold.ttf";
			break;
		case 2: 
			fontName = "HelveticaNeueMedium.ttf";
			break;
		case 3: 
			fontName = "Roboto-Light.ttf"; 
			break;
		default:
			fontName = "HelveticaNeue.ttf";
			Log.e(TAG, "unknown font type:" + fontValue );
			break;
		}
		
		return fontName;
	}
	
	/**
	 * Builds a fresh array of all four coded typefaces and stores it as the shared cache,
	 * replacing any earlier array and the fonts already loaded in it. A font that fails to load is
	 * logged and its slot left null, so the returned array can contain nulls; getTypeface will try
	 * such a slot again on its next request.
	 */
	public static Typeface[] getAllTypeFaces(final Context context)
	{	
		typefaces = new Typeface[typefaceCount];
		for(int cnt = 0; cnt < typefaceCount; cnt++)
		{
			String fontFileName = baseFontPath + getApplicationFontName(cnt);
			try {
				typefaces[cnt] = Typeface.createFromAsset(context.getAssets(), fontFileName);
			} catch (Exception e) {
				
				Log.e(TAG, "Could not get typeface: " + e.getMessage() + "font:" + fontFileName);
			}
			
		}
		
		return typefaces;
	}	
	
		/**
		 * Returns the cached typeface for a font code, loading it into the shared array on first
		 * request. The code must be 0 to 3, because unlike getApplicationFontName there is no
		 * fallback here. Any other value indexes past the array and throws
		 * ArrayIndexOutOfBoundsException. Load failures are not caught, so they reach the caller
		 * and leave the slot null for a later retry.
		 */
		public static Typeface getTypeface(final Context context, final int type)
		{
			// Creates the array lazily, so this method works whether or not getAllTypeFaces has
			// run first.
			if(typefaces == null)
				typefaces = new Typeface[typefaceCount];
			if(typefaces[type] == null)
			{
				String fontFileName = baseFontPath + getApplicationFontName(type);
				typefaces[type] = Typeface.createFromAsset(context.getAssets(), fontFileName);
			}
			return typefaces[type];
		}
        
        /**
         * One cache field per named font. Each is filled by its own getter below on first call and
         * then kept for the life of the process.
         */
        private static Typeface mAlluraRegular = null;
	private static Typeface mAvenirNextCondensedDemiBold = null;
	private static Typeface mAvenirNextCondensedRegular = null;
	private static Typeface mAvenirNextCondensedUltraLight = null;
	private static Typeface mDistorg = null;
	private static Typeface mEdo = null;
	private static Typeface mExoExtraBoldItalic = null;
	private static Typeface mFuturaMediumItalic = null;
	private static Typeface mGothicUltraOT = null;
	private static Typeface mHelveticaNeueUltraLight = null;
	private static Typeface mHelveticaNeue = null;
	private static Typeface mHelveticaNeueBold = null;
	private static Typeface mHelveticaNeueLight = null;
	private static Typeface mHelveticaNeueMedium = null;
	private static Typeface mJochamRegular = null;
	private static Typeface mNewRockerRegular = null;
	private static Typeface mOldTypography = null;
	private static Typeface mRobotoBold = null;
	private static Typeface mRobotoLight = null;
	private static Typeface mRobotoCondensedBoldItalic = null;
	private static Typeface mRobotoCondensedItalic = null;
	private static Typeface mRobotoCondensedLight = null;
	private static Typeface mRobotoCondensedRegular = null;
	private static Typeface mRochesterRegular = null;
	private static Typeface mShui = null;
	private static Typeface mSpecialEliteRegular = null;
	private static Typeface mSweetLeaf = null;
	private static Typeface mUnibody8ProRegular = null;
	private static Typeface mYataghan = null;
	private static Typeface mYellowtail = null;

	/**
	 * Each getter from here on follows one pattern: if its field is null, it loads the named file
	 * from the App instance's assets and stores it, then returns the field. No Context is passed,
	 * so App.getInstance() must already be available. A load failure is not caught, so it
	 * propagates, the field stays null, and the next call tries again.
	 */
	public static Typeface getTypefaceAlluraRegular() {
		if (mAlluraRegular == null)
			mAlluraRegular = Typeface
					.createFromAsset(App.getInstance().getAssets(),
							"fonts/Allura-Regular.otf");
		return mAlluraRegular;
	}

	public static Typeface getTypefaceAvenirNextCondensedDemiBold() {
		if (mAvenirNextCondensedDemiBold == null)
			mAvenirNextCondensedDemiBold = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/AvenirNextCondensed-DemiBold.otf");
		return mAvenirNextCondensedDemiBold;
	}

	public static Typeface getTypefaceAvenirNextCondensedRegular() {
		if (mAvenirNextCondensedRegular == null)
			mAvenirNextCondensedRegular = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/AvenirNextCondensed-Regular.otf");
		return mAvenirNextCondensedRegular;
	}

	public static Typeface getTypefaceAvenirNextCondensedUltraLight() {
		if (mAvenirNextCondensedUltraLight == null)
			mAvenirNextCondensedUltraLight = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/AvenirNextCondensed-UltraLight.otf");
		return mAvenirNextCondensedUltraLight;
	}

	public static Typeface getTypefaceDistorg() {
		if (mDistorg == null)
			mDistorg = Typeface.createFromAsset(App.getInstance().getAssets(),
					"fonts/distorg.ttf");
		return mDistorg;
	}

	public static Typeface getTypefaceEdo() {
		if (mEdo == null)
			mEdo = Typeface.createFromAsset(App.getInstance().getAssets(),
					"fonts/edo.ttf");
		return mEdo;
	}

	public static Typeface getTypefaceExoExtraBoldItalic() {
		if (mExoExtraBoldItalic == null)
			mExoExtraBoldItalic = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Exo-ExtraBoldItalic.otf");
		return mExoExtraBoldItalic;
	}

	public static Typeface getTypefaceFuturaMediumItalic() {
		if (mFuturaMediumItalic == null)
			mFuturaMediumItalic = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/futura_medium_italic.ttf");
		return mFuturaMediumItalic;
	}

	public static Typeface getTypefaceGothicUltraOT() {
		if (mGothicUltraOT == null)
			mGothicUltraOT = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/gothic_ultra_ot.otf");
		return mGothicUltraOT;
	}

	public static Typeface getTypefaceHelveticaNeueUltraLight() {
		if (mHelveticaNeueUltraLight == null)
			mHelveticaNeueUltraLight = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/HelveticaNeue-UltraLight.ttf");
		return mHelveticaNeueUltraLight;
	}

	/**
	 * Loads the same file as font code 0 in getApplicationFontName but caches it in its own field,
	 * apart from the typefaces array.
	 */
	public static Typeface getTypefaceHelveticaNeue() {
		if (mHelveticaNeue == null)
			mHelveticaNeue = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/HelveticaNeue.ttf");
		return mHelveticaNeue;
	}

	/**
	 * Same file as font code 1, cached separately from the typefaces array.
	 */
	public static Typeface getTypefaceHelveticaNeueBold() {
		if (mHelveticaNeueBold == null)
			mHelveticaNeueBold = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/HelveticaNeueBold.ttf");
		return mHelveticaNeueBold;
	}

	public static Typeface getTypefaceHelveticaNeueLight() {
		if (mHelveticaNeueLight == null)
			mHelveticaNeueLight = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/HelveticaNeueLight.ttf");
		return mHelveticaNeueLight;
	}

	/**
	 * Same file as font code 2, cached separately from the typefaces array.
	 */
	public static Typeface getTypefaceHelveticaNeueMedium() {
		if (mHelveticaNeueMedium == null)
			mHelveticaNeueMedium = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/HelveticaNeueMedium.ttf");
		return mHelveticaNeueMedium;
	}

	public static Typeface getTypefaceJochamRegular() {
		if (mJochamRegular == null)
			mJochamRegular = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Jocham-Regular.otf");
		return mJochamRegular;
	}

	public static Typeface getTypefaceNewRockerRegular() {
		if (mNewRockerRegular == null)
			mNewRockerRegular = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/NewRocker-Regular.otf");
		return mNewRockerRegular;
	}

	public static Typeface getTypefaceOldTypography() {
		if (mOldTypography == null)
			mOldTypography = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/OldTypography.ttf");
		return mOldTypography;
	}

	public static Typeface getTypefaceRobotoBold() {
		if (mRobotoBold == null)
			mRobotoBold = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Roboto-Bold.ttf");
		return mRobotoBold;
	}

	/**
	 * Same file as font code 3, cached separately from the typefaces array.
	 */
	public static Typeface getTypefaceRobotoLight() {
		if (mRobotoLight == null)
			mRobotoLight = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Roboto-Light.ttf");
		return mRobotoLight;
	}

	public static Typeface getTypefaceRobotoCondensedBoldItalic() {
		if (mRobotoCondensedBoldItalic == null)
			mRobotoCondensedBoldItalic = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/RobotoCondensed-BoldItalic.ttf");
		return mRobotoCondensedBoldItalic;
	}

	public static Typeface getTypefaceRobotoCondensedItalic() {
		if (mRobotoCondensedItalic == null)
			mRobotoCondensedItalic = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/RobotoCondensed-Italic.ttf");
		return mRobotoCondensedItalic;
	}

	public static Typeface getTypefaceRobotoCondensedLight() {
		if (mRobotoCondensedLight == null)
			mRobotoCondensedLight = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/RobotoCondensed-Light.ttf");
		return mRobotoCondensedLight;
	}

	public static Typeface getTypefaceRobotoCondensedRegular() {
		if (mRobotoCondensedRegular == null)
			mRobotoCondensedRegular = Typeface.createFromAsset(App
					.getInstance().getAssets(),
					"fonts/RobotoCondensed-Regular.ttf");
		return mRobotoCondensedRegular;
	}

	public static Typeface getTypefaceRochesterRegular() {
		if (mRochesterRegular == null)
			mRochesterRegular = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Rochester-Regular.otf");
		return mRochesterRegular;
	}

	public static Typeface getTypefaceShui() {
		if (mShui == null)
			mShui = Typeface.createFromAsset(App.getInstance().getAssets(),
					"fonts/shui.ttf");
		return mShui;
	}

	public static Typeface getTypefaceSpecialEliteRegular() {
		if (mSpecialEliteRegular == null)
			mSpecialEliteRegular = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/SpecialElite-Regular.ttf");
		return mSpecialEliteRegular;
	}

	public static Typeface getTypefaceSweetLeaf() {
		if (mSweetLeaf == null)
			mSweetLeaf = Typeface.createFromAsset(App.getInstance().getAssets(),
					"fonts/SweetLeaf.ttf");
		return mSweetLeaf;
	}

	public static Typeface getTypefaceUnibody8ProRegular() {
		if (mUnibody8ProRegular == null)
			mUnibody8ProRegular = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Unibody8Pro-Regular.otf");
		return mUnibody8ProRegular;
	}

	public static Typeface getTypefaceYataghan() {
		if (mYataghan == null)
			mYataghan = Typeface.createFromAsset(App.getInstance().getAssets(),
					"fonts/yataghan.ttf");
		return mYataghan;
	}

	/**
	 * A new named font needs both a field in the block above and a getter in this same form.
	 */
	public static Typeface getTypefaceYellowtail() {
		if (mYellowtail == null)
			mYellowtail = Typeface.createFromAsset(App.getInstance()
					.getAssets(), "fonts/Yellowtail.otf");
		return mYellowtail;
	}	
	
}

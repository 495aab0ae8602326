/*
 * Holds one visual template for a message: background color or image resources, font, colors, text
 * alignment, a named image filter and optional left and right extra images. The main constructor
 * parses the string settings once into ready values such as color ints, a float size and a
 * Gravity, and the shorter constructors delegate to it with defaults. The navigation methods step
 * through the shared list from Config.getPingTemplates(), using each template's index as its
 * position, wrapping around and falling back to the first template on failure. The static
 * getFilterByName builds a GPUImage filter group from grayscale filters or tone-curve files in the
 * app's assets.
 */
package to.typing.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import java.io.InputStream;
import java.util.Iterator;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;

/**
 * Visual template: background, font, colors, alignment, filter and optional extra images.
 */
public class PingTemplate {
    /**
     * Case forced on the text; NONE leaves it as typed, and hasFixedCase is true for the other two
     * values.
     */
    public static enum FixedCaseType {
        NONE, UPPERCASE, LOWERCASE
    }

    private static final String TAG = PingTemplate.class.getSimpleName();
    /**
     * Filter names recognised by getFilterByName, compared ignoring case; getFilterByName treats
     * any other name as a curve file name.
     */
    public static String None = "None";
    public static String GrayScale = "GrayScale";
    public static String Freestyle = "Freestyle";
    public static String Moon = "Moon";
    public static String Stone = "Stone";

    private String mName = null;
    private String mBackgroundColor = null;
    private int mBackgroundImage = 0;
    private String mFontName = null;
    private String mFontSize = null;
    private String mFontColor = null;
    private String mHintColor = null;
    private String mAlign = null;
    private int mIndex = 0;
    private String mFilterName = null;
    private int mBackgroundImageSmall = 0;
    public int mBackgroundImageGallery = 0;
    private int mExtraLeftImage = 0;
    private int mExtraRightImage = 0;
    private String mExtraLeftImageAlign = null;
    private String mExtraRightImageAlign = null;

    /**
     * True when a background color string was given; only then does mBackgroundColorColor hold its
     * parsed value, otherwise it stays 0. The fields below are parsed forms of the string
     * settings, computed in the constructor so the getters need no parsing.
     */
    private boolean mIsColor;
    private int mBackgroundColorColor = 0;
    private int mFontColorColor = 0;
    private int mHintColorColor = 0;
    private float mFontSizeSize = 0;
    /**
     * Loaded lazily by getTypeface and cached for later calls.
     */
    private Typeface mTypeface = null;
    /**
     * Gravity derived from mAlign in the constructor.
     */
    private int mTextGravity;
    private boolean mUseDarkText;
    private boolean mAppearsInTextComposer;
    private FixedCaseType mFixedCase = FixedCaseType.NONE;
    private boolean mExtraLeftImageFullHeight;
    private boolean mExtraRightImageFullHeight;

    /**
     * Constructor that supports defining extra images.
     */
    public PingTemplate(String name, String backgroundColor, int background, int backgroundSmall, int backgroundGallery,
            String fontName, String fontSize, String fontColor, String align, boolean usedark, int index,
            String filterName, boolean appearsInTextComposer, FixedCaseType fixedCase, int extraLeftImage,
            String extraLeftImageAlign, boolean extraLeftImageFullHeight, int extraRightImage,
            String extraRightImageAlign, boolean extraRightImageFullHeight) {
        mName = name;

        // A null background color means the template uses its image resources. Only a non-null
        // string is parsed, so it must be in a format Color.parseColor accepts.
        mIsColor = (backgroundColor != null);
        if (mIsColor) {
            mBackgroundColorColor = Color.parseColor(backgroundColor);
        }
        mBackgroundColor = backgroundColor;
        mBackgroundImage = background;
        mBackgroundImageSmall = backgroundSmall;
        mBackgroundImageGallery = backgroundGallery;

        mFontName = fontName;
        mFontSize = fontSize;
        // Font size and font color are parsed unconditionally, so both must be non-null and well
        // formed or construction throws.
        mFontSizeSize = Float.parseFloat(fontSize);
        mFontColor = fontColor;
        mFontColorColor = Color.parseColor(mFontColor);
        // hint color is the font color at half opacity
        final float alpha = .5f;
        // Alpha 0.5 * 255 truncates to 127 (0x7F), which replaces the top byte of the font color:
        // font color #FF336699 gives #7F336699. The string is then parsed back so the string and
        // int forms stay in step.
        mHintColor = String
                .format("#%08X", ((int) (alpha * 255) << 24) | (mFontColorColor & 0x00FFFFFF) & (0xFFFFFFFF));
        mHintColorColor = Color.parseColor(mHintColor);

        mAlign = align;
        // "c" centers both ways and "r" aligns to the end; anything else, including null, aligns
        // to the start. The last two are also vertically centered.
        if (align != null && align.equals("c")) {
            mTextGravity = Gravity.CENTER;
        } else if (align != null && align.equals("r")) {
            mTextGravity = Gravity.END | Gravity.CENTER_VERTICAL;
        } else {
            mTextGravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        mUseDarkText = usedark;
        mIndex = index;
        mFilterName = filterName;
        mAppearsInTextComposer = appearsInTextComposer;
        mFixedCase = fixedCase;
        mExtraLeftImage = extraLeftImage;
        mExtraLeftImageAlign = extraLeftImageAlign;
        mExtraLeftImageFullHeight = extraLeftImageFullHeight;
        mExtraRightImage = extraRightImage;
        mExtraRightImageAlign = extraRightImageAlign;
        mExtraRightImageFullHeight = extraRightImageFullHeight;
    }

    /**
     * Enables declaration of template without specifying extra images.
     */
    public PingTemplate(String name, String backgroundColor, int background, int backgroundSmall, int backgroundGallery,
            String fontName, String fontSize, String fontColor, String align, boolean usedark, int index,
            String filterName) {
        // Delegates with appearsInTextComposer set to true.
        this(name, backgroundColor, background, backgroundSmall, backgroundGallery, fontName, fontSize, fontColor,
                align, usedark, index, filterName, true);
    }

    public PingTemplate(String name, String backgroundColor, int background, int backgroundSmall, int backgroundGallery,
            String fontName, String fontSize, String fontColor, String align, boolean usedark, int index,
            String filterName, boolean appearsInTextComposer) {
        // Fills the rest with defaults: no fixed case, and 0 or null for both extra images, which
        // makes hasExtrasLeft and hasExtrasRight false.
        this(name, backgroundColor, background, backgroundSmall, backgroundGallery, fontName, fontSize, fontColor,
                align, usedark, index, filterName, appearsInTextComposer, FixedCaseType.NONE, 0, null, false, 0, null,
                false);
    }

    public PingTemplate(String name, String backgroundColor, int background, int backgroundSmall, int backgroundGallery,
            String fontName, String fontSize, String fontColor, String align, boolean usedark, int index,
            String filterName, FixedCaseType fixedCase) {
        // Like the constructor above, but with a fixed case and appearsInTextComposer set to true.
        this(name, backgroundColor, background, backgroundSmall, backgroundGallery, fontName, fontSize, fontColor,
                align, usedark, index, filterName, true, fixedCase, 0, null, false, 0, null, false);
    }

    public String getName() {
        return mName;
    }

    public int getBackgroundColorColor() {
        return mBackgroundColorColor;
    }

    /**
     * Replaces the background color; null switches the template to image mode and resets the
     * parsed color to 0.
     */
    public void setBackgroundColor(String newColor) {
        mIsColor = (newColor != null);
        if (mIsColor) {
            mBackgroundColorColor = Color.parseColor(newColor);
        } else {
            mBackgroundColorColor = 0;
        }

        mBackgroundColor = newColor;
    }

    public int getBackgroundImage() {
        return mBackgroundImage;
    }

    public boolean isIsColor() {
        return mIsColor;
    }

    public String getFontName() {
        return mFontName;
    }

    /**
     * On the first call, loads the font from the assets folder fonts/ using the font name, with
     * the App instance supplying the assets; later calls reuse the cached Typeface.
     */
    public Typeface getTypeface() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(App.getInstance().getAssets(), "fonts/" + mFontName);
        }
        return mTypeface;
    }

    public String getFontSize() {
        return mFontSize;
    }

    public float getFontSizeSize() {
        return mFontSizeSize;
    }

    public int getFontColorColor() {
        return mFontColorColor;
    }

    public String getAlign() {
        return mAlign;
    }

    public int getTextGravity() {
        return mTextGravity;
    }

    public boolean isUseDarkText() {
        return mUseDarkText;
    }

    public void setUseDarkText(boolean useDarkText) {
        mUseDarkText = useDarkText;
    }

    public int getIndex() {
        return mIndex;
    }

    public String getFilterName() {
        return mFilterName;
    }

    public int getBackgroundImageSmall() {
        return mBackgroundImageSmall;
    }

    public int getBackgroundImageGallery() {
        return mBackgroundImageGallery;
    }

    public int getHintColorColor() {
        return mHintColorColor;
    }

    public boolean getAppearsInTextComposer() {
        return mAppearsInTextComposer;
    }

    public boolean hasFixedCase() {
        return mFixedCase != FixedCaseType.NONE;
    }

    public FixedCaseType getFixedCaseType() {
        return mFixedCase;
    }

    /**
     * An extra image counts as present only when its resource id is non-zero.
     */
    public boolean hasExtrasLeft() {
        return mExtraLeftImage != 0;
    }

    public int getExtraLeftImage() {
        return mExtraLeftImage;
    }

    public boolean getExtraLeftIsFullHeight() {
        return mExtraLeftImageFullHeight;
    }

    public String getExtraLeftAlign() {
        return mExtraLeftImageAlign;
    }

    public boolean hasExtrasRight() {
        return mExtraRightImage != 0;
    }

    public int getExtraRightImage() {
        return mExtraRightImage;
    }

    public boolean getExtraRightIsFullHeight() {
        return mExtraRightImageFullHeight;
    }

    public String getExtraRightAlign() {
        return mExtraRightImageAlign;
    }

    @Override
    public boolean equals(Object obj) {
        // Two templates are equal when they are the same object or have equal names; all other
        // settings are ignored.
        boolean retVal = (this == obj);
        if (!retVal && obj instanceof PingTemplate) {
            final PingTemplate temp = (PingTemplate) obj;
            retVal = temp.getName().equals(getName());
        }
        return retVal;
    }

    /**
     * Uses mIndex as this template's position in the configured list and wraps around. With 5
     * templates, index 4 gives 5 % 5 = 0, the first one. Any exception falls back to the first
     * template.
     */
    public PingTemplate getNextTemplate() {
        int templateIndex = mIndex;
        int numberOfTemplates = Config.getPingTemplates().size();
        PingTemplate templateToReturn = null;
        try {
            ++templateIndex;
            templateToReturn = Config.getPingTemplates().get(templateIndex % numberOfTemplates);
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong, the next template was not found");
            templateToReturn = Config.getPingTemplates().get(0);
        }
        return templateToReturn;
    }

    /**
     * Walks forward from the next index, wrapping, until it reaches a template whose font name
     * differs from this one, and returns that template. With fonts A, A, B at indexes 0 to 2, a
     * call from index 0 checks index 1 (A), then index 2 (B), and returns index 2.
     */
    public PingTemplate getNextTemplateWithOtherFont() {
        int templateIndex = mIndex;
        int numberOfTemplates = Config.getPingTemplates().size();
        PingTemplate templateToReturn = this;
        try {
            String nextFont = this.getFontName();
            ++templateIndex;
            while (this.getFontName().equals(nextFont)) {
                templateToReturn = Config.getPingTemplates().get(templateIndex % numberOfTemplates);
                nextFont = templateToReturn.getFontName();
                ++templateIndex;
            }
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong, the next template was not found");
            templateToReturn = Config.getPingTemplates().get(0);
        }
        return templateToReturn;
    }

    /**
     * Steps back one index and turns -1 into the last index, so from index 0 with 5 templates it
     * returns index 4.
     */
    public PingTemplate getPreviousTemplate() {
        int templateIndex = mIndex;
        int numberOfTemplates = Config.getPingTemplates().size();
        PingTemplate templateToReturn = null;
        try {
            --templateIndex;
            if (templateIndex < 0) {
                templateIndex = numberOfTemplates - 1;
            }
            templateToReturn = Config.getPingTemplates().get(templateIndex % numberOfTemplates);
        } catch (Exception e) {
            Log.e(TAG, "Something went wrong, the previous template was not found");
            templateToReturn = Config.getPingTemplates().get(0);
        }
        return templateToReturn;
    }

    /**
     * Linear search of the configured list by exact, case-sensitive name. An unknown name logs an
     * error and returns the first template rather than null.
     */
    public static PingTemplate getPingTemplateByName(String name) {
        Iterator<PingTemplate> iterator = Config.getPingTemplates().iterator();
        while (iterator.hasNext()) {
            final PingTemplate pt = iterator.next();
            if (pt.getName().equals(name)) {
                return pt;
            }
        }
        Log.e(TAG, "Error template not found by name ");
        return Config.getPingTemplates().get(0);
    }

    /**
     * Wraps a single name in an array for addFiltersToGroup.
     */
    private static boolean addFilterToGroup(String name, String filterName, GPUImageFilterGroup filterGroup,
            Context mContext) {
        return addFiltersToGroup(name, new String[] { filterName }, filterGroup, mContext);
    }

    /**
     * Adds one filter per name to the group, in array order. The name grayscale (any case) gives a
     * grayscale filter; any other name is read as a tone curve from filters/<name>.acv in the
     * assets. On the first failure it logs and returns false, keeping the filters already added.
     */
    private static boolean addFiltersToGroup(String name, String[] filterNames, GPUImageFilterGroup filterGroup,
            Context mContext) {
        AssetManager aM = mContext.getAssets();
        for (final String filterName : filterNames) {
            if (filterName.equalsIgnoreCase("grayscale")) {
                filterGroup.addFilter(new GPUImageGrayscaleFilter());
            } else {
                try {
                    final InputStream in = aM.open("filters/" + filterName + ".acv");
                    final GPUImageFilter filter = new GPUImageToneCurveFilter();
                    ((GPUImageToneCurveFilter) filter).setFromCurveFileInputStream(in);
                    filterGroup.addFilter(filter);
                    in.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Error importing filter [" + name + "]: " + ex.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * None gives a single pass-through filter, and the known names map to fixed filter lists. Any
     * other name has everything from its first dot onward dropped and is loaded after chrome, so
     * "sepia.acv" loads chrome and then sepia.
     */
    public static GPUImageFilterGroup getFilterByName(Context context, String name) {
        //import filter
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup();
        if (name.equalsIgnoreCase(None)) {
            filterGroup.addFilter(new GPUImageFilter());
        } else {
            if (name.equalsIgnoreCase(GrayScale)) {
                addFilterToGroup(name, "grayscale", filterGroup, context);
            } else if (name.equalsIgnoreCase(Freestyle)) {
                addFilterToGroup(name, "chrome", filterGroup, context);
            } else if (name.equalsIgnoreCase(Moon)) {
                // Filters in a group are applied in the order they were added, so transfer runs
                // before moon here.
                addFiltersToGroup(name, new String[] { "transfer", "moon" }, filterGroup, context);
            } else if (name.equalsIgnoreCase(Stone)) {
                addFiltersToGroup(name, new String[] { "grayscale", "stone" }, filterGroup, context);
            } else {
                addFiltersToGroup(name, new String[] { "chrome", name.split("\\.", -1)[0] }, filterGroup, context);
            }
            // The add results are ignored; if no filter could be loaded, a pass-through filter
            // keeps the group from being empty.
            if (filterGroup.getFilters().size() == 0) {
                filterGroup.addFilter(new GPUImageFilter());
            }
        }
        return filterGroup;
    }
}

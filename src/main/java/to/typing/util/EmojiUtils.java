/*
 * Converts message text between three forms: raw Unicode emoji, a tagged form where each emoji or
 * sticker is written as <img src="name"/>, and displayable text where tags are covered by image
 * spans. A single lazily created instance is initialised once with the application context. That
 * initialisation builds two static maps between each table emoji and its tag, whose name is the
 * emoji's code point in lowercase hex. tagText produces the tagged form and
 * taggedTextToRegularText reverses it, while the emojify methods pass tagged text to Html.fromHtml
 * with image getters that resolve names through getEmojiDrawable. The emotify methods instead scan
 * a Spannable one char at a time for literal tags, attaching ImageSpans over them or reporting
 * their names, offsets and lengths. Names starting with "sp_" that contain "rage", "lion" or
 * "world_cup_2014" resolve to sticker images through StickerMessage; every other name resolves to
 * a "smiley_" drawable in the app package.
 */
package to.typing.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import to.typing.App;
import to.typing.core.widgets.StickerMessage;
import to.typing.ui.ping.PingComposerWriteFragment;

/**
 * The only constructor is private and calls init, so any instance obtained from getInstance
 * already has its getters built and the static tag maps filled.
 */
public class EmojiUtils {

	/**
	 * Every emoji the converter knows, each built from one code point: code points below 0x10000
	 * become one char, the rest a surrogate pair of two chars. Table order is the order in which
	 * tagText replaces entries and the order getEmojiNames reports them. Each entry is used as a
	 * regex in tagText and as a replacement string in taggedTextToRegularText, so an entry must
	 * not contain regex metacharacters, '$' or '\'.
	 */
	private static final String[] mEmojiData = new String[] {
			String.valueOf(Character.toChars(0x1F604)),
			String.valueOf(Character.toChars(0x1F603)),
			String.valueOf(Character.toChars(0x1F600)),
			String.valueOf(Character.toChars(0x1F60A)),
			String.valueOf(Character.toChars(0x263A)),
			String.valueOf(Character.toChars(0x1F609)),
			String.valueOf(Character.toChars(0x1F60D)),
			String.valueOf(Character.toChars(0x1F618)),
			String.valueOf(Character.toChars(0x1F61A)),
			String.valueOf(Character.toChars(0x1F617)),
			String.valueOf(Character.toChars(0x1F619)),
			String.valueOf(Character.toChars(0x1F61C)),
			String.valueOf(Character.toChars(0x1F61D)),
			String.valueOf(Character.toChars(0x1F61B)),
			String.valueOf(Character.toChars(0x1F633)),
			String.valueOf(Character.toChars(0x1F601)),
			String.valueOf(Character.toChars(0x1F614)),
			String.valueOf(Character.toChars(0x1F60C)),
			String.valueOf(Character.toChars(0x1F612)),
			String.valueOf(Character.toChars(0x1F61E)),
			String.valueOf(Character.toChars(0x1F623)),
			String.valueOf(Character.toChars(0x1F622)),
			String.valueOf(Character.toChars(0x1F602)),
			String.valueOf(Character.toChars(0x1F62D)),
			String.valueOf(Character.toChars(0x1F62A)),
			String.valueOf(Character.toChars(0x1F625)),
			String.valueOf(Character.toChars(0x1F630)),
			String.valueOf(Character.toChars(0x1F605)),
			String.valueOf(Character.toChars(0x1F613)),
			String.valueOf(Character.toChars(0x1F629)),
			String.valueOf(Character.toChars(0x1F62B)),
			String.valueOf(Character.toChars(0x1F628)),
			String.valueOf(Character.toChars(0x1F631)),
			String.valueOf(Character.toChars(0x1F620)),
			String.valueOf(Character.toChars(0x1F621)),
			String.valueOf(Character.toChars(0x1F624)),
			String.valueOf(Character.toChars(0x1F616)),
			String.valueOf(Character.toChars(0x1F606)),
			String.valueOf(Character.toChars(0x1F60B)),
			String.valueOf(Character.toChars(0x1F637)),
			String.valueOf(Character.toChars(0x1F60E)),
			String.valueOf(Character.toChars(0x1F634)),
			String.valueOf(Character.toChars(0x1F635)),
			String.valueOf(Character.toChars(0x1F632)),
			String.valueOf(Character.toChars(0x1F61F)),
			String.valueOf(Character.toChars(0x1F626)),
			String.valueOf(Character.toChars(0x1F627)),
			String.valueOf(Character.toChars(0x1F608)),
			String.valueOf(Character.toChars(0x1F47F)),
			String.valueOf(Character.toChars(0x1F62E)),
			String.valueOf(Character.toChars(0x1F62C)),
			String.valueOf(Character.toChars(0x1F610)),
			String.valueOf(Character.toChars(0x1F615)),
			String.valueOf(Character.toChars(0x1F62F)),
			String.valueOf(Character.toChars(0x1F636)),
			String.valueOf(Character.toChars(0x1F607)),
			String.valueOf(Character.toChars(0x1F60F)),
			String.valueOf(Character.toChars(0x1F611)),
			String.valueOf(Character.toChars(0x1F472)),
			String.valueOf(Character.toChars(0x1F473)),
			String.valueOf(Character.toChars(0x1F46E)),
			String.valueOf(Character.toChars(0x1F477)),
			String.valueOf(Character.toChars(0x1F482)),
			String.valueOf(Character.toChars(0x1F476)),
			String.valueOf(Character.toChars(0x1F466)),
			String.valueOf(Character.toChars(0x1F467)),
			String.valueOf(Character.toChars(0x1F468)),
			String.valueOf(Character.toChars(0x1F469)),
			String.valueOf(Character.toChars(0x1F474)),
			String.valueOf(Character.toChars(0x1F475)),
			String.valueOf(Character.toChars(0x1F471)),
			String.valueOf(Character.toChars(0x1F47C)),
			String.valueOf(Character.toChars(0x1F478)),
			String.valueOf(Character.toChars(0x1F63A)),
			String.valueOf(Character.toChars(0x1F638)),
			String.valueOf(Character.toChars(0x1F63B)),
			String.valueOf(Character.toChars(0x1F63D)),
			String.valueOf(Character.toChars(0x1F63C)),
			String.valueOf(Character.toChars(0x1F640)),
			String.valueOf(Character.toChars(0x1F63F)),
			String.valueOf(Character.toChars(0x1F639)),
			String.valueOf(Character.toChars(0x1F63E)),
			String.valueOf(Character.toChars(0x1F479)),
			String.valueOf(Character.toChars(0x1F47A)),
			String.valueOf(Character.toChars(0x1F648)),
			String.valueOf(Character.toChars(0x1F649)),
			String.valueOf(Character.toChars(0x1F64A)),
			String.valueOf(Character.toChars(0x1F480)),
			String.valueOf(Character.toChars(0x1F47D)),
			String.valueOf(Character.toChars(0x1F4A9)),
			String.valueOf(Character.toChars(0x1F525)),
			String.valueOf(Character.toChars(0x2728)),
			String.valueOf(Character.toChars(0x1F31F)),
			String.valueOf(Character.toChars(0x1F4AB)),
			String.valueOf(Character.toChars(0x1F4A5)),
			String.valueOf(Character.toChars(0x1F4A2)),
			String.valueOf(Character.toChars(0x1F4A6)),
			String.valueOf(Character.toChars(0x1F4A7)),
			String.valueOf(Character.toChars(0x1F4A4)),
			String.valueOf(Character.toChars(0x1F4A8)),
			String.valueOf(Character.toChars(0x1F442)),
			String.valueOf(Character.toChars(0x1F440)),
			String.valueOf(Character.toChars(0x1F443)),
			String.valueOf(Character.toChars(0x1F445)),
			String.valueOf(Character.toChars(0x1F444)),
			String.valueOf(Character.toChars(0x1F44D)),
			String.valueOf(Character.toChars(0x1F44E)),
			String.valueOf(Character.toChars(0x1F44C)),
			String.valueOf(Character.toChars(0x1F44A)),
			String.valueOf(Character.toChars(0x270A)),
			String.valueOf(Character.toChars(0x270C)),
			String.valueOf(Character.toChars(0x1F44B)),
			String.valueOf(Character.toChars(0x270B)),
			String.valueOf(Character.toChars(0x1F450)),
			String.valueOf(Character.toChars(0x1F446)),
			String.valueOf(Character.toChars(0x1F447)),
			String.valueOf(Character.toChars(0x1F449)),
			String.valueOf(Character.toChars(0x1F448)),
			String.valueOf(Character.toChars(0x1F64C)),
			String.valueOf(Character.toChars(0x1F64F)),
			String.valueOf(Character.toChars(0x261D)),
			String.valueOf(Character.toChars(0x1F44F)),
			String.valueOf(Character.toChars(0x1F4AA)),
			String.valueOf(Character.toChars(0x1F6B6)),
			String.valueOf(Character.toChars(0x1F3C3)),
			String.valueOf(Character.toChars(0x1F483)),
			String.valueOf(Character.toChars(0x1F46B)),
			String.valueOf(Character.toChars(0x1F46A)),
			String.valueOf(Character.toChars(0x1F46C)),
			String.valueOf(Character.toChars(0x1F46D)),
			String.valueOf(Character.toChars(0x1F48F)),
			String.valueOf(Character.toChars(0x1F491)),
			String.valueOf(Character.toChars(0x1F46F)),
			String.valueOf(Character.toChars(0x1F646)),
			String.valueOf(Character.toChars(0x1F645)),
			String.valueOf(Character.toChars(0x1F481)),
			String.valueOf(Character.toChars(0x1F64B)),
			String.valueOf(Character.toChars(0x1F486)),
			String.valueOf(Character.toChars(0x1F487)),
			String.valueOf(Character.toChars(0x1F485)),
			String.valueOf(Character.toChars(0x1F470)),
			String.valueOf(Character.toChars(0x1F64E)),
			String.valueOf(Character.toChars(0x1F64D)),
			String.valueOf(Character.toChars(0x1F647)),
			String.valueOf(Character.toChars(0x1F3A9)),
			String.valueOf(Character.toChars(0x1F451)),
			String.valueOf(Character.toChars(0x1F452)),
			String.valueOf(Character.toChars(0x1F45F)),
			String.valueOf(Character.toChars(0x1F45E)),
			String.valueOf(Character.toChars(0x1F461)),
			String.valueOf(Character.toChars(0x1F460)),
			String.valueOf(Character.toChars(0x1F462)),
			String.valueOf(Character.toChars(0x1F455)),
			String.valueOf(Character.toChars(0x1F454)),
			String.valueOf(Character.toChars(0x1F45A)),
			String.valueOf(Character.toChars(0x1F457)),
			String.valueOf(Character.toChars(0x1F3BD)),
			String.valueOf(Character.toChars(0x1F456)),
			String.valueOf(Character.toChars(0x1F458)),
			String.valueOf(Character.toChars(0x1F459)),
			String.valueOf(Character.toChars(0x1F4BC)),
			String.valueOf(Character.toChars(0x1F45C)),
			String.valueOf(Character.toChars(0x1F45D)),
			String.valueOf(Character.toChars(0x1F45B)),
			String.valueOf(Character.toChars(0x1F453)),
			String.valueOf(Character.toChars(0x1F380)),
			String.valueOf(Character.toChars(0x1F302)),
			String.valueOf(Character.toChars(0x1F484)),
			String.valueOf(Character.toChars(0x1F49B)),
			String.valueOf(Character.toChars(0x1F499)),
			String.valueOf(Character.toChars(0x1F49C)),
			String.valueOf(Character.toChars(0x1F49A)),
			String.valueOf(Character.toChars(0x2764)),
			String.valueOf(Character.toChars(0x1F494)),
			String.valueOf(Character.toChars(0x1F497)),
			String.valueOf(Character.toChars(0x1F493)),
			String.valueOf(Character.toChars(0x1F495)),
			String.valueOf(Character.toChars(0x1F496)),
			String.valueOf(Character.toChars(0x1F49E)),
			String.valueOf(Character.toChars(0x1F498)),
			String.valueOf(Character.toChars(0x1F48C)),
			String.valueOf(Character.toChars(0x1F48B)),
			String.valueOf(Character.toChars(0x1F48D)),
			String.valueOf(Character.toChars(0x1F48E)),
			String.valueOf(Character.toChars(0x1F464)),
			String.valueOf(Character.toChars(0x1F465)),
			String.valueOf(Character.toChars(0x1F4AC)),
			String.valueOf(Character.toChars(0x1F463)),
			String.valueOf(Character.toChars(0x1F4AD)),
			String.valueOf(Character.toChars(0x1F436)),
			String.valueOf(Character.toChars(0x1F43A)),
			String.valueOf(Character.toChars(0x1F431)),
			String.valueOf(Character.toChars(0x1F42D)),
			String.valueOf(Character.toChars(0x1F439)),
			String.valueOf(Character.toChars(0x1F430)),
			String.valueOf(Character.toChars(0x1F438)),
			String.valueOf(Character.toChars(0x1F42F)),
			String.valueOf(Character.toChars(0x1F428)),
			String.valueOf(Character.toChars(0x1F43B)),
			String.valueOf(Character.toChars(0x1F437)),
			String.valueOf(Character.toChars(0x1F43D)),
			String.valueOf(Character.toChars(0x1F42E)),
			String.valueOf(Character.toChars(0x1F417)),
			String.valueOf(Character.toChars(0x1F435)),
			String.valueOf(Character.toChars(0x1F412)),
			String.valueOf(Character.toChars(0x1F434)),
			String.valueOf(Character.toChars(0x1F411)),
			String.valueOf(Character.toChars(0x1F418)),
			String.valueOf(Character.toChars(0x1F43C)),
			String.valueOf(Character.toChars(0x1F427)),
			String.valueOf(Character.toChars(0x1F426)),
			String.valueOf(Character.toChars(0x1F424)),
			String.valueOf(Character.toChars(0x1F425)),
			String.valueOf(Character.toChars(0x1F423)),
			String.valueOf(Character.toChars(0x1F414)),
			String.valueOf(Character.toChars(0x1F40D)),
			String.valueOf(Character.toChars(0x1F422)),
			String.valueOf(Character.toChars(0x1F41B)),
			String.valueOf(Character.toChars(0x1F41D)),
			String.valueOf(Character.toChars(0x1F41C)),
			String.valueOf(Character.toChars(0x1F41E)),
			String.valueOf(Character.toChars(0x1F40C)),
			String.valueOf(Character.toChars(0x1F419)),
			String.valueOf(Character.toChars(0x1F41A)),
			String.valueOf(Character.toChars(0x1F420)),
			String.valueOf(Character.toChars(0x1F41F)),
			String.valueOf(Character.toChars(0x1F42C)),
			String.valueOf(Character.toChars(0x1F433)),
			String.valueOf(Character.toChars(0x1F40B)),
			String.valueOf(Character.toChars(0x1F404)),
			String.valueOf(Character.toChars(0x1F40F)),
			String.valueOf(Character.toChars(0x1F400)),
			String.valueOf(Character.toChars(0x1F403)),
			String.valueOf(Character.toChars(0x1F405)),
			String.valueOf(Character.toChars(0x1F407)),
			String.valueOf(Character.toChars(0x1F409)),
			String.valueOf(Character.toChars(0x1F40E)),
			String.valueOf(Character.toChars(0x1F410)),
			String.valueOf(Character.toChars(0x1F413)),
			String.valueOf(Character.toChars(0x1F415)),
			String.valueOf(Character.toChars(0x1F416)),
			String.valueOf(Character.toChars(0x1F401)),
			String.valueOf(Character.toChars(0x1F402)),
			String.valueOf(Character.toChars(0x1F432)),
			String.valueOf(Character.toChars(0x1F421)),
			String.valueOf(Character.toChars(0x1F40A)),
			String.valueOf(Character.toChars(0x1F42B)),
			String.valueOf(Character.toChars(0x1F42A)),
			String.valueOf(Character.toChars(0x1F406)),
			String.valueOf(Character.toChars(0x1F408)),
			String.valueOf(Character.toChars(0x1F429)),
			String.valueOf(Character.toChars(0x1F43E)),
			String.valueOf(Character.toChars(0x1F490)),
			String.valueOf(Character.toChars(0x1F338)),
			String.valueOf(Character.toChars(0x1F337)),
			String.valueOf(Character.toChars(0x1F340)),
			String.valueOf(Character.toChars(0x1F339)),
			String.valueOf(Character.toChars(0x1F33B)),
			String.valueOf(Character.toChars(0x1F33A)),
			String.valueOf(Character.toChars(0x1F341)),
			String.valueOf(Character.toChars(0x1F343)),
			String.valueOf(Character.toChars(0x1F342)),
			String.valueOf(Character.toChars(0x1F33F)),
			String.valueOf(Character.toChars(0x1F33E)),
			String.valueOf(Character.toChars(0x1F344)),
			String.valueOf(Character.toChars(0x1F335)),
			String.valueOf(Character.toChars(0x1F334)),
			String.valueOf(Character.toChars(0x1F332)),
			String.valueOf(Character.toChars(0x1F333)),
			String.valueOf(Character.toChars(0x1F330)),
			String.valueOf(Character.toChars(0x1F331)),
			String.valueOf(Character.toChars(0x1F33C)),
			String.valueOf(Character.toChars(0x1F310)),
			String.valueOf(Character.toChars(0x1F31E)),
			String.valueOf(Character.toChars(0x1F31D)),
			String.valueOf(Character.toChars(0x1F31A)),
			String.valueOf(Character.toChars(0x1F311)),
			String.valueOf(Character.toChars(0x1F312)),
			String.valueOf(Character.toChars(0x1F313)),
			String.valueOf(Character.toChars(0x1F314)),
			String.valueOf(Character.toChars(0x1F315)),
			String.valueOf(Character.toChars(0x1F316)),
			String.valueOf(Character.toChars(0x1F317)),
			String.valueOf(Character.toChars(0x1F318)),
			String.valueOf(Character.toChars(0x1F31C)),
			String.valueOf(Character.toChars(0x1F31B)),
			String.valueOf(Character.toChars(0x1F319)),
			String.valueOf(Character.toChars(0x1F30D)),
			String.valueOf(Character.toChars(0x1F30E)),
			String.valueOf(Character.toChars(0x1F30F)),
			String.valueOf(Character.toChars(0x1F30B)),
			String.valueOf(Character.toChars(0x1F30C)),
			String.valueOf(Character.toChars(0x1F320)),
			String.valueOf(Character.toChars(0x2B50)),
			String.valueOf(Character.toChars(0x2600)),
			String.valueOf(Character.toChars(0x26C5)),
			String.valueOf(Character.toChars(0x2601)),
			String.valueOf(Character.toChars(0x26A1)),
			String.valueOf(Character.toChars(0x2614)),
			String.valueOf(Character.toChars(0x2744)),
			String.valueOf(Character.toChars(0x26C4)),
			String.valueOf(Character.toChars(0x1F300)),
			String.valueOf(Character.toChars(0x1F301)),
			String.valueOf(Character.toChars(0x1F308)),
			String.valueOf(Character.toChars(0x1F30A)),
			String.valueOf(Character.toChars(0x1F38D)),
			String.valueOf(Character.toChars(0x1F49D)),
			String.valueOf(Character.toChars(0x1F38E)),
			String.valueOf(Character.toChars(0x1F392)),
			String.valueOf(Character.toChars(0x1F393)),
			String.valueOf(Character.toChars(0x1F38F)),
			String.valueOf(Character.toChars(0x1F386)),
			String.valueOf(Character.toChars(0x1F387)),
			String.valueOf(Character.toChars(0x1F390)),
			String.valueOf(Character.toChars(0x1F391)),
			String.valueOf(Character.toChars(0x1F383)),
			String.valueOf(Character.toChars(0x1F47B)),
			String.valueOf(Character.toChars(0x1F385)),
			String.valueOf(Character.toChars(0x1F384)),
			String.valueOf(Character.toChars(0x1F381)),
			String.valueOf(Character.toChars(0x1F38B)),
			String.valueOf(Character.toChars(0x1F389)),
			String.valueOf(Character.toChars(0x1F38A)),
			String.valueOf(Character.toChars(0x1F388)),
			String.valueOf(Character.toChars(0x1F38C)),
			String.valueOf(Character.toChars(0x1F52E)),
			String.valueOf(Character.toChars(0x1F3A5)),
			String.valueOf(Character.toChars(0x1F4F7)),
			String.valueOf(Character.toChars(0x1F4F9)),
			String.valueOf(Character.toChars(0x1F4FC)),
			String.valueOf(Character.toChars(0x1F4BF)),
			String.valueOf(Character.toChars(0x1F4C0)),
			String.valueOf(Character.toChars(0x1F4BD)),
			String.valueOf(Character.toChars(0x1F4BE)),
			String.valueOf(Character.toChars(0x1F4BB)),
			String.valueOf(Character.toChars(0x1F4F1)),
			String.valueOf(Character.toChars(0x260E)),
			String.valueOf(Character.toChars(0x1F4DE)),
			String.valueOf(Character.toChars(0x1F4DF)),
			String.valueOf(Character.toChars(0x1F4E0)),
			String.valueOf(Character.toChars(0x1F4E1)),
			String.valueOf(Character.toChars(0x1F4FA)),
			String.valueOf(Character.toChars(0x1F4FB)),
			String.valueOf(Character.toChars(0x1F50A)),
			String.valueOf(Character.toChars(0x1F509)),
			String.valueOf(Character.toChars(0x1F508)),
			String.valueOf(Character.toChars(0x1F507)),
			String.valueOf(Character.toChars(0x1F514)),
			String.valueOf(Character.toChars(0x1F515)),
			String.valueOf(Character.toChars(0x1F4E2)),
			String.valueOf(Character.toChars(0x1F4E3)),
			String.valueOf(Character.toChars(0x23F3)),
			String.valueOf(Character.toChars(0x231B)),
			String.valueOf(Character.toChars(0x23F0)),
			String.valueOf(Character.toChars(0x231A)),
			String.valueOf(Character.toChars(0x1F513)),
			String.valueOf(Character.toChars(0x1F512)),
			String.valueOf(Character.toChars(0x1F50F)),
			String.valueOf(Character.toChars(0x1F510)),
			String.valueOf(Character.toChars(0x1F511)),
			String.valueOf(Character.toChars(0x1F50E)),
			String.valueOf(Character.toChars(0x1F4A1)),
			String.valueOf(Character.toChars(0x1F526)),
			String.valueOf(Character.toChars(0x1F506)),
			String.valueOf(Character.toChars(0x1F505)),
			String.valueOf(Character.toChars(0x1F50C)),
			String.valueOf(Character.toChars(0x1F50B)),
			String.valueOf(Character.toChars(0x1F50D)),
			String.valueOf(Character.toChars(0x1F6C1)),
			String.valueOf(Character.toChars(0x1F6C0)),
			String.valueOf(Character.toChars(0x1F6BF)),
			String.valueOf(Character.toChars(0x1F6BD)),
			String.valueOf(Character.toChars(0x1F527)),
			String.valueOf(Character.toChars(0x1F529)),
			String.valueOf(Character.toChars(0x1F528)),
			String.valueOf(Character.toChars(0x1F6AA)),
			String.valueOf(Character.toChars(0x1F6AC)),
			String.valueOf(Character.toChars(0x1F4A3)),
			String.valueOf(Character.toChars(0x1F52B)),
			String.valueOf(Character.toChars(0x1F52A)),
			String.valueOf(Character.toChars(0x1F48A)),
			String.valueOf(Character.toChars(0x1F489)),
			String.valueOf(Character.toChars(0x1F4B0)),
			String.valueOf(Character.toChars(0x1F4B4)),
			String.valueOf(Character.toChars(0x1F4B5)),
			String.valueOf(Character.toChars(0x1F4B7)),
			String.valueOf(Character.toChars(0x1F4B6)),
			String.valueOf(Character.toChars(0x1F4B3)),
			String.valueOf(Character.toChars(0x1F4B8)),
			String.valueOf(Character.toChars(0x1F4F2)),
			String.valueOf(Character.toChars(0x1F4E7)),
			String.valueOf(Character.toChars(0x1F4E5)),
			String.valueOf(Character.toChars(0x1F4E4)),
			String.valueOf(Character.toChars(0x2709)),
			String.valueOf(Character.toChars(0x1F4E9)),
			String.valueOf(Character.toChars(0x1F4E8)),
			String.valueOf(Character.toChars(0x1F4EF)),
			String.valueOf(Character.toChars(0x1F4EB)),
			String.valueOf(Character.toChars(0x1F4EA)),
			String.valueOf(Character.toChars(0x1F4EC)),
			String.valueOf(Character.toChars(0x1F4ED)),
			String.valueOf(Character.toChars(0x1F4EE)),
			String.valueOf(Character.toChars(0x1F4E6)),
			String.valueOf(Character.toChars(0x1F4DD)),
			String.valueOf(Character.toChars(0x1F4C4)),
			String.valueOf(Character.toChars(0x1F4C3)),
			String.valueOf(Character.toChars(0x1F4D1)),
			String.valueOf(Character.toChars(0x1F4CA)),
			String.valueOf(Character.toChars(0x1F4C8)),
			String.valueOf(Character.toChars(0x1F4C9)),
			String.valueOf(Character.toChars(0x1F4DC)),
			String.valueOf(Character.toChars(0x1F4CB)),
			String.valueOf(Character.toChars(0x1F4C5)),
			String.valueOf(Character.toChars(0x1F4C6)),
			String.valueOf(Character.toChars(0x1F4C7)),
			String.valueOf(Character.toChars(0x1F4C1)),
			String.valueOf(Character.toChars(0x1F4C2)),
			String.valueOf(Character.toChars(0x2702)),
			String.valueOf(Character.toChars(0x1F4CC)),
			String.valueOf(Character.toChars(0x1F4CE)),
			String.valueOf(Character.toChars(0x2712)),
			String.valueOf(Character.toChars(0x270F)),
			String.valueOf(Character.toChars(0x1F4CF)),
			String.valueOf(Character.toChars(0x1F4D0)),
			String.valueOf(Character.toChars(0x1F4D5)),
			String.valueOf(Character.toChars(0x1F4D7)),
			String.valueOf(Character.toChars(0x1F4D8)),
			String.valueOf(Character.toChars(0x1F4D9)),
			String.valueOf(Character.toChars(0x1F4D3)),
			String.valueOf(Character.toChars(0x1F4D4)),
			String.valueOf(Character.toChars(0x1F4D2)),
			String.valueOf(Character.toChars(0x1F4DA)),
			String.valueOf(Character.toChars(0x1F4D6)),
			String.valueOf(Character.toChars(0x1F516)),
			String.valueOf(Character.toChars(0x1F4DB)),
			String.valueOf(Character.toChars(0x1F52C)),
			String.valueOf(Character.toChars(0x1F52D)),
			String.valueOf(Character.toChars(0x1F4F0)),
			String.valueOf(Character.toChars(0x1F3A8)),
			String.valueOf(Character.toChars(0x1F3AC)),
			String.valueOf(Character.toChars(0x1F3A4)),
			String.valueOf(Character.toChars(0x1F3A7)),
			String.valueOf(Character.toChars(0x1F3BC)),
			String.valueOf(Character.toChars(0x1F3B5)),
			String.valueOf(Character.toChars(0x1F3B6)),
			String.valueOf(Character.toChars(0x1F3B9)),
			String.valueOf(Character.toChars(0x1F3BB)),
			String.valueOf(Character.toChars(0x1F3BA)),
			String.valueOf(Character.toChars(0x1F3B7)),
			String.valueOf(Character.toChars(0x1F3B8)),
			String.valueOf(Character.toChars(0x1F47E)),
			String.valueOf(Character.toChars(0x1F3AE)),
			String.valueOf(Character.toChars(0x1F0CF)),
			String.valueOf(Character.toChars(0x1F3B4)),
			String.valueOf(Character.toChars(0x1F004)),
			String.valueOf(Character.toChars(0x1F3B2)),
			String.valueOf(Character.toChars(0x1F3AF)),
			String.valueOf(Character.toChars(0x1F3C8)),
			String.valueOf(Character.toChars(0x1F3C0)),
			String.valueOf(Character.toChars(0x26BD)),
			String.valueOf(Character.toChars(0x26BE)),
			String.valueOf(Character.toChars(0x1F3BE)),
			String.valueOf(Character.toChars(0x1F3B1)),
			String.valueOf(Character.toChars(0x1F3C9)),
			String.valueOf(Character.toChars(0x1F3B3)),
			String.valueOf(Character.toChars(0x26F3)),
			String.valueOf(Character.toChars(0x1F6B5)),
			String.valueOf(Character.toChars(0x1F6B4)),
			String.valueOf(Character.toChars(0x1F3C1)),
			String.valueOf(Character.toChars(0x1F3C7)),
			String.valueOf(Character.toChars(0x1F3C6)),
			String.valueOf(Character.toChars(0x1F3BF)),
			String.valueOf(Character.toChars(0x1F3C2)),
			String.valueOf(Character.toChars(0x1F3CA)),
			String.valueOf(Character.toChars(0x1F3C4)),
			String.valueOf(Character.toChars(0x1F3A3)),
			String.valueOf(Character.toChars(0x2615)),
			String.valueOf(Character.toChars(0x1F375)),
			String.valueOf(Character.toChars(0x1F376)),
			String.valueOf(Character.toChars(0x1F37C)),
			String.valueOf(Character.toChars(0x1F37A)),
			String.valueOf(Character.toChars(0x1F37B)),
			String.valueOf(Character.toChars(0x1F378)),
			String.valueOf(Character.toChars(0x1F379)),
			String.valueOf(Character.toChars(0x1F377)),
			String.valueOf(Character.toChars(0x1F374)),
			String.valueOf(Character.toChars(0x1F355)),
			String.valueOf(Character.toChars(0x1F354)),
			String.valueOf(Character.toChars(0x1F35F)),
			String.valueOf(Character.toChars(0x1F357)),
			String.valueOf(Character.toChars(0x1F356)),
			String.valueOf(Character.toChars(0x1F35D)),
			String.valueOf(Character.toChars(0x1F35B)),
			String.valueOf(Character.toChars(0x1F364)),
			String.valueOf(Character.toChars(0x1F371)),
			String.valueOf(Character.toChars(0x1F363)),
			String.valueOf(Character.toChars(0x1F365)),
			String.valueOf(Character.toChars(0x1F359)),
			String.valueOf(Character.toChars(0x1F358)),
			String.valueOf(Character.toChars(0x1F35A)),
			String.valueOf(Character.toChars(0x1F35C)),
			String.valueOf(Character.toChars(0x1F372)),
			String.valueOf(Character.toChars(0x1F362)),
			String.valueOf(Character.toChars(0x1F361)),
			String.valueOf(Character.toChars(0x1F373)),
			String.valueOf(Character.toChars(0x1F35E)),
			String.valueOf(Character.toChars(0x1F369)),
			String.valueOf(Character.toChars(0x1F36E)),
			String.valueOf(Character.toChars(0x1F366)),
			String.valueOf(Character.toChars(0x1F368)),
			String.valueOf(Character.toChars(0x1F367)),
			String.valueOf(Character.toChars(0x1F382)),
			String.valueOf(Character.toChars(0x1F370)),
			String.valueOf(Character.toChars(0x1F36A)),
			String.valueOf(Character.toChars(0x1F36B)),
			String.valueOf(Character.toChars(0x1F36C)),
			String.valueOf(Character.toChars(0x1F36D)),
			String.valueOf(Character.toChars(0x1F36F)),
			String.valueOf(Character.toChars(0x1F34E)),
			String.valueOf(Character.toChars(0x1F34F)),
			String.valueOf(Character.toChars(0x1F34A)),
			String.valueOf(Character.toChars(0x1F34B)),
			String.valueOf(Character.toChars(0x1F352)),
			String.valueOf(Character.toChars(0x1F347)),
			String.valueOf(Character.toChars(0x1F349)),
			String.valueOf(Character.toChars(0x1F353)),
			String.valueOf(Character.toChars(0x1F351)),
			String.valueOf(Character.toChars(0x1F348)),
			String.valueOf(Character.toChars(0x1F34C)),
			String.valueOf(Character.toChars(0x1F350)),
			String.valueOf(Character.toChars(0x1F34D)),
			String.valueOf(Character.toChars(0x1F360)),
			String.valueOf(Character.toChars(0x1F346)),
			String.valueOf(Character.toChars(0x1F345)),
			String.valueOf(Character.toChars(0x1F33D)),
			String.valueOf(Character.toChars(0x1F3E0)),
			String.valueOf(Character.toChars(0x1F3E1)),
			String.valueOf(Character.toChars(0x1F3EB)),
			String.valueOf(Character.toChars(0x1F3E2)),
			String.valueOf(Character.toChars(0x1F3E3)),
			String.valueOf(Character.toChars(0x1F3E5)),
			String.valueOf(Character.toChars(0x1F3E6)),
			String.valueOf(Character.toChars(0x1F3EA)),
			String.valueOf(Character.toChars(0x1F3E9)),
			String.valueOf(Character.toChars(0x1F3E8)),
			String.valueOf(Character.toChars(0x1F492)),
			String.valueOf(Character.toChars(0x26EA)),
			String.valueOf(Character.toChars(0x1F3EC)),
			String.valueOf(Character.toChars(0x1F3E4)),
			String.valueOf(Character.toChars(0x1F307)),
			String.valueOf(Character.toChars(0x1F306)),
			String.valueOf(Character.toChars(0x1F3EF)),
			String.valueOf(Character.toChars(0x1F3F0)),
			String.valueOf(Character.toChars(0x26FA)),
			String.valueOf(Character.toChars(0x1F3ED)),
			String.valueOf(Character.toChars(0x1F5FC)),
			String.valueOf(Character.toChars(0x1F5FE)),
			String.valueOf(Character.toChars(0x1F5FB)),
			String.valueOf(Character.toChars(0x1F304)),
			String.valueOf(Character.toChars(0x1F305)),
			String.valueOf(Character.toChars(0x1F303)),
			String.valueOf(Character.toChars(0x1F5FD)),
			String.valueOf(Character.toChars(0x1F309)),
			String.valueOf(Character.toChars(0x1F3A0)),
			String.valueOf(Character.toChars(0x1F3A1)),
			String.valueOf(Character.toChars(0x26F2)),
			String.valueOf(Character.toChars(0x1F3A2)),
			String.valueOf(Character.toChars(0x1F6A2)),
			String.valueOf(Character.toChars(0x26F5)),
			String.valueOf(Character.toChars(0x1F6A4)),
			String.valueOf(Character.toChars(0x1F6A3)),
			String.valueOf(Character.toChars(0x2693)),
			String.valueOf(Character.toChars(0x1F680)),
			String.valueOf(Character.toChars(0x2708)),
			String.valueOf(Character.toChars(0x1F4BA)),
			String.valueOf(Character.toChars(0x1F681)),
			String.valueOf(Character.toChars(0x1F682)),
			String.valueOf(Character.toChars(0x1F68A)),
			String.valueOf(Character.toChars(0x1F689)),
			String.valueOf(Character.toChars(0x1F69E)),
			String.valueOf(Character.toChars(0x1F686)),
			String.valueOf(Character.toChars(0x1F684)),
			String.valueOf(Character.toChars(0x1F685)),
			String.valueOf(Character.toChars(0x1F688)),
			String.valueOf(Character.toChars(0x1F687)),
			String.valueOf(Character.toChars(0x1F69D)),
			String.valueOf(Character.toChars(0x1F68B)),
			String.valueOf(Character.toChars(0x1F683)),
			String.valueOf(Character.toChars(0x1F68E)),
			String.valueOf(Character.toChars(0x1F68C)),
			String.valueOf(Character.toChars(0x1F68D)),
			String.valueOf(Character.toChars(0x1F699)),
			String.valueOf(Character.toChars(0x1F698)),
			String.valueOf(Character.toChars(0x1F697)),
			String.valueOf(Character.toChars(0x1F695)),
			String.valueOf(Character.toChars(0x1F696)),
			String.valueOf(Character.toChars(0x1F69B)),
			String.valueOf(Character.toChars(0x1F69A)),
			String.valueOf(Character.toChars(0x1F6A8)),
			String.valueOf(Character.toChars(0x1F693)),
			String.valueOf(Character.toChars(0x1F694)),
			String.valueOf(Character.toChars(0x1F692)),
			String.valueOf(Character.toChars(0x1F691)),
			String.valueOf(Character.toChars(0x1F690)),
			String.valueOf(Character.toChars(0x1F6B2)),
			String.valueOf(Character.toChars(0x1F6A1)),
			String.valueOf(Character.toChars(0x1F69F)),
			String.valueOf(Character.toChars(0x1F6A0)),
			String.valueOf(Character.toChars(0x1F69C)),
			String.valueOf(Character.toChars(0x1F488)),
			String.valueOf(Character.toChars(0x1F68F)),
			String.valueOf(Character.toChars(0x1F3AB)),
			String.valueOf(Character.toChars(0x1F6A6)),
			String.valueOf(Character.toChars(0x1F6A5)),
			String.valueOf(Character.toChars(0x26A0)),
			String.valueOf(Character.toChars(0x1F6A7)),
			String.valueOf(Character.toChars(0x1F530)),
			String.valueOf(Character.toChars(0x26FD)),
			String.valueOf(Character.toChars(0x1F3EE)),
			String.valueOf(Character.toChars(0x1F3B0)),
			String.valueOf(Character.toChars(0x2668)),
			String.valueOf(Character.toChars(0x1F5FF)),
			String.valueOf(Character.toChars(0x1F3AA)),
			String.valueOf(Character.toChars(0x1F3AD)),
			String.valueOf(Character.toChars(0x1F4CD)),
			String.valueOf(Character.toChars(0x1F6A9)),
			String.valueOf(Character.toChars(0x1F1EF)),
			String.valueOf(Character.toChars(0x1F1F0)),
			String.valueOf(Character.toChars(0x1F1E9)),
			String.valueOf(Character.toChars(0x1F1E8)),
			String.valueOf(Character.toChars(0x1F1FA)),
			String.valueOf(Character.toChars(0x1F1EB)),
			String.valueOf(Character.toChars(0x1F1EA)),
			String.valueOf(Character.toChars(0x1F1EE)),
			String.valueOf(Character.toChars(0x1F1F7)),
			String.valueOf(Character.toChars(0x1F1EC)),
			String.valueOf(Character.toChars(0x1F51F)),
			String.valueOf(Character.toChars(0x1F522)),
			String.valueOf(Character.toChars(0x1F523)),
			String.valueOf(Character.toChars(0x2B06)),
			String.valueOf(Character.toChars(0x2B07)),
			String.valueOf(Character.toChars(0x2B05)),
			String.valueOf(Character.toChars(0x27A1)),
			String.valueOf(Character.toChars(0x1F520)),
			String.valueOf(Character.toChars(0x1F521)),
			String.valueOf(Character.toChars(0x1F524)),
			String.valueOf(Character.toChars(0x2197)),
			String.valueOf(Character.toChars(0x2196)),
			String.valueOf(Character.toChars(0x2198)),
			String.valueOf(Character.toChars(0x2199)),
			String.valueOf(Character.toChars(0x2194)),
			String.valueOf(Character.toChars(0x2195)),
			String.valueOf(Character.toChars(0x1F504)),
			String.valueOf(Character.toChars(0x25C0)),
			String.valueOf(Character.toChars(0x25B6)),
			String.valueOf(Character.toChars(0x1F53C)),
			String.valueOf(Character.toChars(0x1F53D)),
			String.valueOf(Character.toChars(0x21A9)),
			String.valueOf(Character.toChars(0x21AA)),
			String.valueOf(Character.toChars(0x2139)),
			String.valueOf(Character.toChars(0x23EA)),
			String.valueOf(Character.toChars(0x23E9)),
			String.valueOf(Character.toChars(0x23EB)),
			String.valueOf(Character.toChars(0x23EC)),
			String.valueOf(Character.toChars(0x2935)),
			String.valueOf(Character.toChars(0x2934)),
			String.valueOf(Character.toChars(0x1F197)),
			String.valueOf(Character.toChars(0x1F500)),
			String.valueOf(Character.toChars(0x1F501)),
			String.valueOf(Character.toChars(0x1F502)),
			String.valueOf(Character.toChars(0x1F195)),
			String.valueOf(Character.toChars(0x1F199)),
			String.valueOf(Character.toChars(0x1F192)),
			String.valueOf(Character.toChars(0x1F193)),
			String.valueOf(Character.toChars(0x1F196)),
			String.valueOf(Character.toChars(0x1F4F6)),
			String.valueOf(Character.toChars(0x1F3A6)),
			String.valueOf(Character.toChars(0x1F201)),
			String.valueOf(Character.toChars(0x1F22F)),
			String.valueOf(Character.toChars(0x1F233)),
			String.valueOf(Character.toChars(0x1F235)),
			String.valueOf(Character.toChars(0x1F234)),
			String.valueOf(Character.toChars(0x1F232)),
			String.valueOf(Character.toChars(0x1F250)),
			String.valueOf(Character.toChars(0x1F239)),
			String.valueOf(Character.toChars(0x1F23A)),
			String.valueOf(Character.toChars(0x1F236)),
			String.valueOf(Character.toChars(0x1F21A)),
			String.valueOf(Character.toChars(0x1F6BB)),
			String.valueOf(Character.toChars(0x1F6B9)),
			String.valueOf(Character.toChars(0x1F6BA)),
			String.valueOf(Character.toChars(0x1F6BC)),
			String.valueOf(Character.toChars(0x1F6BE)),
			String.valueOf(Character.toChars(0x1F6B0)),
			String.valueOf(Character.toChars(0x1F6AE)),
			String.valueOf(Character.toChars(0x1F17F)),
			String.valueOf(Character.toChars(0x267F)),
			String.valueOf(Character.toChars(0x1F6AD)),
			String.valueOf(Character.toChars(0x1F237)),
			String.valueOf(Character.toChars(0x1F238)),
			String.valueOf(Character.toChars(0x1F202)),
			String.valueOf(Character.toChars(0x24C2)),
			String.valueOf(Character.toChars(0x1F6C2)),
			String.valueOf(Character.toChars(0x1F6C4)),
			String.valueOf(Character.toChars(0x1F6C5)),
			String.valueOf(Character.toChars(0x1F6C3)),
			String.valueOf(Character.toChars(0x1F251)),
			String.valueOf(Character.toChars(0x3299)),
			String.valueOf(Character.toChars(0x3297)),
			String.valueOf(Character.toChars(0x1F191)),
			String.valueOf(Character.toChars(0x1F198)),
			String.valueOf(Character.toChars(0x1F194)),
			String.valueOf(Character.toChars(0x1F6AB)),
			String.valueOf(Character.toChars(0x1F51E)),
			String.valueOf(Character.toChars(0x1F4F5)),
			String.valueOf(Character.toChars(0x1F6AF)),
			String.valueOf(Character.toChars(0x1F6B1)),
			String.valueOf(Character.toChars(0x1F6B3)),
			String.valueOf(Character.toChars(0x1F6B7)),
			String.valueOf(Character.toChars(0x1F6B8)),
			String.valueOf(Character.toChars(0x26D4)),
			String.valueOf(Character.toChars(0x2733)),
			String.valueOf(Character.toChars(0x2747)),
			String.valueOf(Character.toChars(0x274E)),
			String.valueOf(Character.toChars(0x2705)),
			String.valueOf(Character.toChars(0x2734)),
			String.valueOf(Character.toChars(0x1F49F)),
			String.valueOf(Character.toChars(0x1F19A)),
			String.valueOf(Character.toChars(0x1F4F3)),
			String.valueOf(Character.toChars(0x1F4F4)),
			String.valueOf(Character.toChars(0x1F170)),
			String.valueOf(Character.toChars(0x1F171)),
			String.valueOf(Character.toChars(0x1F18E)),
			String.valueOf(Character.toChars(0x1F17E)),
			String.valueOf(Character.toChars(0x1F4A0)),
			String.valueOf(Character.toChars(0x27BF)),
			String.valueOf(Character.toChars(0x267B)),
			String.valueOf(Character.toChars(0x2648)),
			String.valueOf(Character.toChars(0x2649)),
			String.valueOf(Character.toChars(0x264A)),
			String.valueOf(Character.toChars(0x264B)),
			String.valueOf(Character.toChars(0x264C)),
			String.valueOf(Character.toChars(0x264D)),
			String.valueOf(Character.toChars(0x264E)),
			String.valueOf(Character.toChars(0x264F)),
			String.valueOf(Character.toChars(0x2650)),
			String.valueOf(Character.toChars(0x2651)),
			String.valueOf(Character.toChars(0x2652)),
			String.valueOf(Character.toChars(0x2653)),
			String.valueOf(Character.toChars(0x26CE)),
			String.valueOf(Character.toChars(0x1F52F)),
			String.valueOf(Character.toChars(0x1F3E7)),
			String.valueOf(Character.toChars(0x1F4B9)),
			String.valueOf(Character.toChars(0x1F4B2)),
			String.valueOf(Character.toChars(0x1F4B1)),
			String.valueOf(Character.toChars(0x2122)),
			String.valueOf(Character.toChars(0x303D)),
			String.valueOf(Character.toChars(0x3030)),
			String.valueOf(Character.toChars(0x1F51D)),
			String.valueOf(Character.toChars(0x1F51A)),
			String.valueOf(Character.toChars(0x1F519)),
			String.valueOf(Character.toChars(0x1F51B)),
			String.valueOf(Character.toChars(0x1F51C)),
			String.valueOf(Character.toChars(0x274C)),
			String.valueOf(Character.toChars(0x2B55)),
			String.valueOf(Character.toChars(0x2757)),
			String.valueOf(Character.toChars(0x2753)),
			String.valueOf(Character.toChars(0x2755)),
			String.valueOf(Character.toChars(0x2754)),
			String.valueOf(Character.toChars(0x1F503)),
			String.valueOf(Character.toChars(0x1F55B)),
			String.valueOf(Character.toChars(0x1F567)),
			String.valueOf(Character.toChars(0x1F550)),
			String.valueOf(Character.toChars(0x1F55C)),
			String.valueOf(Character.toChars(0x1F551)),
			String.valueOf(Character.toChars(0x1F55D)),
			String.valueOf(Character.toChars(0x1F552)),
			String.valueOf(Character.toChars(0x1F55E)),
			String.valueOf(Character.toChars(0x1F553)),
			String.valueOf(Character.toChars(0x1F55F)),
			String.valueOf(Character.toChars(0x1F554)),
			String.valueOf(Character.toChars(0x1F560)),
			String.valueOf(Character.toChars(0x1F555)),
			String.valueOf(Character.toChars(0x1F556)),
			String.valueOf(Character.toChars(0x1F557)),
			String.valueOf(Character.toChars(0x1F558)),
			String.valueOf(Character.toChars(0x1F559)),
			String.valueOf(Character.toChars(0x1F55A)),
			String.valueOf(Character.toChars(0x1F561)),
			String.valueOf(Character.toChars(0x1F562)),
			String.valueOf(Character.toChars(0x1F563)),
			String.valueOf(Character.toChars(0x1F564)),
			String.valueOf(Character.toChars(0x1F565)),
			String.valueOf(Character.toChars(0x1F566)),
			String.valueOf(Character.toChars(0x2716)),
			String.valueOf(Character.toChars(0x2795)),
			String.valueOf(Character.toChars(0x2796)),
			String.valueOf(Character.toChars(0x2797)),
			String.valueOf(Character.toChars(0x2660)),
			String.valueOf(Character.toChars(0x2665)),
			String.valueOf(Character.toChars(0x2663)),
			String.valueOf(Character.toChars(0x2666)),
			String.valueOf(Character.toChars(0x1F4AE)),
			String.valueOf(Character.toChars(0x1F4AF)),
			String.valueOf(Character.toChars(0x2714)),
			String.valueOf(Character.toChars(0x2611)),
			String.valueOf(Character.toChars(0x1F518)),
			String.valueOf(Character.toChars(0x1F517)),
			String.valueOf(Character.toChars(0x27B0)),
			String.valueOf(Character.toChars(0x1F531)),
			String.valueOf(Character.toChars(0x1F532)),
			String.valueOf(Character.toChars(0x1F533)),
			String.valueOf(Character.toChars(0x25FC)),
			String.valueOf(Character.toChars(0x25FB)),
			String.valueOf(Character.toChars(0x25FE)),
			String.valueOf(Character.toChars(0x25FD)),
			String.valueOf(Character.toChars(0x25AA)),
			String.valueOf(Character.toChars(0x25AB)),
			String.valueOf(Character.toChars(0x1F53A)),
			String.valueOf(Character.toChars(0x2B1C)),
			String.valueOf(Character.toChars(0x2B1B)),
			String.valueOf(Character.toChars(0x26AB)),
			String.valueOf(Character.toChars(0x26AA)),
			String.valueOf(Character.toChars(0x1F534)),
			String.valueOf(Character.toChars(0x1F535)),
			String.valueOf(Character.toChars(0x1F53B)),
			String.valueOf(Character.toChars(0x1F536)),
			String.valueOf(Character.toChars(0x1F537)),
			String.valueOf(Character.toChars(0x1F538)),
			String.valueOf(Character.toChars(0x1F539)),
	};

	/**
	 * The single shared instance, created on first use by getInstance.
	 */
	private static EmojiUtils mInstance = null;

	/**
	 * Maps each emoji string in the table to its tag, e.g. the surrogate pair built from 0x1F604
	 * to <img src="1f604"/>; filled once by init.
	 */
	private static HashMap<String, String> mReplacements = null;
	/**
	 * The reverse of mReplacements, from tag to emoji; since each code point gives a distinct hex
	 * name, both maps hold one entry per distinct table entry.
	 */
	private static HashMap<String, String> mInverseReplacements = null;
	/**
	 * Shared by isPureAscii; a CharsetEncoder keeps internal state while encoding, so it is only
	 * reached through that synchronized method.
	 */
	static CharsetEncoder asciiEncoder =
			Charset.forName("US-ASCII").newEncoder();


	/**
	 * Passed to Html.fromHtml by the one-argument emojifyTaggedText; Html calls it with the src of
	 * each img tag, and it returns getEmojiDrawable's result unchanged, including null for unknown
	 * names.
	 */
	private Html.ImageGetter mEmojiGetter = null;
	/**
	 * Getter whose size limits are overwritten by each call of the three-argument
	 * emojifyTaggedText and stay in force until the next such call.
	 */
	private MaxEmojiSizeImageGetter mMaxSizeEmojiGetter = null;

	/**
	 * The application context passed from the constructor, used for every resource lookup; init
	 * ignores any context given after the first call.
	 */
	private Context mContext = null;

	/**
	 * Cache for getCountryLowercase; stays null until a call gets a non-null value from Utils.
	 */
	private String mCountry = null;

	/**
	 * Set on the first init call so the maps and getters are built only once per instance.
	 */
	private boolean inited = false;

	private EmojiUtils() {
		// Initialising here means getInstance never hands out an instance whose static maps are
		// still null.
		init(App.getInstance());
	}

	/**
	 * Synchronized on the class, so two threads calling it at the same moment cannot each create
	 * an instance.
	 */
	public static synchronized EmojiUtils getInstance() {
		if (mInstance == null) {
			mInstance = new EmojiUtils();
		}
		return mInstance;
	}

	/**
	 * Builds the getters and both tag maps on the first call and returns this for chaining; later
	 * calls return at once and keep the first context.
	 */
	public synchronized EmojiUtils init(Context context) {
		if (!inited) {
			inited = true;
			mContext = context;

			// Anonymous getter that simply defers to getEmojiDrawable, so it uses this instance's
			// context at call time.
			mEmojiGetter = new Html.ImageGetter() {

				public Drawable getDrawable(String source) {
					return getEmojiDrawable(source);
				}
			};

			mMaxSizeEmojiGetter = new MaxEmojiSizeImageGetter();

			mReplacements = new HashMap<String, String>(mEmojiData.length);
			mInverseReplacements = new HashMap<String, String>(mEmojiData.length);
			for (String code : mEmojiData) {
				// Table entries are one char for code points below 0x10000 and two chars (a
				// surrogate pair) above it; both cases are reduced to the code point here.
				char[] chars = code.toCharArray();
				int codePoint;

				if (chars.length > 1) {
					// Example: the pair built from 0x1F604 recombines to 0x1F604, whose hex name
					// is "1f604"; the single char 0x263A gives "263a".
					codePoint = Character.toCodePoint(chars[0], chars[1]);
				} else {
					codePoint = chars[0];
				}
				// Integer.toHexString gives lowercase hex with no leading zeros, the same naming
				// that getEmojiNames and the "smiley_" lookup in getEmojiDrawable rely on.
				String rep = Integer.toHexString(codePoint);
				// This exact text is the key taggedTextToRegularText later searches for, so the
				// tag format here and there must stay identical.
				String tagged = "<img src=\"" + rep + "\"/>";
				mReplacements.put(code, tagged);
				mInverseReplacements.put(tagged, code);
			}
		}
		return this;
	}

	/**
	 * The table's emoji in table order, each named as the tags and "smiley_" drawables name it:
	 * its code point in lowercase hex.
	 */
	public static String[] getEmojiNames() {
		// codePointAt(0) reads a surrogate pair as one code point, giving the same names that init
		// derives with Character.toCodePoint; needs no instance because it reads only the static
		// table.
		String[] names = new String[mEmojiData.length];
		for (int i = 0; i < names.length; i++)
			names[i] = Integer.toHexString(mEmojiData[i].codePointAt(0));
		return names;
	}

	/**
	 * True when every char of v is encodable as US-ASCII; tagText uses it to skip the emoji loop.
	 * Synchronized because the encoder is shared static state.
	 */
	public static synchronized boolean isPureAscii(String v) {
		return asciiEncoder.canEncode(v);
	}

	/**
	 * Converts keycap sequences, "<[code]>" tags and Unicode emoji in the text
	 * to "<img src=\"...\"/>" tags.
	 * 
	 * @param text Input Text
	 */
	public String tagText(String text) {
		// Null input yields an empty string rather than null.
		if (text != null) {
			String msg = text;
			// The character before a combining keycap mark, skipping a variation selector, becomes an image tag
			final char KEYCAP = '\u20e3';
			// The search restarts at index + 1 in the rewritten string, which lies inside the tag
			// just inserted; that tag holds no keycap mark, so the loop only moves forward through
			// text that still contains keycaps.
			for (int index = msg.indexOf(KEYCAP); index != -1; index = msg.indexOf(KEYCAP, index + 1)) {
				// A keycap mark at the very start has no base character, so it is left as it is.
				if (index == 0) continue;
				int start = (index > 1 && msg.charAt(index - 1) == '\uFE0F') ? index - 2 : index - 1;
				// The base char's code point becomes the tag name: "1" is 0x31, giving <img
				// src="31"/>.
				int codePoint = msg.codePointAt(start);
				String rep = Integer.toHexString(codePoint);
				// The base, any selector and the keycap mark are all replaced by the tag, because
				// the tail resumes after the keycap.
				msg = msg.substring(0, start) + "<img src=\"" + rep + "\"/>" + msg.substring(index + 1);
			}
			// Turns short bracket tags such as <[1f604]> into plain image tags before the emoji
			// pass; names of one character, longer than five characters or containing underscores
			// are left for the sticker rule below.
			msg = msg.replaceAll("<\\[([a-zA-Z0-9]{2,5})\\]>", "<img src=\"$1\"/>");

			// Regex takes a lot of time for ASCII, so
			// we avoid using it for ASCII.
			if (!isPureAscii(msg)) {
				// Each table entry is applied as a whole-string regex in table order. The entries
				// are all non-ASCII and the inserted tags are pure ASCII, so a tag inserted for
				// one entry is never matched by a later entry.
				for (String code : mEmojiData) {
					msg = msg.replaceAll(code, mReplacements.get(code));
				}
			}

			// Any bracket tag still left, such as <[emoticons_rage_5]>, becomes an image tag with
			// the "sp_" prefix, which routes it to the sticker branches of getEmojiDrawable.
			// Because this runs after the short-name rule, a name of two to five alphanumerics
			// never gets the prefix.
			msg = msg.replaceAll("<\\[([a-zA-Z0-9_]+)\\]>", "<img src=\"sp_$1\"/>");

			return msg;
		} else {
			return "";
		}
	}

	/**
	 * Reverses tagText for table emoji and for sticker tags: <img src="sp_lion_c9im_sticker_3"/>
	 * becomes the bare name lion_c9im_sticker_3, not the bracket form tagText accepted. Tags whose
	 * names are not in the table, such as <img src="31"/> from a keycap, stay as tags. Null input
	 * gives an empty string.
	 */
	public String taggedTextToRegularText(String taggedText) {
		if (taggedText == null) {
			return "";
		} else {
			String msg = taggedText;
			// Sticker tags are rewritten first; the pattern needs the literal "sp_" before the
			// name, so hex-named emoji tags are not matched by it.
			msg = msg.replaceAll("<img src=\"sp_([a-zA-Z0-9_]+)\"/>", "$1");

			// Each tag is used as a regex and each emoji as a replacement; neither contains
			// characters with regex or group-reference meaning, so both act literally. HashMap
			// order is arbitrary, but no emoji inserted here can form another tag, so the order
			// does not change the result.
			for (String tag : mInverseReplacements.keySet()) {
				msg = msg.replaceAll(tag, mInverseReplacements.get(tag));
			}

			return msg;
		}
	}

	/**
	 * Parses tagged text into a styled CharSequence whose images are shrunk to fit the given box,
	 * given in dp; a limit of 0 or less leaves that side unbounded.
	 */
	public CharSequence emojifyTaggedText(String text, int maxSpecialEmojiWidth, int maxSpecialEmojiHeight) {
		// Density converts the dp limits to pixels so they compare with drawable bounds, which are
		// in pixels. Example: at density 2, a limit of 20 dp becomes 40 px.
		float d = mContext.getResources().getDisplayMetrics().density;
		// The limits are stored on the shared getter rather than passed with the call, so they
		// also apply to any later use of that getter until overwritten.
		mMaxSizeEmojiGetter.maxSpecialEmojiWidth = (int) (maxSpecialEmojiWidth * d);
		mMaxSizeEmojiGetter.maxSpecialEmojiHeight = (int) (maxSpecialEmojiHeight * d);
		return Html.fromHtml(text, mMaxSizeEmojiGetter, null);
	}

	/**
	 * Same parse without size limits, so images keep the bounds getEmojiDrawable gave them; null
	 * text is parsed as an empty string.
	 */
	public CharSequence emojifyTaggedText(String text) {
		return Html.fromHtml((text == null ? "" : text), mEmojiGetter, null);
	}

	public void emojifyTaggedTextVoid(String text) {
		Html.fromHtml(text, mEmojiGetter, null).toString();
	}

	/**
	 * Attaches image spans over every complete <[name]> tag whose name getEmojiDrawable resolves,
	 * leaving the tag characters in place beneath the image. Names containing "rage", "lion" or
	 * "world_cup_2014" get a resized StickerImageSpan; all others get an EmojiImageSpan. Unknown
	 * names and unclosed tags get no span.
	 */
	public void emotifySpannable(Spannable spannable) {
		int length = spannable.length();

		int tagStartPosition = 0, position = 0, tagLength = 0;
		int START_TAG_LEN = "<[".length();
		String FIRST_START_TAG_CHAR = "<[".substring(0, 1);
		int END_TAG_LEN = "]>".length();
		String FIRST_END_TAG_CHAR = "]>".substring(0, 1);
		// Total count of bracket characters around a name; with the name length it gives the span
		// end. Example: <[abc]> at offset 0 has name length 3, so the span ends at 0 + 3 + 4 = 7,
		// covering all seven characters.
		int extraTagLen = START_TAG_LEN + END_TAG_LEN;

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		// Emoji and sticker spans from an earlier pass are removed before rescanning, so repeated
		// calls do not stack spans. This runs before the empty check, so an emptied text also
		// loses its old spans.
		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}
		for (StickerImageSpan sspan : spannable.getSpans(0, length, StickerImageSpan.class)) {
			spannable.removeSpan(sspan);
		}

		if (length <= 0) {
			return;
		}

		// A do-while works only because the empty case returned above. Position indexes single
		// chars, so a surrogate pair is read as two one-char strings and joined again in the
		// buffer.
		do {
			String c = spannable.subSequence(position, position + 1).toString();
			// The first-char test avoids building the two-char substring at most positions, and
			// the length test keeps subSequence from reading past the end. Because of the !inTag
			// test, a "<[" inside a tag is not a new start; it becomes part of the name.
			if (!inTag && c.equals(FIRST_START_TAG_CHAR) && length >= (position + START_TAG_LEN)
					&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<[")) {
				buffer = new StringBuilder();
				tagStartPosition = position;
				// Jumps past the opening brackets; continue in a do-while still tests position <
				// length, so a "<[" at the very end ends the scan with no span.
				position += START_TAG_LEN;
				inTag = true;
				tagLength = 0;
				continue;
			}

			// Inside a tag, the first "]>" closes it. The ']' is not appended because inTag is
			// already false when the append step runs, and the '>' is then read as ordinary text.
			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("]>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();

					// Resolution follows getEmojiDrawable: only names carrying the "sp_" prefix
					// reach its sticker lookups, so a bare sticker name here falls back to the
					// "smiley_" drawable lookup.
					Drawable drawable = getEmojiDrawable(tag);
					if (drawable != null) {
						// Equals the offset just past the closing "]>", so the span covers the
						// whole tag text.
						int tagEnd = tagStartPosition + tagLength + extraTagLen;
						// The sticker test is on the name alone. getResizedDrawable casts its
						// argument to BitmapDrawable, so any drawable reaching this branch must be
						// a BitmapDrawable.
						if (tag.contains("rage") || tag.contains("lion") || tag.contains("world_cup_2014")) {
							Drawable d = getResizedDrawable(drawable);
							// As a side effect, when the composer fragment instance exists, its
							// example sticker view shows the resized image on a red background;
							// with no fragment only the span is set.
							if( PingComposerWriteFragment.getInstance()!= null) {
								PingComposerWriteFragment.getInstance().getExampleSticker().setImageDrawable(d);
								PingComposerWriteFragment.getInstance().getExampleSticker().setBackgroundColor(Color.RED);
							}
							// A StickerImageSpan rather than an EmojiImageSpan, so
							// emotifySpannableGetPosition, which collects only EmojiImageSpans,
							// does not report stickers.
							StickerImageSpan imageSpan = new StickerImageSpan(d, ImageSpan.ALIGN_BOTTOM);
							spannable.setSpan(imageSpan, tagStartPosition, tagEnd,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else {
							// Non-sticker images keep the bounds getEmojiDrawable set, half their
							// intrinsic size times density.
							EmojiImageSpan imageSpan = new EmojiImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

							spannable.setSpan(imageSpan, tagStartPosition, tagEnd,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			}

			// Appends every char between the brackets; tagLength always equals the buffer's length
			// and is kept only for the tagEnd arithmetic.
			if (inTag) {
				tagLength += 1;
				buffer.append(c);
			}

			position++;
		} while (position < length);
	}

	/**
	 * Reports the start offsets of the EmojiImageSpans currently on the spannable, so it depends
	 * on an earlier emotify call having set them; sticker spans are not included. Order is
	 * whatever getSpans returns, and a text with no such spans gives an empty list.
	 */
	public ArrayList<Integer> emotifySpannableGetPosition(Spannable spannable) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int length = spannable.length();

		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				result.add(spannable.getSpanStart(espan));
			}
		}
		return result;
	}

	/**
	 * Same scan as emotifySpannable, but for the <img src="name"/> form that tagText produces. It
	 * returns one entry per closed tag in text order, null where the name did not resolve. Every
	 * resolved name, stickers included, gets an unresized EmojiImageSpan, and old
	 * StickerImageSpans are left in place. Empty text returns null, not an empty list.
	 */
	public ArrayList<Drawable> emotifySpannableDrawables(Spannable spannable) {
		ArrayList<Drawable> result = new ArrayList<Drawable>();
		int length = spannable.length();

		int tagStartPosition = 0, position = 0, tagLength = 0;
		int START_TAG_LEN = "<img src=\"".length();
		String FIRST_START_TAG_CHAR = "<img src=\"".substring(0, 1);
		int END_TAG_LEN = "\"/>".length();
		String FIRST_END_TAG_CHAR = "\"/>".substring(0, 1);
		// Ten characters open a tag and three close it; for <img src="1f604"/> the name has five,
		// so the span covers 10 + 5 + 3 = 18 characters.
		int extraTagLen = START_TAG_LEN + END_TAG_LEN;

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		// Only EmojiImageSpans are cleared here, before the empty check, so an empty text still
		// loses them.
		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}

		if (length <= 0) {
			return null;
		}

		do {
			String c = spannable.subSequence(position, position + 1).toString();
			if (!inTag && c.equals(FIRST_START_TAG_CHAR) && length >= (position + START_TAG_LEN)
					&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<img src=\"")) {
				buffer = new StringBuilder();
				tagStartPosition = position;
				position += START_TAG_LEN;
				inTag = true;
				tagLength = 0;
				continue;
			}

			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("\"/>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();

					Drawable drawable = getEmojiDrawable(tag);
					// Added before the null check so list indexes line up with the closed tags in
					// the text, including unresolved ones.
					result.add(drawable);
					if (drawable != null) {
						int tagEnd = tagStartPosition + tagLength + extraTagLen;
						EmojiImageSpan imageSpan = new EmojiImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						spannable.setSpan(imageSpan, tagStartPosition, tagEnd,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			if (inTag) {
				tagLength += 1;
				buffer.append(c);
			}

			position++;
		} while (position < length);

		return result;
	}

	/**
	 * Same scan and spans as emotifySpannableDrawables, but each closed tag adds the character
	 * length of its name instead of its drawable, e.g. 5 for <img src="1f604"/>. Empty text
	 * returns null.
	 */
	public ArrayList<Integer> emotifySpannableNameLengths(Spannable spannable) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int length = spannable.length();

		int tagStartPosition = 0, position = 0, tagLength = 0;
		int START_TAG_LEN = "<img src=\"".length();
		String FIRST_START_TAG_CHAR = "<img src=\"".substring(0, 1);
		int END_TAG_LEN = "\"/>".length();
		String FIRST_END_TAG_CHAR = "\"/>".substring(0, 1);
		int extraTagLen = START_TAG_LEN + END_TAG_LEN;

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}

		if (length <= 0) {
			return null;
		}

		do {
			String c = spannable.subSequence(position, position + 1).toString();
			if (!inTag && c.equals(FIRST_START_TAG_CHAR) && length >= (position + START_TAG_LEN)
					&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<img src=\"")) {
				buffer = new StringBuilder();
				tagStartPosition = position;
				position += START_TAG_LEN;
				inTag = true;
				tagLength = 0;
				continue;
			}

			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("\"/>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();

					Drawable drawable = getEmojiDrawable(tag);
					// Recorded whether or not the name resolves, so there is exactly one entry per
					// closed tag.
					result.add(tag.length());
					if (drawable != null) {
						int tagEnd = tagStartPosition + tagLength + extraTagLen;
						EmojiImageSpan imageSpan = new EmojiImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
						spannable.setSpan(imageSpan, tagStartPosition, tagEnd,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}

			if (inTag) {
				tagLength += 1;
				buffer.append(c);
			}

			position++;
		} while (position < length);

		return result;
	}

	/**
	 * Reports offsets and name lengths without adding spans, though it still removes existing
	 * EmojiImageSpans. The list alternates offset and length: for a<img src="1f604"/> it is [1,
	 * 5]. Empty text returns null.
	 */
	public ArrayList<Integer> emotifySpannablePosition(Spannable spannable) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int length = spannable.length();

		int position = 0;
		int START_TAG_LEN = "<img src=\"".length();
		String FIRST_START_TAG_CHAR = "<img src=\"".substring(0, 1);
		int END_TAG_LEN = "\"/>".length();
		String FIRST_END_TAG_CHAR = "\"/>".substring(0, 1);

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}

		if (length <= 0) {
			return null;
		}

		do {
			String c = spannable.subSequence(position, position + 1).toString();
			if (!inTag && c.equals(FIRST_START_TAG_CHAR)) {
				// Recorded for any '<' outside a tag before the full opener is checked, so a '<'
				// that does not start a tag adds an offset with no length after it, and an
				// unclosed tag adds only its offset.
				result.add(position);
				if (length >= (position + START_TAG_LEN)
						&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<img src=\"")) {
					buffer = new StringBuilder();
					position += START_TAG_LEN;
					inTag = true;
					continue;
				}
			}

			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("\"/>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();
					// Pairs with the offset recorded when this tag opened.
					result.add(tag.length());
				}
			}

			if (inTag) {
				buffer.append(c);
			}

			position++;
		} while (position < length);

		return result;
	}

	/**
	 * Like emotifySpannableNameLengths but adds no spans: each closed tag adds its name length,
	 * followed by its end offset when the name resolves. Example: <img src="1f604"/> at offset 0
	 * with a drawable gives [5, 18]; without one, [5]. Existing EmojiImageSpans are removed and
	 * empty text returns null.
	 */
	public ArrayList<Integer> emotifySpannableLength(Spannable spannable) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		int length = spannable.length();

		int tagStartPosition = 0, position = 0, tagLength = 0;
		int START_TAG_LEN = "<img src=\"".length();
		String FIRST_START_TAG_CHAR = "<img src=\"".substring(0, 1);
		int END_TAG_LEN = "\"/>".length();
		String FIRST_END_TAG_CHAR = "\"/>".substring(0, 1);
		int extraTagLen = START_TAG_LEN + END_TAG_LEN;

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}

		if (length <= 0) {
			return null;
		}

		do {
			String c = spannable.subSequence(position, position + 1).toString();
			if (!inTag && c.equals(FIRST_START_TAG_CHAR) && length >= (position + START_TAG_LEN)
					&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<img src=\"")) {
				buffer = new StringBuilder();
				tagStartPosition = position;
				position += START_TAG_LEN;
				inTag = true;
				tagLength = 0;
				continue;
			}

			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("\"/>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();

					Drawable drawable = getEmojiDrawable(tag);
					result.add(tag.length());
					if (drawable != null) {
						int tagEnd = tagStartPosition + tagLength + extraTagLen;
						// The same end offset the span-setting methods use as their span's end.
						result.add(tagEnd);
					}
				}
			}

			if (inTag) {
				tagLength += 1;
				buffer.append(c);
			}

			position++;
		} while (position < length);

		return result;
	}

	/**
	 * Returns the name inside each closed <img src="..."/> tag in text order, without resolving or
	 * spanning it, after removing existing EmojiImageSpans; empty text returns null.
	 */
	public ArrayList<String> emotifySpannableName(Spannable spannable) {
		ArrayList<String> result = new ArrayList<String>();
		int length = spannable.length();

		int position = 0;
		int START_TAG_LEN = "<img src=\"".length();
		String FIRST_START_TAG_CHAR = "<img src=\"".substring(0, 1);
		int END_TAG_LEN = "\"/>".length();
		String FIRST_END_TAG_CHAR = "\"/>".substring(0, 1);

		StringBuilder buffer = new StringBuilder();
		boolean inTag = false;


		EmojiImageSpan[] espans = spannable.getSpans(0, length, EmojiImageSpan.class);
		if (espans != null) {
			for (EmojiImageSpan espan : espans) {
				spannable.removeSpan(espan);
			}
		}

		if (length <= 0) {
			return null;
		}

		do {
			String c = spannable.subSequence(position, position + 1).toString();
			if (!inTag && c.equals(FIRST_START_TAG_CHAR) && length >= (position + START_TAG_LEN)
					&& spannable.subSequence(position, position + START_TAG_LEN).toString().equals("<img src=\"")) {
				buffer = new StringBuilder();
				position += START_TAG_LEN;
				inTag = true;
				continue;
			}

			if (inTag) {
				if (c.equals(FIRST_END_TAG_CHAR) && length >= (position + END_TAG_LEN)
						&& spannable.subSequence(position, position + END_TAG_LEN).toString().equals("\"/>")) {
					// end reached
					inTag = false;
					String tag = buffer.toString();
					result.add(tag);
				}
			}

			if (inTag) {
				buffer.append(c);
			}

			position++;
		} while (position < length);

		return result;
	}

	/**
	 * Resolves a tag name to a drawable, or null. Names starting with "sp_" that contain "rage",
	 * "lion" or "world_cup_2014" are loaded through StickerMessage with the "meme", "lion" or
	 * "world_cup_2014" group. Every other name, including other "sp_" names, is looked up as the
	 * drawable resource "smiley_" + name.
	 */
	public Drawable getEmojiDrawable(String source) {
		if (source == null) {
			return null;
		}

		String specialPrefix = "sp_";
		boolean isSpecial = source.startsWith(specialPrefix);
		Resources res = mContext.getResources();
		Drawable emoji;

		// Branch order matters: a name containing both "rage" and "lion" takes the rage branch.
		if (isSpecial && source.contains("rage")) {
			// Strips the prefix, then rebuilds the file name: "sp_emoticons_rage_5" gives "5" and
			// then "emoticons_rage_5". A name with "rage" elsewhere is kept whole and gets the
			// prefix added, e.g. "sp_rage" becomes "emoticons_rage_sp_rage".
			source = source.replace("sp_emoticons_rage_", "");
			String fileName = "emoticons_rage_%d".replace("%d", source);
			emoji = StickerMessage.getDrawable(mContext, fileName, "meme");
		} else if (isSpecial && source.contains("lion")) {
			// Same rebuild for lion stickers: "sp_lion_c9im_sticker_3" gives "3" and then
			// "lion_c9im_sticker_3".
			source = source.replace("sp_lion_c9im_sticker_", "");
			String fileName = "lion_c9im_sticker_%d".replace("%d", source);
			emoji = StickerMessage.getDrawable(mContext, fileName, "lion");
		} else if (isSpecial && source.contains("world_cup_2014")) {
			// Only the "sp_" prefix is removed, so "sp_world_cup_2014_x" gives "world_cup_2014_x".
			String fileName = source.substring(specialPrefix.length());
			emoji = StickerMessage.getDrawable(mContext, fileName, "world_cup_2014");
		} else {
			// Example: "1f604" looks up the drawable named "smiley_1f604".
			String finalSource = "smiley_" + source;
			int id = res.getIdentifier(finalSource, "drawable", mContext.getPackageName());
			// getIdentifier returns 0 when no resource has that name, which is how unknown names
			// end up as null.
			if (id == 0) {
				emoji = null;
			} else {
				// Bounds are half the intrinsic size times density: at density 2 the multiplier is
				// 1.0, so a 64 x 64 drawable stays 64 x 64; at density 1 it becomes 32 x 32. The
				// int casts truncate.
				float multiplier = 0.5f * res.getDisplayMetrics().density;
				emoji = res.getDrawable(id);

				int w = (int) (multiplier * emoji.getIntrinsicWidth());
				int h = (int) (multiplier * emoji.getIntrinsicHeight());

				// Spans and Html size the image from these bounds; sticker drawables from
				// StickerMessage are returned with whatever bounds that call gave them.
				emoji.setBounds(0, 0, w, h);
			}
		}

		return emoji;
	}

	/**
	 * Variant of getEmojiDrawable for names without the "sp_" prefix, such as "emoticons_rage_5"
	 * or "lion_c9im_sticker_3". The rage and lion branches strip and rebuild the bare name, and
	 * the world cup branch uses it unchanged. Other names get the same "smiley_" lookup and
	 * half-density scaling.
	 */
	public Drawable getEmojiDrawable2Ping(String source) {
		if (source == null) {
			return null;
		}

		boolean isSpecial = true;
		Resources res = mContext.getResources();
		Drawable emoji;

		if (isSpecial && source.contains("rage")) {
			source = source.replace("emoticons_rage_", "");
			String fileName = "emoticons_rage_%d".replace("%d", source);
			emoji = StickerMessage.getDrawable(mContext, fileName, "meme");
		} else if (isSpecial && source.contains("lion")) {
			source = source.replace("lion_c9im_sticker_", "");
			String fileName = "lion_c9im_sticker_%d".replace("%d", source);
			emoji = StickerMessage.getDrawable(mContext, fileName, "lion");
		} else if (isSpecial && source.contains("world_cup_2014")) {
			String fileName = source;
			emoji = StickerMessage.getDrawable(mContext, fileName, "world_cup_2014");
		} else {
			String finalSource = "smiley_" + source;
			int id = res.getIdentifier(finalSource, "drawable", mContext.getPackageName());
			if (id == 0) {
				emoji = null;
			} else {
				float multiplier = 0.5f * res.getDisplayMetrics().density;
				emoji = res.getDrawable(id);

				int w = (int) (multiplier * emoji.getIntrinsicWidth());
				int h = (int) (multiplier * emoji.getIntrinsicHeight());

				emoji.setBounds(0, 0, w, h);
			}
		}

		return emoji;
	}

	/**
	 * Returns a drawable resource id in the app package, or 0 when nothing matches or source is
	 * null. "sp_" names are looked up with the prefix stripped, e.g. "sp_lion_c9im_sticker_3" as
	 * "lion_c9im_sticker_3", as plain resources rather than through StickerMessage; other names
	 * get the "smiley_" prefix.
	 */
	public int getEmojiResId(String source) {
		if (source == null) {
			return 0;
		}

		String specialPrefix = "sp_";
		boolean isSpecial = source.startsWith(specialPrefix);

		String s = isSpecial ? source.substring(specialPrefix.length()) : "smiley_" + source;

		Resources res = mContext.getResources();
		return res.getIdentifier(s, "drawable", mContext.getPackageName());
	}

	/**
	 * Html.ImageGetter that starts from getEmojiDrawable's bounds and, when either side exceeds
	 * its limit, shrinks both sides so the drawable fits while keeping its aspect ratio. The
	 * resize is done with setBounds on the returned drawable object itself.
	 */
	private class MaxEmojiSizeImageGetter implements Html.ImageGetter {

		/**
		 * Limits in pixels, set by emojifyTaggedText; 0 or less means no limit on that side.
		 */
		public int maxSpecialEmojiWidth = 0;
		public int maxSpecialEmojiHeight = 0;

		public Drawable getDrawable(String source) {
			Drawable emoji = getEmojiDrawable(source);
			if (emoji == null) {
				return null;
			}

			// Reads bounds, not intrinsic size, so smileys start from the half-density size
			// getEmojiDrawable set; a drawable with empty bounds measures 0 x 0 and is returned
			// unchanged.
			int w = emoji.getBounds().width(),
					h = emoji.getBounds().height();

			int tmpW = 0;
			if ((maxSpecialEmojiWidth > 0 && w > maxSpecialEmojiWidth) ||
					(maxSpecialEmojiHeight > 0 && h > maxSpecialEmojiHeight)) {
				// An unset limit is replaced by the current size, so that side never counts as too
				// big below.
				int maxH = maxSpecialEmojiHeight > 0 ? maxSpecialEmojiHeight : h;
				int maxW = maxSpecialEmojiWidth > 0 ? maxSpecialEmojiWidth : w;

				// Both sides are too big: first fit the height; if the resulting width still
				// exceeds maxW, fit the width instead. Example: 100 x 50 with limits 40 x 40 gives
				// width 80 for height 40, which is too wide, so the result is 40 x 20.
				if (h > maxH && w > maxW) {
					tmpW = (maxH * w) / h;
					if (tmpW <= maxW) {
						w = tmpW;
						h = maxH;
					} else {
						h = (maxW * h) / w;
						w = maxW;
					}
				} else if (h > maxH || w > maxW) {
					if (h > maxH) {
						w = (maxH * w) / h;
						h = maxH;
					} else {
						h = (maxW * h) / w;
						w = maxW;
					}
				}

				emoji.setBounds(0, 0, w, h);
			}

			return emoji;
		}
	}

	/**
	 * Fits a sticker's intrinsic size into a 182 x 224 box keeping the aspect ratio, multiplies by
	 * density, caps the height at the pixel value Utils gives for 155 dp, and returns a new
	 * BitmapDrawable holding a rescaled copy of the bitmap. The argument must be a BitmapDrawable,
	 * or the cast below throws ClassCastException.
	 */
	public Drawable getResizedDrawable(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();

		int DEFAULT_MAX_HEIGHT = 224, DEFAULT_MAX_WIDTH = 182;

		int tmpW = 0;
		// Same fitting rule as MaxEmojiSizeImageGetter, with fixed limits. Example: 300 x 300
		// gives width 224 for height 224, which is too wide, so it becomes 182 x 182.
		if (h > DEFAULT_MAX_HEIGHT && w > DEFAULT_MAX_WIDTH) {
			tmpW = (DEFAULT_MAX_HEIGHT * w) / h;
			if (tmpW <= DEFAULT_MAX_WIDTH) {
				w = tmpW;
				h = DEFAULT_MAX_HEIGHT;
			} else {
				h = (DEFAULT_MAX_WIDTH * h) / w;
				w = DEFAULT_MAX_WIDTH;
			}
		} else if (h > DEFAULT_MAX_HEIGHT || w > DEFAULT_MAX_WIDTH) {
			if (h > DEFAULT_MAX_HEIGHT) {
				w = (DEFAULT_MAX_HEIGHT * w) / h;
				h = DEFAULT_MAX_HEIGHT;
			} else {
				h = (DEFAULT_MAX_WIDTH * h) / w;
				w = DEFAULT_MAX_WIDTH;
			}
		}

		// The fitted size times density: 182 x 182 at density 2 gives 364 x 364 pixels. The casts
		// truncate.
		int minWidth = (int) (w * mContext.getResources().getDisplayMetrics().density);
		int minHeight = (int) (h * mContext.getResources().getDisplayMetrics().density);

		float convertedHeight = Utils.convertPixelsToDp(minHeight, mContext);
		int maxHeightAllowed = (int) Utils.convertDpToPixel(155f, mContext);
		// Only the height is checked here, and the width is scaled with it, so the aspect ratio
		// is kept when this applies.
		if (minHeight > maxHeightAllowed) {
			// Example: if Utils converts 155 dp to 310 px, then 364 x 364 becomes 364 * 310 / 364
			// = 310 wide and 310 high.
			minWidth = (minWidth * maxHeightAllowed) / minHeight;
			minHeight = maxHeightAllowed;
		}

		// The scale factors below map the bitmap's own pixel size, not the intrinsic size used
		// above, onto the target size; passing true to createBitmap filters while scaling.
		Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = minWidth;
		int newHeight = minHeight;

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
				width, height, matrix, true);

		// make a Drawable from Bitmap to allow to set the BitMap
		// to the ImageView, ImageButton or what ever
		Drawable d = new BitmapDrawable(mContext.getResources(), resizedBitmap);
		return d;
	}

	/**
	 * Computed once through Utils and cached in mCountry; a null result is not cached, so Utils is
	 * asked again on the next call.
	 */
	protected String getCountryLowercase() {
		if (mCountry == null) {
			mCountry = Utils.getCountryLowercase();
		}
		return mCountry;
	}

	/**
	 * Marker subclass that lets the emotify methods find and remove only the spans this class
	 * added, leaving other ImageSpans on the text.
	 */
	private class EmojiImageSpan extends ImageSpan {

		public EmojiImageSpan(Drawable b, int verticalAlignment) {
			super(b, verticalAlignment);
		}
	}

	/**
	 * Marker subclass for sticker images; only emotifySpannable adds or removes it, so the other
	 * scanners leave these spans in place.
	 */
	private class StickerImageSpan extends ImageSpan {

		public StickerImageSpan(Drawable b, int verticalAlignment) {
			super(b, verticalAlignment);
		}
	}
}

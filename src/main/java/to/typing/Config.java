package to.typing;

import android.os.Environment;

import org.jivesoftware.smack.ConnectionConfiguration;

import to.typing.core.status24.Status24;
import to.typing.util.PingTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The app's settings and storage paths. Each outside address is a setting that defaults to the
 * host the code names and is overridden by the Java system property of the same name prefixed
 * "to.typing.", e.g. -Dto.typing.XmppHost=127.0.0.1 or -Dto.typing.S3_ENDPOINT=http://127.0.0.1:8080.
 */
public class Config {

	/**
	 * The value of system property "to.typing."+name, or defaultValue when it is not set.
	 */
	public static String setting(String name, String defaultValue) {
		return System.getProperty("to.typing." + name, defaultValue);
	}

	// ############################## XMPP ##############################

	/**
	 * Host to dial on port 443. Null dials the account's service name (the federation).
	 */
	public static String XmppHost = setting("XmppHost", null);
	/**
	 * "disabled" connects in plain text, with no SSL socket factory.
	 */
	public static ConnectionConfiguration.SecurityMode ConfigMode =
			ConnectionConfiguration.SecurityMode.valueOf(setting("ConfigMode", "enabled"));

	// ############################## Outside addresses (no trailing '/') ##############################

	/** get_token and resend_token of the phone-number registration. */
	public static String FEDERATION_MAPPER_URL = setting("FEDERATION_MAPPER_URL", "https://fedmapper.service.example");
	/** video_id of the registration screen. */
	public static String VIDEO_ID_MAPPER_URL = setting("VIDEO_ID_MAPPER_URL", "https://fedmapper.example");
	/** get_token of the Facebook registration. */
	public static String REGISTER_URL = setting("REGISTER_URL", "https://register.example");
	/** S3 endpoint: uploads, their public URLs (path style) and the clock-skew probe. */
	public static String S3_ENDPOINT = setting("S3_ENDPOINT", "https://s3.amazonaws.com");
	/** Upload proxy, used instead of S3 when App.useProxy() is set. */
	public static String S3_PROXY_URL = setting("S3_PROXY_URL", "https://storage.proxy.example");
	/** Bing image search feed (Atom). */
	public static String BING_SEARCH_URL = setting("BING_SEARCH_URL", "https://api.datamarket.azure.com/Data.ashx/Bing/Search/v1");
	/** YouTube search and standard feeds. */
	public static String YOUTUBE_FEED_URL = setting("YOUTUBE_FEED_URL", "https://gdata.youtube.com");
	/** YouTube video thumbnails. */
	public static String YOUTUBE_IMAGE_URL = setting("YOUTUBE_IMAGE_URL", "http://img.youtube.com");
	/** iTunes top-songs feeds. */
	public static String ITUNES_URL = setting("ITUNES_URL", "https://itunes.apple.com");
	/** Artist and track mapper of music videos. */
	public static String ARTIST_MAPPER_URL = setting("ARTIST_MAPPER_URL", "https://mapper.example");
	/** URL shortener, asked the bit.ly v3 way. */
	public static String URL_SHORTENER_URL = setting("URL_SHORTENER_URL", "https://api-ssl.bitly.com/v3/shorten");
	/** Sticker pack archives of the sticker loaders. */
	public static String SMILEYS_URL = setting("SMILEYS_URL", "http://smileys.example");
	/** Sticker packs of the sticker keyboard. */
	public static String STICKERS_URL = setting("STICKERS_URL", "http://stickers.example");
	/** Sticker images of sticker messages. */
	public static String DATASTORE_URL = setting("DATASTORE_URL", "http://datastore.example");
	/** Sticker images of the ping composer. */
	public static String STATIC_URL = setting("STATIC_URL", "http://static.example");
	/** Probed when there is no account host to probe. */
	public static String REACHABILITY_URL = setting("REACHABILITY_URL", "http://reachability.example");
	/** Geofence lookup by position. */
	public static String GEOLOCATION_URL = setting("GEOLOCATION_URL", "https://api.example");
	/** Static map images of location messages. */
	public static String STATIC_MAPS_URL = setting("STATIC_MAPS_URL", "http://maps.googleapis.com");

	// ############################## Keys and app constants ##############################

	public static String GCM_SENDER_ID = setting("GCM_SENDER_ID", "YOUR_GCM_SENDER_ID");
	public static String YOUTUBE_DEVELOPER_KEY = setting("YOUTUBE_DEVELOPER_KEY", "YOUR_YOUTUBE_DEVELOPER_KEY");
	/** Authority of CloudProvider, as the manifest declares it. */
	public static final String CLOUD_PROVIDER_AUTHORITY = "to.typing.cloud";
	/** Text of the registration SMS before its three digits; read as a regex. */
	public static final String REGISTER_CODE_STRING = "Typing code: ";
	/** Domain of the JIDs made up for phone contacts that do not use the app. */
	public static final String TEMP_CONTACTS_DOMAIN = "temporary.contacts";
	/** Least time, in ms, between two reloads of the status list. */
	public static final long STATUS_REFRESH_INTERVAL = 60 * 1000;
	/** Most entries in a ping history list, its leading null included. */
	public static final int MAX_HISTORY_MESSAGES_PING = 30;
	public static final String APP_PLAY_STORE_URL = "market://details?id=to.typing";
	public static final String FEEDBACK_EMAIL_ADDRESS = "feedback@typing.example";

	/**
	 * Font files under assets/fonts that pings may name; a ping names one by its file name
	 * before the first '.'.
	 */
	public static final ArrayList<String> PING_FONTS = new ArrayList<String>(Arrays.asList(
			"Allura-Regular.otf", "AvenirNextCondensed-DemiBold.otf", "AvenirNextCondensed-Regular.otf",
			"AvenirNextCondensed-UltraLight.otf", "distorg.ttf", "edo.ttf", "Exo-ExtraBoldItalic.otf",
			"futura_medium_italic.ttf", "gothic_ultra_ot.otf", "HelveticaNeue-UltraLight.ttf", "HelveticaNeue.ttf",
			"HelveticaNeueBold.ttf", "HelveticaNeueLight.ttf", "HelveticaNeueMedium.ttf", "Jocham-Regular.otf",
			"NewRocker-Regular.otf", "OldTypography.ttf", "Roboto-Bold.ttf", "Roboto-Light.ttf",
			"RobotoCondensed-BoldItalic.ttf", "RobotoCondensed-Italic.ttf", "RobotoCondensed-Light.ttf",
			"RobotoCondensed-Regular.ttf", "Rochester-Regular.otf", "shui.ttf", "SpecialElite-Regular.ttf",
			"SweetLeaf.ttf", "Unibody8Pro-Regular.otf", "yataghan.ttf", "Yellowtail.otf"));

	private static ArrayList<PingTemplate> sPingTemplates;

	/**
	 * The ping templates, in the order the composers show them; template i has index i and
	 * template 0 is the default. Built once.
	 */
	public static synchronized ArrayList<PingTemplate> getPingTemplates() {
		if (sPingTemplates == null) {
			ArrayList<PingTemplate> t = new ArrayList<PingTemplate>();
			addTemplate(t, "Classic", "#FFFFFF", "HelveticaNeue.ttf", "30", "#333333", "c", true, PingTemplate.None);
			addTemplate(t, "Night", "#1B1B2F", "Roboto-Light.ttf", "30", "#FFFFFF", "c", false, PingTemplate.None);
			addTemplate(t, "Mono", "#000000", "SpecialElite-Regular.ttf", "26", "#F5F5F5", "l", false, PingTemplate.GrayScale);
			addTemplate(t, "Sunny", "#FFC107", "Yellowtail.otf", "36", "#3E2723", "c", true, PingTemplate.None);
			addTemplate(t, "Ocean", "#0277BD", "AvenirNextCondensed-DemiBold.otf", "32", "#FFFFFF", "r", false, PingTemplate.None);
			addTemplate(t, "Rose", "#F8BBD0", "Allura-Regular.otf", "38", "#880E4F", "c", true, PingTemplate.None);
			addTemplate(t, "Forest", "#2E7D32", "NewRocker-Regular.otf", "30", "#E8F5E9", "c", false, PingTemplate.GrayScale);
			addTemplate(t, "Stone", "#9E9E9E", "RobotoCondensed-Regular.ttf", "28", "#FFFFFF", "l", false, PingTemplate.GrayScale);
			sPingTemplates = t;
		}
		return sPingTemplates;
	}

	private static void addTemplate(ArrayList<PingTemplate> templates, String name, String color, String font,
			String fontSize, String fontColor, String align, boolean useDarkText, String filter) {
		templates.add(new PingTemplate(name, color, 0, 0, 0, font, fontSize, fontColor, align, useDarkText,
				templates.size(), filter));
	}

	// ############################## Storage ##############################

	private static final String PING_VIDEO_TEMP_FILE_NAME = "testTesting";

	private static File dir(File parent, String name) {
		File dir = new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	private static File getRootDir() {
		return dir(Environment.getExternalStorageDirectory(), "Cloud9IM");
	}

	/**
	 * Directory of the media files of messages, without a trailing '/'.
	 */
	public static String getPath() {
		return dir(getRootDir(), "media").getAbsolutePath();
	}

	/**
	 * A file in getPath(). A leading '/' is dropped, so "/enc"+n names a sibling of n.
	 */
	public static String getFilePath(String name) {
		return getFile(name).getAbsolutePath();
	}

	public static File getFile(String name) {
		return new File(getPath(), name);
	}

	/**
	 * Temporary files; emptied when the app goes to the background.
	 */
	public static File getTempDir() {
		return dir(getRootDir(), "temp");
	}

	/**
	 * A new file in getTempDir() that no other call returns.
	 */
	public static File getTempFile(String prefix, String suffix) {
		return getTempFile(prefix, suffix, true);
	}

	/**
	 * Not unique: always getTempDir()/prefix+suffix, so a file can be found again by its name.
	 */
	public static File getTempFile(String prefix, String suffix, boolean unique) {
		return unique ? uniqueFile(getTempDir(), prefix, suffix) : new File(getTempDir(), prefix + suffix);
	}

	public static String getTempFilePath(String prefix, String suffix, boolean unique) {
		return getTempFile(prefix, suffix, unique).getAbsolutePath();
	}

	/**
	 * A new file in a directory that, unlike getTempDir(), is not emptied in the background.
	 */
	public static File getExternalTempFile(String prefix, String suffix) {
		return uniqueFile(dir(getRootDir(), "cache"), prefix, suffix);
	}

	private static File uniqueFile(File dir, String prefix, String suffix) {
		return new File(dir, prefix + "_" + UUID.randomUUID() + suffix);
	}

	/**
	 * Base name of the camera recording; its parts are named base+"_"+n.
	 */
	public static String getPingVideoTempFileName() {
		return PING_VIDEO_TEMP_FILE_NAME;
	}

	public static String getPingVideoTempFile() {
		return getTempFilePath(PING_VIDEO_TEMP_FILE_NAME, ".mp4", false);
	}

	public static String getCAMERA_PING_TEMP_FILE() {
		return getTempFilePath("camera_ping", ".jpg", false);
	}

	/**
	 * A new file in the public pictures folder, for a copy to the gallery.
	 */
	public static File getPhotoGalleryPath() {
		return uniqueFile(dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cloud9IM"),
				"IMG", ".jpg");
	}

	public static File getVideoGalleryPath() {
		return uniqueFile(dir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Cloud9IM"),
				"VID", ".mp4");
	}

	/**
	 * The image attached to mails; each share overwrites it.
	 */
	public static File getPhotoMailPath() {
		return new File(dir(getRootDir(), "mail"), "photo.jpg");
	}

	public static File getVideoMailPath() {
		return new File(dir(getRootDir(), "mail"), "video.mp4");
	}

	public static File getPingOutbox() {
		return dir(getRootDir(), "outbox");
	}

	public static File getStatusImagesDir() {
		return dir(getRootDir(), "status_images");
	}

	public static File getStatusVideoDir() {
		return dir(getRootDir(), "status_videos");
	}

	/**
	 * Name of the cached preview of a status, one per status and per filtered or not.
	 */
	public static String getFilenameForStatusThumbnailCaching(Status24 status, boolean filtered) {
		return "status_" + status.getUsername() + "_" + status.getStatusId() + (filtered ? "_filtered" : "") + ".png";
	}
}

package to.typing;

/**
 * Feature switches; each is overridden by the system property of its name prefixed "to.typing.".
 */
public class Flags {
	/**
	 * Whether music videos (a video with an iTunes song) may be saved to the gallery or mailed.
	 */
	public static boolean CAN_SAVE_MUSIC_VIDEO = Boolean.parseBoolean(Config.setting("CAN_SAVE_MUSIC_VIDEO", "false"));
}

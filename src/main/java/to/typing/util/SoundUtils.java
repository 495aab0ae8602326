package to.typing.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import to.typing.R;

public class SoundUtils {
	public static void playCameraClickSound(Context context) {
        // The click is skipped when the notification volume is zero, or when the context is null.
        if (context != null && !checkIfPhoneInMute(context)) {
        // One stream at most, on the notification stream.
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        int soundId = soundPool.load(context, R.raw.camera_click, 0);
        soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }
	
	public static boolean checkIfPhoneInMute(Context context) {

        boolean isMute = false;

        // A null context or a missing AudioManager counts as not muted.
        if(context != null){
            //Get AudioManager object to check the notification volume
            //if it's silent, the shutter sound is not played
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null && am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0){
                isMute = true;
            }
        }
        return isMute;

    }

}

/*
 * Fixes the camera choices (back camera, no single-shot), writes each picture's bytes to a
 * timestamped JPEG in the external pictures folder, or internal files when that is null, and logs
 * auto-focus events.
 */
package com.commonsware.cwac.camera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

/**
 * Stand-in for CWAC-Camera's SimpleCameraHost, the default camera host: back camera, continuous
 * (not single-shot) mode, pictures saved as JPEG files in the app's pictures folder, auto-focus
 * results logged.
 */
public class SimpleCameraHost {

    private static final String TAG = "CWAC-Camera";

    private final Context mContext;

    public SimpleCameraHost(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean useFrontFacingCamera() {
        return false;
    }

    public boolean useSingleShotMode() {
        return false;
    }

    public void saveImage(byte[] image) {
        File dir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = mContext.getFilesDir();
        }
        dir.mkdirs();
        File photo = new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(image);
        } catch (IOException e) {
            Log.e(TAG, "Exception in saveImage()", e);
        }
    }

    public void autoFocusAvailable() {
        Log.d(TAG, "auto-focus available");
    }

    public void autoFocusUnavailable() {
        Log.d(TAG, "auto-focus unavailable");
    }

    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, "auto-focus " + (success ? "succeeded" : "failed"));
    }
}

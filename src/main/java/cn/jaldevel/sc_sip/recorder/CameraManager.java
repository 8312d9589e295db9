/*
 * Caches the preview sizes of the front and back cameras. The singleton's constructor probes each
 * facing once by opening and releasing a camera, and the getters then return those cached lists. A
 * list is null when no camera of that facing could be opened.
 */
package cn.jaldevel.sc_sip.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Knows the preview sizes that the front and back cameras support, read once from the first
 * camera of each facing.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";
    private static CameraManager instance;

    private List<Camera.Size> frontSizes;
    private List<Camera.Size> backSizes;

    private CameraManager() {
        frontSizes = readSizes(Camera.CameraInfo.CAMERA_FACING_FRONT);
        backSizes = readSizes(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * The context is not used. synchronized makes the camera probe run only once even when threads
     * race for the first instance.
     */
    public static synchronized CameraManager getCameraManagerInstance(Context context) {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public List<Camera.Size> getFrontCameraSizeList() {
        return frontSizes;
    }

    public List<Camera.Size> getBackCameraSizeList() {
        return backSizes;
    }

    private static List<Camera.Size> readSizes(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            Camera camera = null;
            try {
                // Camera.open throws RuntimeException when a camera cannot be opened, and the loop
                // then tries the next camera of the same facing. The finally block releases any
                // opened camera, also after the return.
                camera = Camera.open(i);
                return camera.getParameters().getSupportedPreviewSizes();
            } catch (RuntimeException e) {
                Log.e(TAG, "camera " + i + ": " + e.getMessage());
            } finally {
                if (camera != null) {
                    camera.release();
                }
            }
        }
        return null;
    }
}

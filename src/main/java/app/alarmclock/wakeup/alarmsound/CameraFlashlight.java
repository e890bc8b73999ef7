package app.alarmclock.wakeup.alarmsound;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Flashlight through the camera2 torch mode, for API 23 and later. open picks the first
 * camera with a flash; failures are thrown as IllegalStateException.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CameraFlashlight implements WakeupCallback {
    private final CameraManager cameraManager;
    /**
     * Null until open finds a camera with a flash.
     */
    private String cameraId;

    public CameraFlashlight(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Override
    public void open() {
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // The characteristic may be null; Boolean.TRUE.equals treats that as no flash.
                if (Boolean.TRUE.equals(cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    cameraId = id;
                    // The first camera with a flash is used, and later ones are not checked.
                    return;
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No camera with a flash");
    }

    @Override
    public void setLightOn(boolean on) {
        // setTorchMode throws IllegalArgumentException for a null id, so a missing flash is
        // reported here the same way as in open.
        if (cameraId == null)
            throw new IllegalStateException("No camera with a flash");
        try {
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void release() {
        // Only turns the torch off. Without a flash this throws as well.
        setLightOn(false);
    }
}

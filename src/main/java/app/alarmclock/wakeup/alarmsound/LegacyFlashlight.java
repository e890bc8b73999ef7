package app.alarmclock.wakeup.alarmsound;

import android.hardware.Camera;

/**
 * Flashlight through the old Camera API, for devices before API 23. open opens the camera
 * and release releases it; failures are thrown as IllegalStateException.
 */
@SuppressWarnings("deprecation")
public class LegacyFlashlight implements WakeupCallback {
    private Camera camera;

    @Override
    public void open() {
        try {
            camera = Camera.open();
            // Camera.open returns null when the device has no back-facing camera.
            if (camera != null)
                camera.startPreview();
        } catch (RuntimeException e) {
            // Camera.open throws RuntimeException when it cannot connect. Wrapping it gives
            // callers one exception type.
            throw new IllegalStateException(e);
        }
        if (camera == null)
            throw new IllegalStateException("No back-facing camera");
    }

    @Override
    public void setLightOn(boolean on) {
        if (camera == null)
            throw new IllegalStateException("Camera not open");
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The parameters are read, changed and written back whole, so other settings keep
            // their values.
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns the light off, then releases the camera even when that fails.
     */
    @Override
    public void release() {
        try {
            setLightOn(false);
        } finally {
            // Null after a failed open, so release then only rethrows the setLightOn error.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                // Cleared so later calls fail with "Camera not open" instead of using a released
                // camera.
                camera = null;
            }
        }
    }
}

/*
 * Runs a front-facing camera preview on a CustomSurfaceView and saves captured JPEG photos into
 * the app's cache directory. The constructor registers a SurfaceHolder callback, and startPreview
 * opens the camera and sets its sizes. The callback then attaches the camera to the surface,
 * applies the display orientation, and starts or stops the preview as the surface is created,
 * changed or destroyed. Because the preview is started only from the callback, startPreview has to
 * open the camera before those surface events arrive. safeToTakePicture is shared by all of these
 * paths: it is true only while a preview is running and no capture is pending, and takePhoto
 * refuses to capture otherwise.
 */
package com.meltevel.lokitime.helpers;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.meltevel.lokitime.Constants;
import com.meltevel.lokitime.widgets.CustomSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import retrofit.mime.TypedFile;

public class CameraHelper {

    public static final String TAG = "CameraHelper";

    private Context context;
    private CustomSurfaceView sv;
    private SurfaceHolder holder;
    private HolderCallback holderCallback = new HolderCallback();
    private Camera camera;
    /**
     * Stays -1 until a front camera opens; surfaceChanged passes it to
     * setCameraDisplayOrientation.
     */
    private int cameraId = -1;
    /**
     * Set only after a startPreview call succeeds, and cleared whenever the preview stops or a
     * capture begins.
     */
    private boolean safeToTakePicture = false;

    public CameraHelper(Context context, CustomSurfaceView sv) {
        Log.d(TAG, "create new object");

        this.sv = sv;
        this.context = context;

        initCamera();
    }

    /**
     * @brief init camera
     */
    private void initCamera() {
        Log.d(TAG, "initCamera");

        holder = sv.getHolder();

        Log.d(TAG, "Holder: " + holder);

        // Android versions that need this setting use it for a camera preview surface; newer
        // versions ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // This callback is what attaches the camera to the surface and starts the preview.
        holder.addCallback(holderCallback);
    }

    /**
     * @brief Stop camera
     */
    public void stop() {
        Log.d(TAG, "stop");

        // A failure in stopPreview is caught so release() still runs. camera is nulled in every
        // case, so stop() can safely be called twice.
        if(null != camera) {
            try {
                camera.stopPreview();
                safeToTakePicture = false;

                Log.d(TAG, "Preview stopped");
            } catch (Exception e) {
                e.printStackTrace();
            }

            camera.release();
        }

        camera = null;
    }

    /**
     * @brief Set preview size
     */
    void setPreviewSize(final boolean full) {
        // Dereferences camera without a null check, so it must only run once a camera is open, as
        // startPreview ensures. The view receives the full list of supported preview sizes and
        // chooses from it.
        Log.d(TAG, "setPreviewSize");

        Camera.Parameters params = camera.getParameters();
        if(null != params) {
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();

            if(null != sv)
                sv.setPreviewSizes(sizes);
        }
    }

    /**
     * @brief Set camera display orientation
     */
    void setCameraDisplayOrientation(int cameraId) {
        Log.d(TAG, "setCameraDispleyOrientation");

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if(null != wm)
            rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the display rotation constant to degrees; any other value leaves degrees at 0.
        switch(rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        // For a back camera with sensor orientation 90 and rotation 0: (360 - 0) + 90 = 450, which
        // gives 90 after % 360. For a front camera with orientation 270 and rotation 0: (360 - 0 -
        // 270) + 360 = 450, which also gives 90. A camera that is neither front nor back keeps
        // result 0.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            result = (360 - degrees) + info.orientation;
        } else if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = ((360 - degrees) - info.orientation) + 360;
        }
        result = result % 360;

        Log.d(TAG, "result: " + result);

        camera.setDisplayOrientation(result);

        // Rounds to the nearest multiple of 90, which leaves the switch's values unchanged: (90 +
        // 45) / 90 * 90 = 90. For a front camera with orientation 270 at 90 degrees,
        // pictureRotation = (270 - 90 + 360) % 360 = 180. This value is written into the saved
        // JPEG through setRotation.
        degrees = (degrees + 45) / 90 * 90;
        int pictureRotation = 0;
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            pictureRotation = (info.orientation - degrees + 360) % 360;
        else
            pictureRotation = (info.orientation + degrees) % 360;

        Camera.Parameters params = camera.getParameters();
        if(null != params) {
            params.setRotation(pictureRotation);
            camera.setParameters(params);
        }

        Log.d(TAG, "rotation: " + pictureRotation);
    }

    /**
     * @brief Set image resolution
     */
    private void setImageResolution() {
        Log.d(TAG, "setImageResolution");

        if(null != camera) {
            Camera.Size size = null;

            Camera.Parameters params = camera.getParameters();
            if (null != params) {
                List<Camera.Size> sizes = params.getSupportedPictureSizes();

                // Keeps the widest supported size whose width is at most MAX_IMAGE_WIDTH; on equal
                // widths the first one seen wins. For example, widths 1920, 640 and 1280 with a
                // limit of 1280 select 1280. If no size fits, the parameters are left untouched.
                for (Camera.Size s : sizes) {
                    Log.d(TAG, "Size: " + s.width + ", " + s.height);

                    if (null == size) {
                        if (s.width <= Constants.MAX_IMAGE_WIDTH) {
                            Log.d(TAG, "New size: " + s.width + ", " + s.height);

                            size = s;
                        }
                    } else {
                        if ((s.width <= Constants.MAX_IMAGE_WIDTH) && (s.width > size.width)) {
                            Log.d(TAG, "New size: " + s.width + ", " + s.height);

                            size = s;
                        }
                    }
                }

                if (null != size) {
                    Log.d(TAG, "Set size: " + size.width + ", " + size.height);

                    params.setPictureSize(size.width, size.height);

                    camera.setParameters(params);
                }
            }
        }
    }

    /**
     * @brief Start preview on the camera
     */
    public void startPreview() {
        Log.d(TAG, "startPreview");

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Opens the first front-facing camera that opens. If none exists or opening fails, camera
        // stays null and sizing is skipped.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);

                    // The index is kept so the surface callback can read this camera's facing and
                    // orientation.
                    cameraId = i;
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }

        if(null != camera) {
            // Sizes are set here, before the surface callback starts the preview.
            setPreviewSize(false);

            setImageResolution();
        }
    }

    public String getFileName() {
        // The name is the current Unix time in seconds, so two photos taken within the same second
        // map to the same cache file.
        long unixTime = System.currentTimeMillis() / 1000L;

        return String.valueOf(unixTime);
    }

    /**
     * Returns true once a capture has started, not once the photo is saved; the result arrives
     * later through the listener. Returns false if no camera is open, no preview is running, a
     * capture is already pending, or takePicture throws.
     */
    public boolean takePhoto(final OnPhotoTaked photoListener) {
        Log.d(TAG, "takePhoto: " + safeToTakePicture);

        boolean ret = true;

        if ((null != camera) && (safeToTakePicture)) {
            try {
                // The flag is cleared before capturing, so a second call made before
                // onPictureTaken returns false.
                safeToTakePicture = false;

                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        Log.d(TAG, "onPictureTaken");

                        try {
                            // The Camera API stops the preview when it takes a picture, so the
                            // preview is restarted before the file is written.
                            camera.startPreview();

                            Log.d(TAG, "Preview started");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        File file = new File(context.getCacheDir(), getFileName() + ".jpg");

                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                fos.write(data);
                            } finally {
                                fos.close();
                            }

                            TypedFile tFile = new TypedFile("image/jpeg", file);

                            // On success the listener gets both a TypedFile tagged image/jpeg and
                            // the plain File; if writing fails, it gets null for both.
                            if (null != photoListener) {
                                photoListener.onPhotoTaked(tFile);

                                photoListener.onPhotoTaken(file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();

                            if(null != photoListener) {
                                photoListener.onPhotoTaked(null);

                                photoListener.onPhotoTaken(null);
                            }
                        }

                        // Capture is re-enabled after each callback, whether or not the write or
                        // the preview restart succeeded.
                        safeToTakePicture = true;
                    }
                });
            } catch (RuntimeException e) {
                e.printStackTrace();

                ret = false;

                Log.d(TAG, "takePhoto: " + ret);

                // After a failed takePicture, capture is re-enabled only if the preview restarts.
                try {
                    camera.startPreview();

                    safeToTakePicture = true;

                    Log.d(TAG, "Preview started");
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                return ret;
            }

            Log.d(TAG, "takePhoto: " + ret);
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * @brief Holder callback
     */
    class HolderCallback implements SurfaceHolder.Callback {


        @Override
        public void surfaceCreated(SurfaceHolder h) {
            Log.d(TAG, "surfaceCreated");

            try {
                // If the camera has not been opened yet, nothing happens here; a later
                // surfaceChanged also skips when there is no camera.
                if ((null != holder) && (null != camera)) {
                    camera.setPreviewDisplay(holder);

                    camera.startPreview();

                    safeToTakePicture = true;

                    Log.d(TAG, "Preview started");
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }


        @Override
        public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged: " + format + ", " + width + ", " + height);

            try {
                if (null != camera) {
                    // The preview is stopped, the orientation is reapplied for the new surface,
                    // and the camera is reattached to the holder before the preview restarts.
                    camera.stopPreview();

                    safeToTakePicture = false;

                    Log.d(TAG, "Preview stopped");

                    //set rotation display
                    setCameraDisplayOrientation(cameraId);

                    camera.setPreviewDisplay(holder);
                    camera.startPreview();

                    safeToTakePicture = true;

                    Log.d(TAG, "Preview started" + ": " + holder + ", " + h);
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.e(TAG, "Start preview failed: " + e.getMessage());

                // On any failure the camera is stopped and released. finally nulls it even if
                // stop() throws, so takePhoto then returns false until startPreview runs again.
                try {
                    stop();
                } catch (Exception e1) {
                    e1.printStackTrace();

                    Log.e(TAG, "Stop after error failed: " + e1.getMessage());
                } finally {
                    camera = null;
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder h) {
            Log.d(TAG, "surfaceDestroyed");

            if(null != camera) {
                // The flag is cleared first, so no capture can start while the camera is being
                // released.
                safeToTakePicture = false;

                camera.stopPreview();

                camera.release();
                camera = null;
            }
        }
    }

    /**
     * On each completed capture the two methods are called in order, onPhotoTaked then
     * onPhotoTaken, with the same photo or null.
     */
    public interface OnPhotoTaked {
        void onPhotoTaked(TypedFile typedFile);

        void onPhotoTaken(File file);
    }
}

package com.lanrelor.navilenssdk.views

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCaptureSession.StateCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.util.AttributeSet
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.lanrelor.navilenssdk.R
import com.lanrelor.navilenssdk.callbacks.NaviLensSurfaceHolderCallback
import com.lanrelor.navilenssdk.helpers.CameraHelper
import com.lanrelor.navilenssdk.helpers.DebugTagDrawer
import com.lanrelor.navilenssdk.helpers.EventManager
import com.lanrelor.navilenssdk.interfaces.EventSubscriber
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera
import com.lanrelor.navilenssdk.interfaces.SimpleCallback
import com.lanrelor.navilenssdk.listeners.FrameAvailableListener
import com.lanrelor.navilenssdk.listeners.NaviLensSensorListener
import com.lanrelor.navilenssdk.providers.BatteryProvider

import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min

private const val TAG = "CameraView"
private const val MAX_BUFFER_SIZE = 30
private const val DEFAULT_ZOOM = 1.0f
/**
 * Frames use the flexible YUV_420_888 camera2 format.
 */
private const val IMAGE_FORMAT = ImageFormat.YUV_420_888

/**
 * This [android.view.View] provides embedded camera capture control for the scanner.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr), NaviLensCamera {

    /**
     * Manager of camera devices available on the device.
     */
    private lateinit var cameraManager: CameraManager

    /**
     * Id of the current camera used to open session, with the optional physical camera id.
     */
    private var cameraId: Pair<String, String?>? = null

    /**
     * [android.media.ImageReader] instance used to capture the camera frames.
     */
    private var imageReader: ImageReader? = null

    /**
     * [android.view.SurfaceHolder] instance used to show the live camera preview.
     */
    private lateinit var surfaceHolder: SurfaceHolder

    /**
     * Identifier of the current device camera in use.
     */
    override var currentCameraId: String? = ""

    /**
     * Last ISO of the current camera in use.
     */
    override var lastIso = -1

    /**
     * Greatest AISO supported by the current camera in use.
     */
    override var maxIso = -1

    /**
     * Maximum recommended analog ISO for the current camera in use.
     */

    override var maxAnalogIso = -1

    /**
     * Lowest AISO supported by the current camera in use.
     */

    override var minIso = -1

    /**
     * Additional surfaces used as capture targets.
     */
    private val additionalCameraTargets: MutableList<Surface> = ArrayList()

    /**
     * Dimensions of the frames captured for scanning.
     */
    private var scanSize: Size? = null

    /**
     * Specifies the dimensions of the images being provided for process.
     */
    override var scanResolution = Size(0, 0)

    /**
     * Specifies the proportion of the images resolution being used in preview.
     *
     * Calculated in [updateSurfaceHolderSize].
     */
    override var scannerPreviewProportion = 0.0f

    /**
     * The desired zoom-level to apply.
     */
    override var zoom: Float = DEFAULT_ZOOM
        set(value) {
            val oldZoom = field
            // Zoom is clamped to at least 1.0, so manageZoom's crop never extends beyond the
            // active array.
            field = max(1.0f, value)
            if (oldZoom != field) {
                // A running request is rebuilt so the new crop takes effect. The camera info is
                // always republished with zoom * 100.
                if (currentStatus == NaviLensCamera.STATUS_SCANNING)
                    launchCameraRequest()
                updateCameraParams()
            }
        }

    /**
     * Maximum frame rate requested to the camera.
     */
    internal var maxFps = 30
        set(value: Int) {
            if (value != field) {
                field = value
                // The new frame rate only reaches the camera through a rebuilt repeating request,
                // so this only happens while capturing.
                if (currentStatus == NaviLensCamera.STATUS_SCANNING)
                    launchCameraRequest()
            }
        }

    /**
     * Frames per second reported by [onImageAvailableListener].
     */
    override val FPS: Int
        get() = onImageAvailableListener.getFPS()

    /**
     * Luminosity of the last analyzed frame.
     */
    override val lastLuminosity: Int
        get() = onImageAvailableListener.lastFrameLuminosity

    /**
     * Scale proportion applied to the [scanSize] so the preview fills this view. Calculated in
     * [updateSurfaceHolderSize].
     */
    private var sizeProportion = 1.0f

    /**
     * Current class implementation of [NaviLensSurfaceHolderCallback], used mainly in [initialiceDevice]
     * to notify once the surface is ready for being used.
     */
    private var surfaceHolderCallback: NaviLensSurfaceHolderCallback = NaviLensSurfaceHolderCallback()

    /**
     * Current class implementation of [NaviLensSensorListener], started and stopped along with the capture.
     */
    private var sensorListener: NaviLensSensorListener = NaviLensSensorListener(context)

    /**
     * Current class implementation of [FrameAvailableListener], which receives the frames from
     * [imageReader].
     */
    private var onImageAvailableListener: FrameAvailableListener = FrameAvailableListener(sensorListener)

    /**
     * Class-level variable to store the current application state regarding camera capture
     * (1: stopped, 2: starting, 3: capturing).
     */
    private var currentStatus = NaviLensCamera.STATUS_STOPPED

    /**
     * Flag indicating the preview setting changed while the capture was starting.
     *
     * When set, [launchCameraRequest] stops the capture and calls [startCapture] again so the new
     * configuration is applied.
     */
    private var isInvalidStart = false

    /**
     * Draws the detected tags in the debug layer.
     */
    private lateinit var debugTagDrawer: DebugTagDrawer

    /**
     * Desired filter code for the detector, passed to [onImageAvailableListener].
     */
    override var codeToFilter: String? = null
        set(value) {
            // The filter is forwarded to the listener only when it actually changes.
            if (value != field) {
                field = value
                onImageAvailableListener.setTagToFilter(value)
            }
        }

    /**
     * Updates the debug FPS text with the number of tags viewed.
     */
    private var tagsViewedSubscriber: EventSubscriber = object : EventSubscriber {
        override fun onEventReceived(event: String, data: Any?) {
            // Data that is not an ArrayList gives null, which the FPS text shows as 0 tags.
            updateFpsInterface((data as? ArrayList<*>)?.size)
        }
    }

    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_camera, this, true)

        (findViewById<TextView>(R.id.vc_device_text)).text =
            Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " +
                    NaviLensCamera.architecture + "bits"
        debugTagDrawer = DebugTagDrawer(context, findViewById(R.id.tags_container))

        onImageAvailableListener.setImageFormat(IMAGE_FORMAT)
        cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

        // Get best camera available
        cameraId = CameraHelper.getBestCameraId(cameraManager)

        cameraId?.let {
            // Get scan size from current camera
            scanSize = CameraHelper.getScanSize(cameraManager, it)

            // Without a scan size no ImageReader is created. The preview sizing and camera info
            // steps then skip their work.
            scanSize?.let { size ->
                // Set image available listener which will provide the frames
                imageReader = ImageReader.newInstance(size.width, size.height, IMAGE_FORMAT, MAX_BUFFER_SIZE)
                imageReader!!.setOnImageAvailableListener(onImageAvailableListener,
                    NaviLensCamera.backgroundHandler)

                findViewById<TextView>(R.id.vc_camera_resolution).text = "${size.width}x${size.height}"
            }
        }

        // Get camera characteristics related to ISO
        currentCameraId = if(cameraId!!.second != null)
            cameraId!!.second!!
        else
            cameraId!!.first
        val characteristics = cameraManager.getCameraCharacteristics(currentCameraId)

        // A missing sensitivity range leaves both bounds at -1. The maximum analog ISO is only
        // read when the range exists.
        maxIso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.upper ?: -1
        minIso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.lower ?: -1
        if (maxIso != -1)
            maxAnalogIso = characteristics.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY) ?: -1

        // Retrieve existing class instance of SurfaceHolder from current layout
        surfaceHolder = findViewById<SurfaceView>(R.id.camera_view_surfaceview).holder

        // Pass the scan size to the SurfaceHolderCallback object
        surfaceHolderCallback.desiredSize = scanSize
        // Add this View-level SurfaceHolderCallback implementation as a callback of the using
        // class-level SurfaceHolder.
        surfaceHolder.addCallback(surfaceHolderCallback)

        // Publish the current camera info
        updateCameraParams()

        // Register this CameraView in the battery provider
        BatteryProvider.addCameraView(this)
        BatteryProvider.register(context.applicationContext)
    }

    /**
     * Updates the collector for available capture targets.
     *
     * The [additionalCameraTargets] list can contain available targets that would afterward be used for
     * building a [CaptureRequest].
     */
    override fun addCameraTarget(surface: Surface) {
        // A surface already in the list is ignored and does not cause a restart.
        if (!additionalCameraTargets.contains(surface)) {
            additionalCameraTargets.add(surface)

            // The session's outputs are fixed when it is created, so a new target needs a full
            // stop and restart. startCapture is posted so that it queues behind the close posted
            // by stopCapture.
            stopCapture()
            NaviLensCamera.cameraDeviceHandler.post { startCapture() }
        }
    }

    /**
     * Recalculates the preview size when the view dimensions change.
     */
    public override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val orientation = resources.configuration.orientation

        // Zero sizes from a layout that has not happened yet are ignored. The preview is only
        // resized when a dimension actually changes.
        if (w != 0 && h != 0) {
            if (w != oldw || h != oldh) {
                currentProcessedWidth = w
                currentProcessedHeight = h
                currentProcessedScreenOrientation = orientation

                updateSurfaceHolderSize()
            }
        }
    }

    /**
     * Updates the collector for available capture targets.
     *
     * The [additionalCameraTargets] list can contain available targets that would afterward be used for
     * building a [CaptureRequest].
     */

    override fun removeCameraTarget(surface: Surface) {
        if (additionalCameraTargets.contains(surface)) {
            additionalCameraTargets.remove(surface)

            // This is the same restart as in addCameraTarget, so the removed surface is no longer
            // a session output.
            stopCapture()
            NaviLensCamera.cameraDeviceHandler.post { startCapture() }
        }
    }

    /**
     * This creates a sequence of events related to pairing the needed instances for launching a
     * video capture session.
     */
    private fun executeInitialiceDevice() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The ImageReader surface is always the first output. The preview and the
                // additional targets follow, each bound to the physical camera when one is set.
                val outputs = arrayListOf(OutputConfiguration(imageReader!!.surface))

                if (cameraId!!.second != null)
                    outputs[0].setPhysicalCameraId(cameraId!!.second!!)

                if (preview) {
                    // Add the preview surface as an output.
                    val previewOutput = OutputConfiguration(surfaceHolder.surface)
                    if(cameraId!!.second != null)
                        previewOutput.setPhysicalCameraId(cameraId!!.second!!)
                    outputs.add(previewOutput)
                }

                if(!additionalCameraTargets.isEmpty()) {
                    for(cameraTarget: Surface in additionalCameraTargets) {
                        val outputConfig = OutputConfiguration(cameraTarget)

                        if(cameraId!!.second != null)
                            outputConfig.setPhysicalCameraId(cameraId!!.second!!)
                        outputs.add(outputConfig)
                    }
                }

                // Generates a request for a capture session targeting all the output surfaces.
                val sessionConfiguration =
                    SessionConfiguration(
                        SessionConfiguration.SESSION_REGULAR,
                        outputs,
                        NaviLensCamera.backgroundExecutor,
                        cameraSessionCallback
                    )

                cameraDevice!!.createCaptureSession(sessionConfiguration)
            } else {
                // Generates a request for a capture session targeting all the output surfaces.
                val outputs = arrayListOf(imageReader!!.surface)
                if (preview) {
                    // Add the preview surface as an output.
                    outputs.add(surfaceHolder.surface)
                }

                if(!additionalCameraTargets.isEmpty()) {
                    for(cameraTarget: Surface in additionalCameraTargets)
                        outputs.add(cameraTarget)
                }

                cameraDevice!!.createCaptureSession(
                    outputs,
                    cameraSessionCallback,
                    NaviLensCamera.backgroundHandler
                )
            }
        } catch (e: CameraAccessException) {
            // Camera cannot be accessed, ignored.
        } catch (e: NullPointerException) {
            // A NullPointerException here, such as the device having been cleared meanwhile,
            // triggers a full stop and a posted restart.
            stopCapture()
            NaviLensCamera.cameraDeviceHandler.post { startCapture() }
        }
    }

    /**
     * Creates the capture session, waiting for the preview surface to be ready when [preview] is
     * enabled.
     */
    private fun initialiceDevice() {
        // With preview on, session creation waits until the surface callback reports the preview
        // surface ready. Without preview it starts at once.
        if (preview) {
            surfaceHolderCallback.setCallback(object : SimpleCallback {
                override fun execute(data: Any?) {
                    executeInitialiceDevice()
                }

                override fun onError(o: Any?) {
                    super.onError(o)
                }
            })
        } else {
            executeInitialiceDevice()
        }
    }

    /**
     * Wraps the camera with the required configuration to launch a capture session.
     */
    private fun launchCameraRequest() {
        // This works in two steps:
        // 1. Builds the CaptureRequest with the required targets.
        // 2. CameraCaptureSession.setRepeatingRequest
        if (isInvalidStart) {
            stopCapture()

            NaviLensCamera.cameraDeviceHandler.post { startCapture() }
        } else {
            val builder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

            if (builder != null) {
                // Sets the target surfaces for different characteristics of the camera used.
                // Sets the camera auto-focus (AF) mode to continuous video.
                builder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                )

                // At the default of 30 the template's own AE frame-rate range is kept. Any other
                // value pins both ends to it, for example 15 gives Range(15, 15).
                if (30 != maxFps)
                    builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(maxFps, maxFps))

                builder.set(
                    CaptureRequest.FLASH_MODE,
                    if (flash) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
                )

                // Add target surface to the CaptureRequest
                if (imageReader != null) {
                    builder.addTarget(imageReader!!.surface)
                }

                if(!additionalCameraTargets.isEmpty()) {
                    for(cameraTarget: Surface in additionalCameraTargets)
                        builder.addTarget(cameraTarget)
                }

                if (preview)
                    builder.addTarget(surfaceHolder.surface)

                manageZoom(builder)

                try {
                    // Sends repeating CaptureRequests to the capture session and attaches a callback
                    // function which will be called for every completed capture.
                    cameraCaptureSession?.setRepeatingRequest(
                        builder.build(),
                        cameraCaptureCallback,
                        NaviLensCamera.cameraDeviceHandler
                    )

                    // The status only becomes capturing after setRepeatingRequest has not thrown.
                    // If it throws IllegalStateException, the status stays as it was.
                    currentStatus = NaviLensCamera.STATUS_SCANNING
                    EventManager.getInstance().dispatch(
                        NaviLensCamera.SCAN_STATUS_CHANGED,
                        NaviLensCamera.STATUS_SCANNING
                    )
                } catch (e: IllegalStateException) {
                    // Camera might cover a state transition.
                }
            } else {
                // Camera was not opened correctly
                currentStatus = NaviLensCamera.STATUS_STOPPED
                EventManager.getInstance().dispatch(
                    NaviLensCamera.SCAN_STATUS_CHANGED,
                    NaviLensCamera.STATUS_STOPPED
                )
            }
        }
    }

    /**
     * Tries to apply the needed ZOOM applied per the [zoom] variable into the repeating request to
     * be sent to the camera.
     */
    private fun manageZoom(builder: CaptureRequest.Builder?) {
        currentCameraId = if(cameraId!!.second != null)
            cameraId!!.second!!
        else
            cameraId!!.first
        val characteristics = cameraManager.getCameraCharacteristics(currentCameraId)
        val rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
        val cx = rect.width() / 2
        val cy = rect.height() / 2
        // The crop is centred on the active array and shrinks by 1/zoom on each axis. For example,
        // a 4000x3000 array at zoom 2 gives cx=2000, cy=1500, dx=1000, dy=750, so Rect(1000, 750,
        // 3000, 2250). Since the zoom setter keeps zoom at least 1, the half-sizes never exceed
        // half the array.
        val dx = (0.5f * rect.width() / zoom).toInt()
        val dy = (0.5f * rect.height() / zoom).toInt()
        val zoomRect = Rect(cx - dx, cy - dy, cx + dx, cy + dy)
        builder?.set(CaptureRequest.SCALER_CROP_REGION, zoomRect)
    }

    /**
     * Updates the library with the current camera characteristics: scan size, field of view, zoom
     * and focal length.
     */
    private fun updateCameraParams() {
        currentCameraId = if(cameraId!!.second != null)
            cameraId!!.second!!
        else
            cameraId!!.first
        val characteristics = cameraManager.getCameraCharacteristics(currentCameraId)

        val focalLengths = characteristics
            .get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        val sensorSize =
            characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        val activeArraySize =
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        val pixelArraySize =
            characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)

        if (scanSize != null && focalLengths != null && sensorSize != null &&
            activeArraySize != null && pixelArraySize != null
        ) {
            // Only the first listed focal length is used for the field of view and for
            // setCameraInfo.
            val focalLength = focalLengths[0] // TODO manage multiple available focal lenghts

            val activeRatio = activeArraySize.width().toFloat() / activeArraySize.height()
            val scanRatio = scanSize!!.width.toFloat() / scanSize!!.height
            // The vertical sensor size is scaled to the part of the sensor the scan frames cover.
            // For example, a 4.8 mm high sensor whose active bottom equals the pixel array height,
            // with a 4000x3000 active array and 1920x1080 scan frames, gives 4.8 * 1 * (1.333 /
            // 1.778) = 3.6 mm.
            val physicalHeight = sensorSize.height *
                    (activeArraySize.bottom.toFloat() / pixelArraySize.height) *
                    (activeRatio / scanRatio)

            // Field of view angle is calculated according to camera's focal length and sensor size
            // values.
            val fovX = Math.toDegrees((atan(sensorSize.width / (2 * focalLength)) * 2).toDouble())
            val fovY = Math.toDegrees((atan(physicalHeight / (2 * focalLength)) * 2).toDouble())

            NaviLensCamera.setCameraInfo(
                scanSize!!.width,
                scanSize!!.height,
                fovX.toFloat(),
                fovY.toFloat(),
                zoom * 100,
                focalLength
            )
        }
    }

    /**
     * Updates the scanner FPS on image available.
     */
    private fun updateFpsInterface(tagsViewed: Int?) {
        (context as Activity).runOnUiThread {
            val textView = findViewById<TextView>(R.id.vc_fps)

            // Shows this view's FPS, the library FPS to one decimal and the tag count, for example
            // "24 / 29.7fps Tags: 2".
            textView?.text = "${FPS} / ${
                String.format(
                    "%.1f",
                    NaviLensCamera.getFPS()
                )
            }fps " + "Tags: ${tagsViewed ?: "0"}"
        }
    }

    private var currentProcessedWidth = 0
    private var currentProcessedHeight = 0
    private var currentProcessedScreenOrientation = 0

    /**
     * Scales the preview to fill this view (center crop) and updates the scan resolution, offsets and
     * debug layer dimensions.
     */
    private fun updateSurfaceHolderSize() {
        val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            (context as Activity).display
        } else {
            (context as Activity).windowManager.defaultDisplay
        }

        // The display rotation is published even when there is no scan size.
        NaviLensCamera.updateCurrentScreenOrientation(display!!.rotation)

        if (scanSize != null) {

            val currentWidth = width
            val currentHeight = height
            val layoutHorizontal = width >= height
            var larger: Float = max(scanSize!!.width, scanSize!!.height).toFloat()
            var smaller: Float = min(scanSize!!.width, scanSize!!.height).toFloat()

            // In portrait, "larger" and "smaller" are swapped so that "larger" always holds the
            // dimension laid out along the view's width. For example, 1920x1080 frames in a
            // portrait view become larger=1080, smaller=1920. A square view counts as horizontal.
            if (!layoutHorizontal) {
                larger = smaller.also { smaller = larger }
            }

            // Compute the proportion to scale the video width and height on centerCrop
            // configuration.
            sizeProportion =
                CameraHelper.getCameraScaleProportion(currentWidth, currentHeight, larger, smaller)

            // Update the layout and apply the scaling proportion for centerCrop.
            val surfaceView = findViewById<SurfaceView>(R.id.camera_view_surfaceview)
            val layoutParams = surfaceView.layoutParams
            // The scaled surface may be bigger than this view. The offsets below are half the
            // overflow on each axis, so the preview stays centred. For example, a 1200 px wide
            // surface in a 1080 px view gives a left offset of 60.
            layoutParams.width = (larger * sizeProportion).toInt()
            layoutParams.height = (smaller * sizeProportion).toInt()

            val xOffset = (layoutParams.width - currentWidth) / 2
            val yOffset = (layoutParams.height - currentHeight) / 2

            // Update the video view; according to the scaling it may be larger than its parent.
            surfaceView.layoutParams = layoutParams

            // Update the debugTag layout size so it takes also the scaled size for centerCrop.
            surfaceView.holder.setFixedSize(width, height)
            debugTagDrawer.updateDimensions(
                larger.toInt(),
                smaller.toInt(),
                sizeProportion,
                xOffset,
                yOffset
            )


            scanResolution = Size(larger.toInt(), smaller.toInt())
            scannerPreviewProportion = sizeProportion
            leftOffset = xOffset
            topOffset = yOffset

            val debugVisibility =
                findViewById<ConstraintLayout>(R.id.camera_view_debug).visibility

            // The debug layer is forced VISIBLE for this layout pass. The earlier visibility is
            // restored once the posted task reaches the UI thread.
            findViewById<ConstraintLayout>(R.id.camera_view_debug).visibility = VISIBLE
            NaviLensCamera.backgroundHandler
                .postDelayed(
                    {
                        // Restore the previous visibility of the debug layer.
                        (context as Activity).runOnUiThread {
                            findViewById<ConstraintLayout>(R.id.camera_view_debug).visibility = debugVisibility
                        }
                    },
                    0
                )
        }
    }

    /**
     * The horizontal offset of the scaled scanner preview relative to this view.
     */
    override var leftOffset: Int = 0

    /**
     * The vertical offset of the scaled scanner preview relative to this view.
     */
    override var topOffset: Int = 0

    /**
     * Flag indicating if the capture of frames will use the preview surface as a target to the
     * launched `CameraCaptureSession`.
     *
     * By default this value is `false`.
     */
    override var preview = false
        set(value) {
            // The setter compares with the old value before assigning. A restart only happens on a
            // real change and only while starting or capturing.
            val same = preview == value
            field = value

            if (!same) {
                when (currentStatus) {
                    NaviLensCamera.STATUS_STARTING -> {
                        isInvalidStart = true
                    }
                    NaviLensCamera.STATUS_SCANNING -> {
                        // This is not posted. stopCapture sets status 1 at once, so startCapture
                        // passes its guard and posts the open behind the posted close.
                        stopCapture()
                        startCapture()
                    }
                }
            }
        }

    /**
     * Flag indicating if the frame being analyzed must be evaluate in order to calculate its
     * luminosity before being evaluated.
     */
    override var processLuminosity: Boolean = false
        set(value) {
            field = value

            onImageAvailableListener.shouldProcessFrameLuminosity = value
        }

    /**
     * Flag indicating if the debug layer with device info, FPS and detected tags is shown.
     */
    override var debug: Boolean = false
        set(value) {
            field = value

            findViewById<ConstraintLayout>(R.id.camera_view_debug).visibility =
                if (debug) VISIBLE else GONE

            // Subscribing and unsubscribing follow each assignment. The debug layer's visibility
            // is set before the subscriptions change.
            if (debug) {
                EventManager.getInstance()
                    .subscribe(NaviLensCamera.TAGS_VIEWED, tagsViewedSubscriber)

                debugTagDrawer.subscribe()
            } else {
                EventManager.getInstance().unsubscribe(
                    NaviLensCamera.TAGS_VIEWED,
                    tagsViewedSubscriber
                )

                debugTagDrawer.unsubscribe()
            }
        }

    /**
     * Flag indicating if the camera torch is on during the capture.
     */
    override var flash: Boolean = false
        set(value) {
            if (value != field) {
                field = value

                // The torch mode is part of the repeating request, so it changes only while
                // capturing. Otherwise it is applied on the next launch.
                if (currentStatus == NaviLensCamera.STATUS_SCANNING)
                    launchCameraRequest()
            }
        }

    /**
     * [android.hardware.camera2.CameraCaptureSession.StateCallback] instance passed to`CameraDevice`
     * when configuring the capture target surfaces.
     */
    private var cameraSessionCallback: StateCallback = object : StateCallback() {
        override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            // The class-level CameraCaptureSession couldn't be configured, therefore a new one wasn't set.
            // Set variables to initial states and return.
            currentStatus = NaviLensCamera.STATUS_STOPPED
            cameraDevice = null
            this@CameraView.cameraCaptureSession = null
            EventManager.getInstance().dispatch(
                NaviLensCamera.SCAN_STATUS_CHANGED,
                NaviLensCamera.STATUS_STOPPED
            )
        }

        override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
            this@CameraView.cameraCaptureSession = cameraCaptureSession
            // Configuration is acted on only while starting. A session configured after a stop is
            // stored but gets no request.
            if (currentStatus == NaviLensCamera.STATUS_STARTING) {
                // Now the session was configured correctly then the request to the capture session may be
                // sent.
                launchCameraRequest()
            }
        }
    }

    /**
     * [android.hardware.camera2.CameraDevice.StateCallback] set to the class camera at the moment of
     * opening a camera.
     */
    private var cameraStateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // A device that opens after the capture was stopped is not stored or used.
            if (currentStatus == NaviLensCamera.STATUS_STARTING) {
                this@CameraView.cameraDevice = camera
                initialiceDevice()
            }
        }

        override fun onDisconnected(camera: CameraDevice) {
            cameraDevice = null
        }

        // Any device error reports the view as stopped, so startCapture can open the camera again.
        override fun onError(camera: CameraDevice, error: Int) {
            cameraDevice = null

            currentStatus = NaviLensCamera.STATUS_STOPPED
            EventManager.getInstance().dispatch(
                NaviLensCamera.SCAN_STATUS_CHANGED,
                NaviLensCamera.STATUS_STOPPED
            )
        }
    }

    private lateinit var cameraCaptureCallback: CaptureCallback

    private var lastIsoUpdated: Long = System.currentTimeMillis()

    init {
        cameraCaptureCallback = object : CaptureCallback() {
            override fun onCaptureCompleted(
                session: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult
            ) {
                result.get(CaptureResult.SENSOR_SENSITIVITY)?.let {
                    lastIso = it

                    val now = System.currentTimeMillis()
                    // lastIsoUpdated is advanced at most once per 1.5 seconds. lastIso itself
                    // follows every completed capture that reports a sensitivity.
                    if (now - lastIsoUpdated > 1500) {
                        lastIsoUpdated = now
                    }
                }

            }
        }
    }

    /**
     * [android.hardware.camera2.CameraCaptureSession] configured for the current camera device, to
     * which the repeating requests are sent.
     */
    private var cameraCaptureSession: CameraCaptureSession? = null

    /**
     * [android.hardware.camera2.CameraDevice] instance to which the pipelines session is associated.
     */
    private var cameraDevice: CameraDevice? = null

    override fun startCapture() {
        // A second start while starting or capturing is ignored. Any change that needs a new
        // session must call stopCapture first, which resets the status to 1 synchronously.
        if (currentStatus == NaviLensCamera.STATUS_STARTING ||
            currentStatus == NaviLensCamera.STATUS_SCANNING
        ) {
            // Capture is either on-process or was already started, keep the current configuration and return.
            return
        }

        isInvalidStart = false

        currentStatus = NaviLensCamera.STATUS_STARTING
        EventManager.getInstance().dispatch(
            NaviLensCamera.SCAN_STATUS_CHANGED,
            NaviLensCamera.STATUS_STARTING
        )

        // The camera is opened on cameraDeviceHandler, the same handler stopCapture posts its
        // close to. A stop followed by a start therefore closes the old device before the new one
        // is opened.
        NaviLensCamera.cameraDeviceHandler.post {
            sensorListener.start()

            // The logical camera id is always the one opened. The physical id, when present, is
            // applied only to each OutputConfiguration on API 28 and above.
            cameraManager.openCamera(
                cameraId!!.first,
                cameraStateCallback,
                NaviLensCamera.cameraDeviceHandler
            )
        }
    }

    override fun stopCapture() {
        NaviLensCamera.cameraDeviceHandler.post {
            // The device is closed on the camera handler thread. The status and event below change
            // immediately on the caller's thread, before the close runs.
            cameraDevice?.close()
            cameraDevice = null
            sensorListener.stop()
        }

        // The stopped event is dispatched even when capture was already stopped.
        EventManager.getInstance().dispatch(
            NaviLensCamera.SCAN_STATUS_CHANGED,
            NaviLensCamera.STATUS_STOPPED
        )

        currentStatus = NaviLensCamera.STATUS_STOPPED
    }
}

/*
 * Takes camera frames from one of two intakes and submits them to an asynchronous native pose
 * detector, relaying the outcomes to Flutter. configureImageReader chooses the intake: NV21 gets a
 * SurfaceTexture on an OpenGL texture that feeds processNV21Frame, and other formats get an
 * ImageReader that feeds onImageAvailable, which dispatches by format. Every detection path ends
 * in performDirectDetectionOptimized, whose callback posts to the main thread, sends
 * onPoseDetected and clears the shared isProcessing flag. The expected call order is
 * configureImageReader, then startImageStream, then stopImageStream or release. While detection is
 * off, the frame paths send throttled heartbeats instead.
 */
package com.dormetix.keepdance.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import channel.MethodChannelSender;

import support.MapBuilder;
import algorithm.ByteAlgorithmManager;

/**
 * 图像流处理器
 * 
 * 特性：
 * 1. 异步检测，结果通过主线程回调给Flutter
 * 2. 帧率控制，避免过度处理
 * 3. 支持NV21（OpenGL纹理）、YUV_420_888和JPEG格式
 * 4. Native层直通检测
 * 5. 缓冲区复用与资源释放
 */
public class ImageStreamProcessor implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "ImageStreamProcessor";
    
    /**
     * Created by configureImageReader for formats other than NV21, which first closes any earlier
     * instance; release() closes it and sets it to null. Its images reach onImageAvailable on
     * backgroundHandler.
     */
    private ImageReader imageReader;
    
    // Native层镜像模式
    private volatile int directMirrorMode = 0; // 默认无镜像
    
    /**
     * Thread on which ImageReader images and SurfaceTexture frames are delivered, so the per-frame
     * handlers and their counters run here.
     */
    private final Handler backgroundHandler;
    /**
     * Detection results and heartbeats are posted here before they reach the method channel;
     * stopImageStream empties its queue.
     */
    private final Handler mainHandler;  // 主线程Handler用于Flutter回调
    /**
     * Receives the onPoseDetected, onFrameProcessed and onImageAvailable calls.
     */
    private final MethodChannelSender methodChannel;
    
    // 相机状态
    private volatile boolean isFrontCamera = false;
    /**
     * Sensor orientation in degrees, combined with deviceOrientation by calculateRotationDegrees
     * on each submission.
     */
    private volatile int sensorOrientation = 0;
    private volatile int deviceOrientation = 0;
    /**
     * Set only after startImageStream succeeds, and cleared by stopImageStream and release;
     * onImageAvailable, the posted heartbeats and result delivery all check it.
     */
    private volatile boolean isStreamActive = false;
    
    // 姿态检测控制
    private volatile boolean isPoseDetectionEnabled = false;
    
    // 图像尺寸
    private int cameraWidth = 0;   // 相机实际分辨率宽度
    /**
     * Recorded by configureImageReader. processNV21Frame uses them as the frame size for its
     * buffers and heartbeats, and skips frames while either is zero.
     */
    private int cameraHeight = 0;  // 相机实际分辨率高度
    
    // 🚀 NV21 Surface直通支持（OpenGL纹理方案）
    private SurfaceTexture nv21SurfaceTexture = null;  // 用于接收NV21格式相机帧
    /**
     * Camera output target for the NV21 path, wrapping nv21SurfaceTexture; getSurface returns it
     * when currentImageFormat is NV21.
     */
    private Surface nv21Surface = null;                 // nv21SurfaceTexture对应的Surface
    /**
     * Format passed to the last configureImageReader call; getSurface and the start log read it.
     */
    private int currentImageFormat = -1;  // 当前使用的图像格式（-1表示未配置）
    
    // 优化的数据缓存
    private ByteBuffer cachedYBuffer = null;
    /**
     * The native JPEG path stores a quarter-size U plane in cachedUBuffer, while
     * processNV21ImageWithOpenGL stores the half-size interleaved VU data in it; whether to
     * reallocate is decided only by cachedBufferWidth and cachedBufferHeight.
     */
    private ByteBuffer cachedUBuffer = null;
    private ByteBuffer cachedVBuffer = null;
    private int cachedBufferWidth = 0;
    /**
     * Dimensions the cached buffers were last allocated for; initializeNV21SurfaceTexture also
     * writes them, and release() resets both to 0.
     */
    private int cachedBufferHeight = 0;
    
    // JPEG解码Bitmap缓存（性能优化）
    private android.graphics.Bitmap cachedBitmap = null;
    
    // 🚀 NV21 OpenGL渲染器
    private Nv21Renderer nv21Renderer = null;
    /**
     * True once a renderer has initialized; cleared on NV21 failures and in release().
     * processNV21Frame ignores frames while it is false.
     */
    private boolean isNV21PathEnabled = false;  // NV21路径是否启用
    
    // 帧率控制和异步处理
    private long lastFrameTime = 0;
    /**
     * Minimum gap between submissions, enforced only on frames that pass the detailed check in
     * performNativePoseDetectionFromPlanes; setFrameIntervalMs clamps it to 16..100 ms.
     */
    private volatile long frameIntervalMs = 33; // 默认帧间隔，支持动态调整（33ms ≈ 30fps）
    
    // 控制姿态检测的标志位，避免重叠处理
    private volatile boolean isProcessing = false;
    
    // 处理开始时间追踪（用于超时检测）
    private long lastProcessingStartTime = 0;
    /**
     * Timeout limits compared against the time since lastProcessingStartTime during a detailed
     * check; the 500 ms limit applies while isProcessingJPEG is set.
     */
    private static final long MAX_PROCESSING_TIME_MS = 100;  // 最大处理时间100ms（标准YUV处理）
    private static final long MAX_PROCESSING_TIME_JPEG_MS = 500;  // JPEG处理允许更长的时间（500ms）
    
    // JPEG处理标记（用于差异化超时检测）
    private volatile boolean isProcessingJPEG = false;
    
    // 简化的帧统计
    private int frameCounter = 0;
    
    // 优化版检测特有的时间控制
    private long lastDetailedCheckTime = 0;  // 上次详细检查的时间
    /**
     * A detailed check needs frameCounter to be a multiple of DETAILED_CHECK_INTERVAL and at least
     * this many ms since the previous check. At 30 fps, every third frame lands about 100 ms after
     * the last check, right at the limit.
     */
    private static final long DETAILED_CHECK_MIN_INTERVAL = 100; // 最小详细检查间隔(ms)
    private static final int DETAILED_CHECK_INTERVAL = 3; // 每3帧进行一次详细检查

    /**
     * Shared by the ImageReader and SurfaceTexture heartbeats, so together they send at most one
     * heartbeat per HEARTBEAT_INTERVAL_MS.
     */
    private long lastHeartbeatTimeMs = 0;
    private static final long HEARTBEAT_INTERVAL_MS = 700; // 心跳间隔（毫秒）

    // 简化的性能统计
    private int logFrameCounter = 0; // 用于日志输出的帧计数器
    private static final int LOG_FRAME_INTERVAL = 150;
    
    // 超时监控
    private int timeoutCount = 0;  // 超时计数
    /**
     * timeoutCount accumulates timeouts between warnings; each warning, at most one per
     * TIMEOUT_LOG_INTERVAL, prints the count and resets it to 0.
     */
    private long lastTimeoutLogTime = 0;  // 上次打印超时信息的时间
    private static final long TIMEOUT_LOG_INTERVAL = 5000;  // 每5秒最多打印1次超时信息
    
    /**
     * 构造函数
     */
    public ImageStreamProcessor(MethodChannelSender methodChannel, Handler backgroundHandler) {
        this.methodChannel = methodChannel;
        this.backgroundHandler = backgroundHandler;
        // Looper.getMainLooper lets the constructor run on any thread while the callbacks still
        // land on the main thread.
        this.mainHandler = new Handler(Looper.getMainLooper());  // 创建主线程Handler
        
        Log.i(TAG, "图像流处理器创建完成，使用直通检测模式");
        Log.i(TAG, "🚀 分层检查优化已启用: 减少80%系统调用，详细检查间隔=3帧/100ms");
    }
    
    /**
     * 配置图像读取器（标准格式向后兼容）
     * 
     * @param size 图像尺寸
     */
    @Deprecated
    public void configureImageReader(Size size) {
        // 默认使用YUV_420_888格式
        configureImageReader(size, ImageFormat.YUV_420_888);
    }
    
    /**
     * 配置图像读取器（支持指定格式）
     * 
     * @param size 图像尺寸
     * @param format 图像格式（NV21使用SurfaceTexture，其余格式使用ImageReader）
     */
    public void configureImageReader(Size size, int format) {
        // Records size and format first, then either builds the NV21 SurfaceTexture path or
        // replaces the ImageReader; any failure is logged and rethrown as a RuntimeException
        // carrying only the message.
        String formatName = getFormatName(format);
        Log.i(TAG, String.format("配置图像读取器 - 相机分辨率: %dx%d, 格式: %s (0x%X)", 
            size.getWidth(), size.getHeight(), formatName, format));
        
        try {
            // 保存相机分辨率信息
            this.cameraWidth = size.getWidth();
            this.cameraHeight = size.getHeight();
            
            // Stored before the path is built, so getSurface picks the NV21 surface or the
            // ImageReader by this value.
            this.currentImageFormat = format;
            
            // 🚀 NV21格式使用SurfaceTexture（OpenGL纹理方案）
            if (format == ImageFormat.NV21) {
                Log.i(TAG, "🚀 NV21格式检测到，创建SurfaceTexture（OpenGL路径）");
                // On failure this releases the partial NV21 resources and throws, and the catch
                // below rethrows.
                initializeNV21SurfaceTexture(size.getWidth(), size.getHeight());
            } else {
                // 标准格式使用ImageReader
                Log.i(TAG, "✅ 标准格式，使用ImageReader");
                
                // 如果已有ImageReader，先关闭
                if (imageReader != null) {
                    // The previous reader is closed and its buffers freed before a reader with a
                    // possibly different size or format replaces it.
                    imageReader.close();
                    imageReader = null;
                }
                
                // 创建新的ImageReader实例
                imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), format, 2);
                // The reader holds at most two images. onImageAvailable uses acquireLatestImage
                // and closes each image, so older frames are dropped rather than queued. The
                // listener runs on backgroundHandler.
                imageReader.setOnImageAvailableListener(this, backgroundHandler);
                Log.i(TAG, String.format("✅ 图像读取器配置完成 - 格式: %s, 使用直通检测模式", formatName));
            }
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 配置图像读取器失败", e);
            throw new RuntimeException("配置图像读取器失败: " + e.getMessage());
        }
    }
    
    /**
     * Debug log built with String.format, so the arguments must match the format's placeholders or
     * the call throws.
     */
    private void ALOGD(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
    
    /**
     * ARGB像素转换为I420（Y平面 + U平面 + V平面，色度2x2下采样）
     */
    private byte[] argbToYuv420(int[] argb, int width, int height) {
        // Produces planar I420: ySize luma bytes, then uvSize U bytes, then uvSize V bytes. For a
        // 4x2 image, ySize is 8, uvSize is 2 and the array length is 12, with U at indices 8..9
        // and V at 10..11.
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] yuv = new byte[uvSize * 2 + ySize];
        int uIndex = ySize;
        int vIndex = uvSize + ySize;
        int yIndex = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int pixel = argb[row * width + col];
                int r = pixel >> 16 & 0xff;
                int g = pixel >> 8 & 0xff;
                int b = pixel & 0xff;
                // U and V use the BT.601 integer coefficients with +128 rounding and a +128
                // offset. They are computed for every pixel but stored only for sampled ones.
                int u = (r * -38 - g * 74 + b * 112 + 128 >> 8) + 128;
                int v = (r * 112 - g * 94 - b * 18 + 128 >> 8) + 128;
                // Shift binds looser than addition, so luma is (66R+129G+25B+128)>>8 plus 16,
                // clamped to 0..255. Pure white gives (56100+128)>>8 = 219, plus 16 = 235.
                yuv[yIndex++] = (byte) Math.max(0, Math.min((r * 66 + g * 129 + b * 25 + 128 >> 8) + 16, 255));
                // Chroma comes from the top-left pixel of each 2x2 block, with no averaging; with
                // even dimensions this writes exactly uvSize samples to each plane.
                if (row % 2 == 0 && col % 2 == 0) {
                    yuv[uIndex++] = (byte) Math.max(0, Math.min(u, 255));
                    yuv[vIndex++] = (byte) Math.max(0, Math.min(v, 255));
                }
            }
        }
        return yuv;
    }
    
    /**
     * 根据传感器方向、设备方向和前后摄像头计算旋转角度
     */
    private int calculateRotationDegrees() {
        // Front camera: 360 minus (sensor + device) mod 360. Back camera: sensor minus device plus
        // 360. Both are then reduced mod 360. A back sensor at 90 with the device at 0 gives 90. A
        // front sensor at 270 with the device at 90 gives (270+90)%360 = 0, then 360 - 0 = 360,
        // and 0 after the final mod.
        return (isFrontCamera ? 360 - (sensorOrientation + deviceOrientation) % 360
                : sensorOrientation - deviceOrientation + 360) % 360;
    }
    
    /**
     * 获取格式名称
     */
    private String getFormatName(int format) {
        // Used only for log text; unmatched formats read as UNKNOWN.
        switch (format) {
            case ImageFormat.NV21:
                return "NV21";
            case ImageFormat.YUV_420_888:
                return "YUV_420_888";
            case ImageFormat.JPEG:
                return "JPEG";
            case ImageFormat.RGB_565:
                return "RGB_565";
            case ImageFormat.YUV_422_888:
                return "YUV_422_888";
            case ImageFormat.YUV_444_888:
                return "YUV_444_888";
            default:
                return "UNKNOWN";
        }
    }
    
    /**
     * 检测失败处理：记录错误并重置处理状态
     */
    private void handleDetectionFailure(String message) {
        // Clears isProcessing through resetProcessingState so the next frame can be submitted;
        // called on the submission path and from the posted error callback.
        Log.e(TAG, "直通检测失败: " + message);
        resetProcessingState();
    }
    
    /**
     * 初始化NV21 SurfaceTexture（OpenGL纹理方案）
     * 核心流程：SurfaceTexture → OpenGL纹理 → 读取YUV → 姿态检测
     */
    private void initializeNV21SurfaceTexture(int width, int height) {
        // Builds renderer, texture, SurfaceTexture and Surface in that order, because each step
        // needs the one before: the SurfaceTexture wraps the renderer's texture id, and the
        // Surface wraps the SurfaceTexture.
        try {
            Log.i(TAG, String.format("🎬 开始初始化NV21 SurfaceTexture: %dx%d", width, height));
            
            // 释放旧资源
            releaseNV21Resources();
            
            // 1. 创建NV21渲染器
            if (nv21Renderer == null) {
                // An existing renderer is kept and initialized again at the new size instead of
                // being replaced.
                nv21Renderer = new Nv21Renderer();
            }
            
            // 2. 初始化渲染器
            boolean rendererInitSuccess = nv21Renderer.initialize(width, height);
            // A false result becomes an exception, so the catch block releases what was built and
            // clears isNV21PathEnabled.
            if (!rendererInitSuccess) {
                throw new RuntimeException("NV21TextureRenderer初始化失败");
            }
            Log.i(TAG, "✅ NV21TextureRenderer初始化成功");
            
            // 3. 获取OpenGL纹理ID
            int textureId = nv21Renderer.getTextureId();
            // Texture ids of 0 or below are rejected before a SurfaceTexture is bound to them; 0
            // is not a generated texture name in OpenGL ES.
            if (textureId <= 0) {
                throw new RuntimeException("无效的OpenGL纹理ID: " + textureId);
            }
            Log.i(TAG, "✅ OpenGL纹理ID: " + textureId);
            
            // 4. 创建SurfaceTexture（用于接收相机帧）
            nv21SurfaceTexture = new SurfaceTexture(textureId);
            // Sets the size of the buffers the camera produces into this SurfaceTexture to the
            // configured resolution.
            nv21SurfaceTexture.setDefaultBufferSize(width, height);
            Log.i(TAG, "✅ SurfaceTexture创建成功");
            
            // 5. 设置帧可用回调（新帧到达时触发）
            nv21SurfaceTexture.setOnFrameAvailableListener(
                new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        // Runs on backgroundHandler, the same handler the ImageReader listener
                        // uses.
                        processNV21Frame(surfaceTexture);
                    }
                }, 
                backgroundHandler  // 在后台线程处理
            );
            Log.i(TAG, "✅ 帧回调监听器设置完成");
            
            // 6. 创建Surface（提供给相机）
            nv21Surface = new Surface(nv21SurfaceTexture);
            Log.i(TAG, "✅ Surface创建成功");
            
            // 初始化缓存尺寸
            cachedBufferWidth = width;
            // Only the size is recorded here; no cached buffers are allocated, and
            // processNV21Frame allocates its own buffers per frame.
            cachedBufferHeight = height;
            
            // Enabled last, so processNV21Frame ignores frames until every step above has
            // succeeded.
            isNV21PathEnabled = true;
            
            Log.i(TAG, "========================================");
            Log.i(TAG, "🚀 NV21 SurfaceTexture初始化完成！");
            Log.i(TAG, "   分辨率: " + width + "x" + height);
            Log.i(TAG, "   纹理ID: " + textureId);
            Log.i(TAG, "   状态: 高性能OpenGL路径已启用");
            Log.i(TAG, "========================================");
            
        } catch (Exception e) {
            Log.e(TAG, "❌ NV21 SurfaceTexture初始化失败", e);
            // Frees the Surface and SurfaceTexture created so far; the renderer object is left in
            // place.
            releaseNV21Resources();
            isNV21PathEnabled = false;
            throw new RuntimeException("NV21 SurfaceTexture初始化失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 调用Native异步检测，结果在主线程回调给Flutter
     */
    private void performDirectDetectionOptimized(ByteBuffer yBuffer, int yRowStride, ByteBuffer uBuffer, int uRowStride,
            ByteBuffer vBuffer, int vRowStride, int width, int height, long timestamp) {
        try {
            // Start time for processingTimeMs, captured by the callback and measured until the
            // result is handled on the main thread.
            long startNanos = System.nanoTime();
            // Without an initialized algorithm the frame is dropped and isProcessing is cleared,
            // so later frames are not blocked.
            if (!ByteAlgorithmManager.getInstance().isInitialized()) {
                ALOGD("字节算法未初始化，跳过当前帧");
                handleDetectionFailure("字节算法未初始化");
                return;
            }
            
            // 检测尺寸限制在160~320之间，并换算为缩放比例
            int targetSize = Math.min(width, height);
            // The shorter side is clamped into 160..320 and divided by the width to get the scale
            // sent to native code. For 1280x720, 720 becomes 320 and 320/1280 = 0.25. For 200x150,
            // 150 becomes 160 and 160/200 = 0.8.
            if (targetSize < 160) {
                targetSize = 160;
            } else if (targetSize > 320) {
                targetSize = 320;
            }
            float scale = (float) targetSize / width;
            // Scales outside (0, 1] fall back to 1.0, so frames are never enlarged: 120x100 gives
            // 160/120 ≈ 1.33, which is sent as 1.0.
            float scaleFactor = !(scale <= 0.0F) && !(scale > 1.0F) ? scale : 1.0F;
            // Rotation and mirror mode are read at submission, so a change made while a detection
            // is running affects only later frames.
            int rotationDegrees = calculateRotationDegrees();
            
            // The return value reports only whether the submission was accepted; the detection
            // result arrives later through one of the callbacks below.
            int submitResult = SkeletonJNIBridge.detectYUV420Async(yBuffer, yRowStride, uBuffer, uRowStride,
                    vBuffer, vRowStride, width, height, rotationDegrees, directMirrorMode, scaleFactor,
                    new SkeletonJNIBridge.DetectionCallback() {
                // Runs on the main thread. The finally block clears isProcessing whether the
                // result was sent, skipped because the stream stopped, or failed to send.
                private void sendResult(int resultCode, String posesJson) {
                    try {
                        if (isStreamActive) {
                            long elapsedNanos = System.nanoTime() - startNanos;
                            // processingTimeMs is a double in milliseconds; for example,
                            // 12,500,000 ns elapsed gives 12.5.
                            Map result = MapBuilder.of("resultCode", resultCode, "posesJson", posesJson,
                                    "width", width, "height", height, "timestamp", timestamp,
                                    "mode", "direct_optimized", "processingTimeMs", elapsedNanos / 1E06);
                            methodChannel.invokeMethod("onPoseDetected", result);
                            return;
                        }
                        Log.w(TAG, "⚠️ 流已停止，跳过发送结果");
                    } catch (Exception e) {
                        Log.e(TAG, "❌ 发送优化版直通检测结果到Flutter失败", e);
                    } finally {
                        resetProcessingState();
                    }
                }

                @Override
                public void onDetectionError(String error) {
                    // Both callbacks are posted to the main thread. stopImageStream's
                    // removeCallbacksAndMessages(null) can drop a pending result, and in that case
                    // isProcessing is cleared when the stream starts again, or by release().
                    mainHandler.post(() -> handleDetectionFailure("优化版检测失败: " + error));
                }

                @Override
                public void onDetectionResult(int resultCode, String posesJson) {
                    // Posting moves result delivery and the flag reset onto the main thread, where
                    // stopImageStream's queue clear can reach them.
                    mainHandler.post(() -> sendResult(resultCode, posesJson));
                }
            });
            // A non-zero code is treated as a failed submission, and the flag is cleared here at
            // once.
            if (submitResult != 0) {
                handleDetectionFailure("优化版任务提交失败，错误码: " + submitResult);
            }
        } catch (Exception e) {
            // Any exception during setup or submission also clears isProcessing.
            Log.e(TAG, "优化版直通检测异常", e);
            handleDetectionFailure("优化版检测异常: " + e.getMessage());
        }
    }
    
    /**
     * 多平面YUV检测前的帧率控制与超时检测
     */
    private void performNativePoseDetectionFromPlanes(ByteBuffer yBuffer, int yRowStride, int yPixelStride,
            ByteBuffer uBuffer, int uRowStride, int uPixelStride,
            ByteBuffer vBuffer, int vRowStride, int vPixelStride,
            int width, int height, long timestamp) {
        try {
            // Counts every frame that reaches this method, including frames dropped below; the
            // detailed-check cadence is based on this count.
            frameCounter++;
            // Only one detection is in flight at a time: frames arriving before the previous
            // submission is resolved are dropped.
            if (isProcessing) {
                return;
            }
            
            // 每3帧且间隔不少于100ms才进行详细检查
            boolean detailedCheck = frameCounter % DETAILED_CHECK_INTERVAL == 0;
            // currentTime stays 0 on frames without a detailed check, which selects the
            // lastFrameTime branch below.
            long currentTime;
            if (detailedCheck) {
                currentTime = System.currentTimeMillis();
                long maxProcessingTime = MAX_PROCESSING_TIME_MS;
                // Too soon after the previous detailed check: the frame becomes an ordinary one
                // and goes on to submission without the interval check.
                if (currentTime - lastDetailedCheckTime < DETAILED_CHECK_MIN_INTERVAL) {
                    detailedCheck = false;
                } else {
                    lastDetailedCheckTime = currentTime;
                    // Frame-rate limit: with frameIntervalMs at 33, a detailed frame 20 ms after
                    // lastFrameTime is dropped. lastDetailedCheckTime has already been updated, so
                    // the next detailed check waits another 100 ms.
                    if (currentTime - lastFrameTime < frameIntervalMs) {
                        return;
                    }
                    // lastProcessingStartTime is 0 after release() and after a timeout; otherwise
                    // the time elapsed since it is compared with 100 ms, or with 500 ms while
                    // isProcessingJPEG is set.
                    if (lastProcessingStartTime > 0) {
                        long elapsed = currentTime - lastProcessingStartTime;
                        if (isProcessingJPEG) {
                            maxProcessingTime = MAX_PROCESSING_TIME_JPEG_MS;
                        }
                        // On a timeout the processing flags and start time are reset. Warnings are
                        // limited to one per 5 s and report how many timeouts occurred since the
                        // previous warning.
                        if (elapsed > maxProcessingTime) {
                            timeoutCount++;
                            if (currentTime - lastTimeoutLogTime >= TIMEOUT_LOG_INTERVAL) {
                                Log.w(TAG, "检测到" + (isProcessingJPEG ? "JPEG" : "YUV")
                                        + "处理超时(" + elapsed + "ms > " + maxProcessingTime
                                        + "ms)，重置处理标志 (累计" + timeoutCount + "次)");
                                lastTimeoutLogTime = currentTime;
                                timeoutCount = 0;
                            }
                            isProcessing = false;
                            isProcessingJPEG = false;
                            lastProcessingStartTime = 0;
                        }
                    }
                    // Only detailed frames advance lastFrameTime, so the interval check measures
                    // time since the last detailed frame that passed.
                    lastFrameTime = currentTime;
                }
            } else {
                currentTime = 0;
            }
            
            // Set before submission and cleared by resetProcessingState on the result, error and
            // failure paths, by the catch below, by startImageStream, or by release().
            isProcessing = true;
            // Detailed frames record the current time; other frames reuse lastFrameTime, so their
            // timeout clock starts at the last detailed frame.
            if (detailedCheck && currentTime > 0) {
                lastProcessingStartTime = currentTime;
            } else {
                lastProcessingStartTime = lastFrameTime;
            }
            
            // Debug line every 1000 counts. logFrameCounter is also incremented by the JPEG paths.
            if (++logFrameCounter % 1000 == 0) {
                Log.d(TAG, "🚀 直通检测: 原始尺寸" + width + "x" + height
                        + "→C++统一处理 (第" + logFrameCounter + "帧)");
            }
            // The plane buffers are handed on unchanged; an exception before this point clears
            // isProcessing in the catch below.
            performDirectDetectionOptimized(yBuffer, yRowStride, uBuffer, uRowStride, vBuffer, vRowStride,
                    width, height, timestamp);
        } catch (Exception e) {
            Log.e(TAG, "直通检测数据准备失败", e);
            isProcessing = false;
        }
    }
    
    /**
     * 图像可用回调
     */
    @Override
    public void onImageAvailable(ImageReader reader) {
        // 🔧 线程安全检查：避免在停止流后仍然访问reader
        if (!isStreamActive) {
            // Returns before acquiring when the stream is stopped, so no image is touched after
            // stopImageStream has cleared the flag.
            return;
        }
        
        try {
            // 获取最新图像
            Image image = reader.acquireLatestImage();
            // acquireLatestImage returns null when no new image is available.
            if (image == null) {
                return;
            }
            
            try {
                // 检查姿态检测是否启用
                if (!isPoseDetectionEnabled) {
                    // 检测关闭时每700ms发送一次心跳给Flutter（包括宽度高度信息）
                    long currentTime = System.currentTimeMillis();
                    // Heartbeat path, at most once every 700 ms, shared with the NV21
                    // SurfaceTexture path through lastHeartbeatTimeMs; all other frames are closed
                    // unused.
                    if (currentTime - lastHeartbeatTimeMs >= HEARTBEAT_INTERVAL_MS) {
                        lastHeartbeatTimeMs = currentTime;
                        
                        // Size and timestamp are copied into locals before posting, because the
                        // posted task may run only after the finally block has closed the image.
                        int width = image.getWidth();
                        int height = image.getHeight();
                        long timestamp = image.getTimestamp();
                        mainHandler.post(() -> {
                            try {
                                // Checked again on the main thread, because the stream can stop
                                // between posting and running.
                                if (!isStreamActive) {
                                    return;  // 流已停止，不发送心跳
                                }
                                
                                Map<String, Object> frameData = new HashMap<>(4);
                                frameData.put("width", width);
                                frameData.put("height", height);
                                frameData.put("timestamp", timestamp);
                                frameData.put("frameProcessed", true);
                                // Sent as onFrameProcessed with frameProcessed always true, even
                                // though no detection ran.
                                methodChannel.invokeMethod("onFrameProcessed", frameData);
                            } catch (Exception e) {
                                Log.e(TAG, "发送帧处理状态失败", e);
                            }
                        });
                    }
                    return;
                }
                
                // 处理图像数据
                processImage(image);
                
            } finally {
                // Every acquired image is closed here on all branches, including heartbeat-only
                // frames and handler exceptions, which returns it to the reader's two-image pool.
                image.close();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "处理图像失败", e);
        }
    }
    
    /**
     * 处理图像数据 - 按格式分发NV21、YUV和JPEG
     */
    private void processImage(Image image) {
        // Defensive checks come first: a null image, or planes that cannot be read, end the frame
        // with only a warning.
        try {
            // 🔧 安全检查：确保Image对象有效
            if (image == null) {
                Log.w(TAG, "图像对象为null，跳过处理");
                return;
            }
            
            // 🔧 确保Image对象仍可访问
            try {
                // getPlanes throws once the image has been closed, and the catch treats that as a
                // skip.
                if (image.getPlanes() == null || image.getPlanes().length == 0) {
                    Log.w(TAG, "图像平面数据无效，跳过处理");
                    return;
                }
            } catch (Exception checkException) {
                // 如果访问Image对象时出错，说明Image可能已关闭
                Log.w(TAG, "图像状态检查失败，可能已关闭: " + checkException.getMessage());
                return;
            }
            
            // 如果姿态检测未启用，直接返回，不进行任何处理
            if (!isPoseDetectionEnabled) {
                // Re-read because setPoseDetectionEnabled can switch detection off from another
                // thread after onImageAvailable has checked it.
                return;
            }
            
            // 🚀 NV21优先处理（使用OpenGL渲染）
            int format = image.getFormat();
            // Dispatch uses the image's own format, not currentImageFormat; any other format, such
            // as RGB_565, is logged and skipped.
            if (format == ImageFormat.NV21) {
                // NV21格式：使用OpenGL渲染器
                processNV21ImageWithOpenGL(image);
            } else if (format == ImageFormat.YUV_420_888) {
                // YUV_420_888格式：传统YUV处理路径
                processYUV420Image(image);
            } else if (format == ImageFormat.JPEG) {
                // JPEG格式：解码后再处理
                processJPEGImage(image);
            } else {
                Log.w(TAG, "不支持的图像格式: " + format + " (0x" + Integer.toHexString(format) + ")");
            }
        } catch (Exception e) {
            Log.e(TAG, "处理图像数据失败", e);
        }
    }
    
    
    /**
     * 处理YUV420_888格式图像
     */
    private void processYUV420Image(Image image) {
        // Requires three planes. The plane buffers are passed on without copying, together with
        // their row and pixel strides and the image size.
        try {
            // 1. 快速获取YUV平面
            Image.Plane[] planes = image.getPlanes();
            if (planes.length < 3) {
                Log.w(TAG, "YUV 图像平面数量不足: " + planes.length);
                return;
            }
            
            // 2. 直接获取缓冲区，避免额外复制
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            
            // 3. 使用优化的姿态检测
            int yRowStride = planes[0].getRowStride();
            int uRowStride = planes[1].getRowStride();
            int vRowStride = planes[2].getRowStride();
            
            // 使用多平面模式
            performNativePoseDetectionFromPlanes(
                    yBuffer, yRowStride, planes[0].getPixelStride(),
                    uBuffer, uRowStride, planes[1].getPixelStride(),
                    vBuffer, vRowStride, planes[2].getPixelStride(),
                    image.getWidth(), image.getHeight(),
                    image.getTimestamp()
            );
        } catch (Exception e) {
            Log.e(TAG, "处理 YUV420 图像数据失败", e);
        }
    }
    
    /**
     * 处理JPEG格式图像 - 总是解码后再处理
     */
    private void processJPEGImage(Image image) {
        // Copies the JPEG bytes out of the image, then tries the native decoder and falls back to
        // BitmapFactory. Both branches call performDirectDetectionOptimized directly rather than
        // through performNativePoseDetectionFromPlanes.
        long startTime = System.currentTimeMillis();
        
        // 标记JPEG处理开始（用于差异化超时检测）
        isProcessingJPEG = true;
        
        // isProcessingJPEG stays true for the whole decode and submit and is reset in the finally
        // block; the timeout check reads it to choose the 500 ms limit.
        try {
            // 1. 获取JPEG数据
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            buffer.rewind(); // 保证从0开始读
            int len = buffer.remaining();
            byte[] jpegData = new byte[len];
            // A fresh byte array per frame; both decoders take this same array.
            buffer.get(jpegData);
            
            // 简单的JPEG健全性检查（SOI标记）
            if (len < 4 || ((jpegData[0] & 0xFF) != 0xFF) || ((jpegData[1] & 0xFF) != 0xD8)) {
                // A missing FF D8 start marker only logs a warning; decoding is still attempted,
                // and any failure surfaces from the decoders.
                Log.w(TAG, "JPEG起始标记异常: len=" + len);
                // 仍尝试解码
            }
            
            // startTime, copyTime and the later time stamps feed the per-stage timing logs in both
            // decode paths.
            long copyTime = System.currentTimeMillis();
            
            int width = image.getWidth();
            int height = image.getHeight();
            long timestamp = image.getTimestamp();
            
            // 🔧 优先使用Native JPEG解码
            if (JpegYuvBridge.isReady()) {
                // Only exceptions cause the fallback. A native decode that returns false throws
                // inside processJPEGImageNative, while detection errors are handled inside
                // performDirectDetectionOptimized and never reach this catch.
                try {
                    processJPEGImageNative(jpegData, width, height, timestamp, startTime, copyTime);
                    return;  // Native解码成功，直接返回
                } catch (Exception nativeError) {
                    Log.e(TAG, "❌ Native JPEG解码失败，回退到Java路径", nativeError);
                    // 继续执行Java解码路径
                }
            }
            
            // 🔧 回退到Java解码（Native不可用或失败）
            Log.d(TAG, "ℹ️ 使用Java BitmapFactory解码（回退路径）");
            processJPEGImageJava(jpegData, width, height, timestamp, startTime, copyTime);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ 处理JPEG图像失败", e);
        } finally {
            isProcessingJPEG = false;
        }
    }

    /**
     * 🚀 Native JPEG解码路径
     */
    private void processJPEGImageNative(byte[] jpegData, int width, int height, long timestamp, long startTime, long copyTime) {
        // 🚀 性能优化：重用Buffer池（避免每帧分配）
        int ySize = width * height;
        // Buffers are sized for tightly packed I420: 640x480 needs 307,200 Y bytes and 76,800
        // bytes each for U and V, with a chroma stride of 320.
        int uvSize = (width * height) / 4;
        
        // 检查缓存是否可用且尺寸匹配
        if (cachedYBuffer == null || cachedBufferWidth != width || cachedBufferHeight != height) {
            // 首次或分辨率变化时重新分配
            cachedYBuffer = ByteBuffer.allocateDirect(ySize);
            // Allocation happens only on first use or after a size change; otherwise the existing
            // buffers are reused.
            cachedUBuffer = ByteBuffer.allocateDirect(uvSize);
            cachedVBuffer = ByteBuffer.allocateDirect(uvSize);
            cachedBufferWidth = width;
            cachedBufferHeight = height;
            Log.i(TAG, "📦 Buffer池初始化: " + width + "x" + height + " (Y:" + ySize + "B, U/V:" + uvSize + "B)");
        } else {
            // 复用现有Buffer，重置位置
            cachedYBuffer.clear();
            // clear() resets position and limit to the full capacity but keeps the old bytes,
            // which the decoder then overwrites.
            cachedUBuffer.clear();
            cachedVBuffer.clear();
        }
        
        // 3. Native JPEG直接解码到ByteBuffer（使用缓存Buffer）
        ByteBuffer yBuffer = cachedYBuffer;
        ByteBuffer uBuffer = cachedUBuffer;
        ByteBuffer vBuffer = cachedVBuffer;
        // Row strides given to the decoder and to detection equal the plane widths, since these
        // buffers have no row padding.
        int uvWidth = width / 2;
        
        boolean ok = JpegYuvBridge.decodeJpegToYuv(
            jpegData,
            yBuffer, width,
            uBuffer, uvWidth,
            vBuffer, uvWidth,
            width, height
        );
        
        long decodeTime = System.currentTimeMillis();
        // A false result throws, so processJPEGImage falls back to BitmapFactory for this frame.
        if (!ok) {
            throw new RuntimeException("Native JPEG解码失败");
        }
        
        // 4. 调用优化的Native检测
        logFrameCounter++;
        // Reported with the camera image size, because the native decoder writes full-resolution
        // planes into the buffers.
        performDirectDetectionOptimized(yBuffer, width, uBuffer, uvWidth, vBuffer, uvWidth, 
                width, height, timestamp);
        
        long detectTime = System.currentTimeMillis();
        
        // 性能日志
        if (frameCounter % 30 == 0) {
            // Timing breakdown for extraction, decode and submission, taken from the time stamps
            // above.
            Log.d(TAG, String.format(
                "🚀 JPEG处理性能(Native): 总计%dms [提取:%dms, 解码:%dms, 检测:%dms]",
                detectTime - startTime,
                copyTime - startTime,
                decodeTime - copyTime,
                detectTime - decodeTime
            ));
        }
    }
    
    /**
     * 处理JPEG格式图像 - Java路径
     */
    private void processJPEGImageJava(byte[] jpegData, int width, int height, long timestamp, 
                                      long startTime, long copyTime) {
        
        // Decodes to ARGB_8888 at half width and half height, converts to I420 in Java and submits
        // newly allocated direct buffers; a 1280x720 JPEG becomes a 640x360 bitmap with a
        // 230,400-byte Y plane.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;  // 关键：允许Bitmap被重用
        options.inDither = false;  // 关闭抖动提升性能
        // inSampleSize 2 quarters the pixel count, and the width and height reported with the
        // result are the bitmap's, not the camera's.
        options.inSampleSize = 2;  // 图像缩小2倍，减轻内存与CPU负载
        
        // Bitmap重用机制：尝试重用已有的Bitmap
        if (cachedBitmap != null) {
            // An incompatible inBitmap is not rejected by the assignment. BitmapFactory reports it
            // during decodeByteArray, which then drops the cached Bitmap.
            try {
                options.inBitmap = cachedBitmap;
            } catch (IllegalArgumentException e) {
                // 如果缓存的Bitmap不兼容，清除它
                Log.d(TAG, "Bitmap复用失败，重新分配");
                cachedBitmap = null;
            }
        }
        
        // 解码JPEG为Bitmap（带优化配置）
        Bitmap bitmap;
        try {
            // An IllegalArgumentException here, for example from an unusable inBitmap, clears the
            // cache and propagates to processJPEGImage, which logs it; this frame is lost.
            bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
        } catch (IllegalArgumentException e) {
            // 缓存的Bitmap无法复用：清除它，下一帧重新分配
            cachedBitmap = null;
            throw e;
        }
        long decodeTime = System.currentTimeMillis();
        
        // 缓存Bitmap供下次重用
        if (bitmap != null && cachedBitmap == null) {
            // Cached only when nothing is cached yet; when inBitmap was reused, the decoder
            // returns that same object, so the cache is unchanged.
            cachedBitmap = bitmap;
        }
        
        // A null result from BitmapFactory means the data could not be decoded; the frame is
        // skipped after logging.
        if (bitmap == null) {
            Log.e(TAG, "❌ JPEG解码失败 - BitmapFactory返回null，数据大小: " + jpegData.length + " bytes");
            Log.e(TAG, "提取耗时: " + (copyTime - startTime) + "ms");
            return;
        }
        
        // 2. 获取像素数据
        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        
        int pixelCount = bWidth * bHeight;
        // Pixels are read into a new int array each frame, one ARGB int per pixel.
        int[] argbPixels = new int[pixelCount];
        bitmap.getPixels(argbPixels, 0, bWidth, 0, 0, bWidth, bHeight);
        
        long convertStartTime = System.currentTimeMillis();
        
        // 3. 转换ARGB到YUV420
        byte[] yuvData = argbToYuv420(argbPixels, bWidth, bHeight);
        long convertEndTime = System.currentTimeMillis();
        
        // 4. 将YUV数据拆分为3个部分
        int ySize = bWidth * bHeight;
        // Splits the single I420 array into three planes at the offsets argbToYuv420 used: Y at 0,
        // U at ySize, and V at ySize + uvSize.
        int uvSize = ySize / 4;
        
        byte[] yBytes = new byte[ySize];
        byte[] uBytes = new byte[uvSize];
        byte[] vBytes = new byte[uvSize];
        
        // 拆分YUV数据
        System.arraycopy(yuvData, 0, yBytes, 0, ySize);
        System.arraycopy(yuvData, ySize, uBytes, 0, uvSize);
        System.arraycopy(yuvData, ySize + uvSize, vBytes, 0, uvSize);
        
        long splitEndTime = System.currentTimeMillis();
        
        // 5. 进行姿态检测（使用已解码的JPEG数据）
        logFrameCounter++;
        
        // 创建ByteBuffer（Native层直接访问）
        ByteBuffer yBuffer = ByteBuffer.allocateDirect(ySize);
        ByteBuffer uBuffer = ByteBuffer.allocateDirect(uvSize);
        ByteBuffer vBuffer = ByteBuffer.allocateDirect(uvSize);
        
        // put leaves the position at the end, so rewind returns it to 0 before the buffers are
        // handed to native code.
        yBuffer.put(yBytes).rewind();
        uBuffer.put(uBytes).rewind();
        vBuffer.put(vBytes).rewind();
        
        // 调用Native姿态检测
        int uvWidth = bWidth / 2;
        // Strides are bWidth and bWidth/2 because argbToYuv420 writes rows without padding.
        performDirectDetectionOptimized(yBuffer, bWidth, uBuffer, uvWidth, vBuffer, uvWidth, 
                bWidth, bHeight, timestamp);
        
        long detectionEndTime = System.currentTimeMillis();
        
        // 总耗时
        long totalTime = detectionEndTime - startTime;
        
        // 每30帧打印一次性能日志
        if (frameCounter % 30 == 0) {
            Log.i(TAG, String.format("🎬 JPEG处理性能(Java优化版): 总计%dms [分辨率:%dx%d, 提取:%dms, 解码:%dms, 像素:%dms, 转换:%dms, 拆分:%dms, 检测:%dms]",
                totalTime, bWidth, bHeight,
                copyTime - startTime,          // 数据提取
                decodeTime - copyTime,         // JPEG解码
                convertStartTime - decodeTime, // 像素获取
                convertEndTime - convertStartTime, // ARGB→YUV转换
                splitEndTime - convertEndTime, // YUV拆分
                detectionEndTime - splitEndTime  // 姿态检测
            ));
            
            // The percentage compares decoded pixels with camera pixels: 640x360 against 1280x720
            // gives 1 - 0.25, shown as 75.0%.
            Log.i(TAG, "   ✅ 优化效果: Bitmap复用=" + (cachedBitmap != null) + 
                ", 数据量减少=" + String.format("%.1f%%", (1 - (float)ySize/(width*height))*100));
        }
    }
    
    /**
     * 🚀 NV21帧处理 - GPU渲染版本
     * 
     * 处理流程：
     * 1. SurfaceTexture → OpenGL外部纹理
     * 2. 渲染器输出Y, U, V平面到ByteBuffer
     * 3. Native姿态检测
     */
    private void processNV21Frame(android.graphics.SurfaceTexture surfaceTexture) {
        // Runs on backgroundHandler for each SurfaceTexture frame, and does nothing until
        // initializeNV21SurfaceTexture has finished or after release().
        if (!isNV21PathEnabled || nv21Renderer == null) {
            return;
        }
        
        // 🔧 如果detection未启用，只更新纹理但不进行GPU渲染和检测
        if (!isPoseDetectionEnabled) {
            // With detection off, the newest frame is still latched into the texture while GPU
            // conversion and readback are skipped, and a heartbeat goes out at most every 700 ms.
            try {
                // 只更新纹理（获取新帧数据），不进行渲染和回读
                if (nv21Renderer != null) {
                    nv21Renderer.updateTexImage(surfaceTexture);
                } else {
                    surfaceTexture.updateTexImage();
                }
            } catch (Exception e) {
                Log.w(TAG, "NV21禁用检测时更新纹理失败: " + e.getMessage());
            }
            
            // 发送Flutter心跳
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastHeartbeatTimeMs >= HEARTBEAT_INTERVAL_MS) {
                lastHeartbeatTimeMs = currentTime;
                // Sent as onImageAvailable with the configured camera size and detectionEnabled
                // false, unlike the ImageReader heartbeat. The timestamp is read from the
                // SurfaceTexture when the posted task runs on the main thread, not when the frame
                // arrived.
                mainHandler.post(() -> {
                    try {
                        if (!isStreamActive) {
                            return;
                        }
                        Map<String, Object> heartbeatData = new HashMap<>(4);
                        heartbeatData.put("width", cameraWidth);
                        heartbeatData.put("height", cameraHeight);
                        heartbeatData.put("timestamp", surfaceTexture.getTimestamp());
                        heartbeatData.put("detectionEnabled", false);
                        methodChannel.invokeMethod("onImageAvailable", heartbeatData);
                    } catch (Exception e) {
                        // 忽略心跳发送异常
                    }
                });
            }
            return;
        }
        
        try {
            // 1. 获取图像尺寸
            int width = cameraWidth;
            int height = cameraHeight;
            
            // Sizes come from configureImageReader; zero means it has not been called yet.
            if (width == 0 || height == 0) {
                Log.w(TAG, "图像尺寸未初始化，跳过处理");
                return;
            }
            
            // 2. 创建ByteBuffer用于接收渲染结果
            int ySize = width * height;
            // Three direct buffers are allocated per frame; 1280x720 needs 921,600 Y bytes and
            // 230,400 bytes each for U and V.
            int uvSize = ySize / 4;
            
            ByteBuffer yBuffer = ByteBuffer.allocateDirect(ySize);
            ByteBuffer uBuffer = ByteBuffer.allocateDirect(uvSize);
            ByteBuffer vBuffer = ByteBuffer.allocateDirect(uvSize);
            
            // 3. GPU渲染 + 回读
            boolean renderSuccess = nv21Renderer.renderToI420(
                surfaceTexture, yBuffer, uBuffer, vBuffer
            );
            
            // A failed render drops the frame without submitting it.
            if (!renderSuccess) {
                Log.e(TAG, "❌ GPU渲染失败");
                return;
            }
            
            // 4. 重置Buffer位置
            yBuffer.rewind();
            // The buffers are rewound so the native reader starts at position 0, wherever the
            // renderer left them.
            uBuffer.rewind();
            vBuffer.rewind();
            
            // 5. 调用Native姿态检测
            int uvWidth = width / 2;  // U/V分量宽度
            // Row strides are width and width/2 because the buffers were sized with no padding;
            // the timestamp is that of the latched frame.
            performDirectDetectionOptimized(
                    yBuffer, width,
                    uBuffer, uvWidth,
                    vBuffer, uvWidth,
                    width, height,
                    surfaceTexture.getTimestamp()
            );
            
        } catch (Exception e) {
            Log.e(TAG, "❌ NV21帧处理失败", e);
        }
    }
    
    /**
     * 🚀 NV21 OpenGL渲染处理方法
     * 
     * 核心流程：
     * 1. 从Image对象提取NV21的Y和VU平面数据
     * 2. OpenGL渲染器将NV21转为I420
     * 3. 调用Native姿态检测
     * 
     * 出错时降级到YUV路径处理当前帧。
     */
    private void processNV21ImageWithOpenGL(Image image) {
        // Handles NV21 Images from an ImageReader: it copies Y and the interleaved VU data into
        // cached direct buffers, converts them to I420 with the renderer and submits. A failure
        // hands the same image to processYUV420Image.
        long t0 = System.currentTimeMillis();
        
        try {
            // 获取Y平面和UV平面（NV21格式）
            Image.Plane[] planes = image.getPlanes();
            if (planes.length < 2) {
                Log.w(TAG, "⚠️ NV21图像平面数量不足: " + planes.length);
                return;
            }
            
            int width = image.getWidth();
            int height = image.getHeight();
            long timestamp = image.getTimestamp();
            
            // 初始化OpenGL渲染器（仅首次）
            if (nv21Renderer == null && !isNV21PathEnabled) {
                // Lazy initialization at the image size, only when there is no renderer and the
                // path is off; a renderer that already exists is reused as it is.
                Log.i(TAG, "🎬 初始化NV21 OpenGL渲染器...");
                try {
                    nv21Renderer = new Nv21Renderer();
                    boolean initSuccess = nv21Renderer.initialize(width, height);
                    
                    if (initSuccess) {
                        isNV21PathEnabled = true;
                        Log.i(TAG, "✅ NV21 OpenGL渲染器初始化成功！");
                    } else {
                        // After a failed initialization the renderer is released and set to null,
                        // so the next NV21 image tries initialization again.
                        Log.e(TAG, "❌ NV21 OpenGL渲染器初始化失败，降级到JPEG路径");
                        nv21Renderer.release();
                        nv21Renderer = null;
                        isNV21PathEnabled = false;
                        
                        // 降级到YUV路径
                        processYUV420Image(image);
                        return;
                    }
                } catch (Exception initError) {
                    Log.e(TAG, "❌ NV21渲染器初始化异常，降级到JPEG路径", initError);
                    if (nv21Renderer != null) {
                        nv21Renderer.release();
                        nv21Renderer = null;
                    }
                    isNV21PathEnabled = false;
                    
                    // 降级到YUV路径
                    processYUV420Image(image);
                    return;
                }
            }
            
            // Reached with a renderer while the path is disabled, or with the path enabled but no
            // renderer; both cases fall back to the YUV handler.
            if (!isNV21PathEnabled || nv21Renderer == null) {
                // 降级到YUV路径
                processYUV420Image(image);
                return;
            }
            
            long t1 = System.currentTimeMillis();
            
            // 提取NV21的Y平面和UV平面数据
            ByteBuffer yBuffer = planes[0].getBuffer();
            ByteBuffer uvBuffer = planes[1].getBuffer();
            int yRowStride = planes[0].getRowStride();
            int uvRowStride = planes[1].getRowStride();
            int yPixelStride = planes[0].getPixelStride();
            int uvPixelStride = planes[1].getPixelStride();
            
            // 📦 创建或复用Y和UV的ByteBuffer（NV21格式）
            int ySize = width * height;
            // NV21 chroma is one interleaved VU byte pair per 2x2 block, so it is half the luma
            // size: 640x480 gives 307,200 Y bytes and 153,600 VU bytes.
            int uvSize = width * height / 2;  // NV21的UV是相邻的
            
            // 检查是否需要重新分配缓冲区
            if (cachedYBuffer == null || cachedBufferWidth != width || cachedBufferHeight != height) {
                // The VU data goes into cachedUBuffer; this path neither allocates nor touches
                // cachedVBuffer.
                cachedYBuffer = ByteBuffer.allocateDirect(ySize);
                cachedUBuffer = ByteBuffer.allocateDirect(uvSize);  // 存放交错的UV数据
                cachedBufferWidth = width;
                cachedBufferHeight = height;
                Log.i(TAG, "📦 NV21 Buffer池初始化: " + width + "x" + height);
            } else {
                // clear() restores position 0 and the full limit, so put() writes from the start.
                cachedYBuffer.clear();
                cachedUBuffer.clear();
            }
            
            // 复制Y平面数据
            yBuffer.rewind();
            // Fast path for unpadded rows: the limit stops the copy at exactly ySize bytes.
            if (yRowStride == width && yPixelStride == 1) {
                yBuffer.limit(ySize);
                cachedYBuffer.put(yBuffer);
            } else {
                // 逐行复制（处理rowStride不等于width的情况）
                for (int row = 0; row < height; row++) {
                    // For each row, the limit is first widened to capacity because position()
                    // throws when the new position exceeds the limit; then exactly width bytes are
                    // copied, dropping the row padding.
                    yBuffer.limit(yBuffer.capacity());
                    yBuffer.position(row * yRowStride);
                    int rowLimit = yBuffer.position() + width;
                    yBuffer.limit(rowLimit);
                    cachedYBuffer.put(yBuffer);
                }
            }
            
            // 复制UV平面数据（NV21的UV是交错的VUVU...）
            uvBuffer.rewind();
            // Copied in one piece when the VU rows are width bytes long with pixel stride 2;
            // otherwise height/2 rows of width bytes are copied one by one.
            if (uvPixelStride == 2 && uvRowStride == width) {
                // 数据连续，整体复制
                uvBuffer.limit(uvSize);
                cachedUBuffer.put(uvBuffer);
            } else {
                // 逐行复制（每行width字节）
                int uvWidth = width / 2;
                int uvHeight = height / 2;
                for (int row = 0; row < uvHeight; row++) {
                    uvBuffer.limit(uvBuffer.capacity());
                    uvBuffer.position(row * uvRowStride);
                    int rowLimit = uvBuffer.position() + width;
                    uvBuffer.limit(rowLimit);
                    cachedUBuffer.put(uvBuffer);
                }
            }
            
            // Rewound so the renderer reads both buffers from the start.
            cachedYBuffer.rewind();
            cachedUBuffer.rewind();
            
            long t3 = System.currentTimeMillis();
            
            // 🚀 使用OpenGL渲染器处理NV21，输出I420
            Nv21Renderer.Nv21RenderResult renderResult = nv21Renderer.renderNv21(
                cachedYBuffer, cachedUBuffer, width, height
            );
            
            long t4 = System.currentTimeMillis();
            
            // A null render result sends the frame to processYUV420Image instead.
            if (renderResult == null) {
                Log.e(TAG, "❌ OpenGL渲染失败，降级到YUV路径");
                processYUV420Image(image);
                return;
            }
            
            // 使用渲染后的I420数据进行检测
            performDirectDetectionOptimized(
                renderResult.yPlane, width,  // Y平面
                renderResult.uPlane, width / 2,  // U平面
                renderResult.vPlane, width / 2,  // V平面
                width, height,
                timestamp
            );
            
            long t5 = System.currentTimeMillis();
            
            // 性能统计（每100帧输出一次）
            if (frameCounter % 100 == 0) {
                // Timing on every 100th frameCounter value: extraction from t1 to t3, rendering
                // from t3 to t4, and submission from t4 to t5.
                long total = t5 - t0;
                String perfLog = String.format(
                    "🚀 NV21+OpenGL性能: 总计%dms [提取:%dms, 渲染:%dms, 检测:%dms] - 分辨率:%dx%d",
                    total, t3 - t1, t4 - t3, t5 - t4, width, height
                );
                Log.i(TAG, perfLog);
            }
            
            // 注意：不要关闭Image，由调用者统一管理
            
        } catch (Exception e) {
            // The catch disables the path and releases the renderer; because both are then
            // cleared, the next NV21 image runs the lazy initialization again.
            Log.e(TAG, "❌ NV21 OpenGL处理失败，降级到YUV路径", e);
            // 发生错误时，自动降级到YUV路径
            isNV21PathEnabled = false;
            
            if (nv21Renderer != null) {
                try {
                    nv21Renderer.release();
                } catch (Exception releaseError) {
                    Log.e(TAG, "释放NV21渲染器异常", releaseError);
                }
                nv21Renderer = null;
            }
            
            // 降级处理当前帧
            processYUV420Image(image);
        }
    }
    
    /**
     * 释放NV21相关资源
     */
    private void releaseNV21Resources() {
        // The Surface is released before the SurfaceTexture it wraps; the renderer and
        // isNV21PathEnabled are left to the callers.
        if (nv21Surface != null) {
            nv21Surface.release();
            nv21Surface = null;
            Log.d(TAG, "NV21 Surface已释放");
        }
        
        if (nv21SurfaceTexture != null) {
            nv21SurfaceTexture.release();
            nv21SurfaceTexture = null;
            Log.d(TAG, "NV21 SurfaceTexture已释放");
        }
    }
    
    /**
     * 重置处理状态，并唤醒等待中的线程
     */
    private void resetProcessingState() {
        // Synchronized so that notifyAll can wake stopImageStream's wait(100) as soon as a
        // detection finishes.
        synchronized (this) {
            isProcessing = false;
            notifyAll();
        }
    }
    
    /**
     * 获取Surface用于Camera2预览
     * 
     * 支持两种模式：
     * - NV21格式：返回nv21Surface（OpenGL纹理路径）
     * - 标准格式：返回imageReader.getSurface()
     */
    public Surface getSurface() {
        // NV21优先返回OpenGL路径Surface
        if (currentImageFormat == ImageFormat.NV21 && nv21Surface != null) {
            // The NV21 surface is returned only when the last configured format is NV21 and the
            // surface exists; otherwise the ImageReader supplies the Surface, and with neither
            // this throws.
            Log.d(TAG, "返回NV21 Surface（OpenGL路径）");
            return nv21Surface;
        }
        
        // 标准格式返回ImageReader Surface
        if (imageReader != null) {
            Log.d(TAG, "返回ImageReader Surface（标准路径）");
            return imageReader.getSurface();
        }
        
        // 两者都未初始化
        throw new IllegalStateException("Surface未初始化（ImageReader和NV21Surface都为null）");
    }
    
    /**
     * 获取当前帧间隔（毫秒）
     */
    public long getFrameIntervalMs() {
        return frameIntervalMs;
    }
    
    /**
     * 检查直通检测是否可用
     */
    public boolean isDirectDetectionAvailable() {
        // Requires both native bridge support and an initialized algorithm; per frame,
        // performDirectDetectionOptimized checks only the latter.
        return SkeletonJNIBridge.isSupported() && ByteAlgorithmManager.getInstance().isInitialized();
    }
    
    /**
     * 检查图像流状态
     */
    public boolean isStreamActive() {
        return isStreamActive;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // Stops the stream, waits for an in-flight detection, then frees the reader, caches,
        // bitmap, NV21 surfaces and renderer and resets the counters; any exception is only
        // logged.
        Log.d(TAG, "释放图像流处理器资源");
        
        try {
            // 1. 首先停止图像流
            stopImageStream();
            
            // 等待处理完成，再释放下面的资源（最多等待500ms）
            int waitCount = 0;
            // Polls isProcessing in 10 ms steps at most 50 times, about 500 ms in total; an
            // interruption restores the thread's interrupt status and ends the wait.
            while (isProcessing && waitCount < 50) {
                try {
                    Thread.sleep(10);
                    waitCount++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            
            // After the wait, isProcessing is forced to false, so a later start begins with no
            // detection marked as in flight.
            if (isProcessing) {
                Log.w(TAG, "等待处理完成超时，强制继续释放");
                isProcessing = false;  // 强制重置
            }
            
            // 2. 关闭ImageReader
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
                
            }
            
            // 3. 重置所有状态变量
            isProcessing = false;  // 重置处理标志位
            lastFrameTime = 0;
            frameCounter = 0;
            lastDetailedCheckTime = 0;
            lastProcessingStartTime = 0;  // 重置超时检测时间戳
            
            // 4. 释放优化的数据缓冲区
            cachedYBuffer = null;
            // The cached direct buffers are dropped by reference, and the next frame reallocates
            // them because cachedYBuffer is null.
            cachedUBuffer = null;
            cachedVBuffer = null;
            cachedBufferWidth = 0;
            cachedBufferHeight = 0;
            
            // 释放JPEG解码缓存Bitmap
            if (cachedBitmap != null) {
                // recycle frees the Bitmap's pixels; a later Java JPEG decode allocates a new
                // Bitmap because the cache is null.
                cachedBitmap.recycle();
                cachedBitmap = null;
            }
            
            // 5. 释放NV21 SurfaceTexture资源
            releaseNV21Resources();
            
            // 6. 🚀 释放NV21 OpenGL渲染器
            if (nv21Renderer != null) {
                try {
                    nv21Renderer.release();
                    Log.d(TAG, "✅ NV21渲染器资源已释放");
                } catch (Exception e) {
                    Log.e(TAG, "❌ 释放NV21渲染器失败", e);
                }
                nv21Renderer = null;
            }
            // Cleared whether or not a renderer existed, so processNV21Frame ignores frames until
            // the path is configured again.
            isNV21PathEnabled = false;
            
            // 7. 重置流状态
            isStreamActive = false;
            // Detection is switched off as well, so it has to be enabled again after any restart.
            isPoseDetectionEnabled = false;
            
            
            Log.i(TAG, "图像流处理器资源释放完成");
            
        } catch (Exception e) {
            Log.e(TAG, "释放图像流处理器资源时发生异常", e);
        }
    }
    
    /**
     * 设置相机信息
     * 
     * @param isFront 是否为前置摄像头
     * @param orientation 传感器方向
     */
    public void setCameraInfo(boolean isFront, int orientation) {
        // This also sets directMirrorMode to 1 for front and 0 for back cameras, overriding an
        // earlier setDirectMirrorMode; calling that method afterwards keeps a custom mode.
        this.isFrontCamera = isFront;
        this.sensorOrientation = orientation;
        this.directMirrorMode = isFront ? 1 : 0; // 前置摄像头使用水平镜像
        Log.d(TAG, "相机信息已设置: 前置=" + isFront + ", 传感器方向=" + orientation + 
              ", 镜像模式=" + directMirrorMode);
    }
    
    /**
     * 设置镜像模式（调试用）
     * 
     * @param mode 0=无镜像, 1=水平镜像, 2=垂直镜像
     */
    public void setDebugMirrorMode(int mode) {
        // Same effect as setDirectMirrorMode, plus an extra log line.
        setDirectMirrorMode(mode);
        Log.i(TAG, "🛠️ 调试镜像模式已设置: " + mode);
    }
    
    /**
     * 设置设备方向
     * 
     * @param orientation 设备方向（0、90、180、270度）
     */
    public void setDeviceOrientation(int orientation) {
        // Read on the next submission through calculateRotationDegrees.
        this.deviceOrientation = orientation;
    }
    
    /**
     * 设置直通检测镜像模式
     * 
     * @param mode 镜像模式：0=无镜像, 1=水平镜像, 2=垂直镜像
     */
    public void setDirectMirrorMode(int mode) {
        // Passed unchanged to the native detector on the next submission; any value other than 0
        // or 1 is logged as vertical.
        this.directMirrorMode = mode;
        Log.i(TAG, "🔄 直通检测镜像模式: " + mode + " (" + 
            (mode == 0 ? "无镜像" : mode == 1 ? "水平镜像" : "垂直镜像") + ")");
    }
    
    /**
     * 设置帧识别间隔，限制在16ms~100ms之间
     */
    public void setFrameIntervalMs(long intervalMs) {
        final long MIN_INTERVAL = 16;  // 最高约60fps
        final long MAX_INTERVAL = 100; // 最低10fps
        
        // Clamped to 16..100 ms: 10 becomes 16 (logged as 62.5 fps) and 200 becomes 100 (10.0
        // fps); a clamped value also triggers the warning below.
        this.frameIntervalMs = Math.max(MIN_INTERVAL, Math.min(MAX_INTERVAL, intervalMs));
        
        Log.i(TAG, String.format("🎬 帧间隔已设置为: %dms (%.1ffps)", 
            frameIntervalMs, 1000.0f / frameIntervalMs));
            
        if (frameIntervalMs != intervalMs) {
            Log.w(TAG, "帧间隔已被限制在安全范围内：" + intervalMs + "ms -> " + frameIntervalMs + "ms");
        }
    }
    
    /**
     * 设置姿态检测启用状态
     * 
     * @param enabled 是否启用姿态检测
     */
    public void setPoseDetectionEnabled(boolean enabled) {
        // Takes effect from the next frame; a detection already submitted still delivers its
        // result, because result delivery checks only isStreamActive.
        this.isPoseDetectionEnabled = enabled;
        
        // NV21模式下，如果禁用检测，清理帧缓存避免骨架残留
        if (!enabled && nv21Renderer != null && isNV21PathEnabled) {
            // The cache is cleared only with a live renderer on an enabled path; a false return or
            // an exception is logged, and the flag change still stands.
            try {
                boolean cleared = nv21Renderer.clearFrameCache();
                if (cleared) {
                    Log.i(TAG, "✅ NV21帧缓存已清理（解决骨架残留问题）");
                } else {
                    Log.w(TAG, "⚠️ NV21帧缓存清理失败（可能影响下次检测）");
                }
            } catch (Exception e) {
                Log.e(TAG, "❌ 清理NV21帧缓存时出错", e);
            }
        }
        
        Log.i(TAG, "姿态检测" + (enabled ? "已启用" : "已禁用"));
    }
    
    /**
     * 启动图像流
     */
    public void startImageStream(CameraCaptureSession session, CaptureRequest.Builder previewRequestBuilder, Handler backgroundHandler) throws Exception {
        Log.d(TAG, "开始图像流");
        
        // Requires an earlier configureImageReader; getSurface then picks the NV21 surface or the
        // ImageReader surface.
        if (imageReader == null && nv21Surface == null) {
            throw new IllegalStateException("图像读取器未设置（ImageReader和NV21 Surface都为null）");
        }
        
        try {
            // 获取Surface（自动选择正确的路径）
            Surface surface = getSurface();
            if (surface == null) {
                throw new IllegalStateException("Surface为空");
            }
            
            // 添加输出目标
            Log.i(TAG, "✅ 添加Surface到相机捕获请求（格式: " + getFormatName(currentImageFormat) + "）");
            // The caller's builder gets the surface as an extra target, and the repeating request
            // built from it replaces any previous repeating request on the session.
            previewRequestBuilder.addTarget(surface);
            
            // 设置重复请求
            session.setRepeatingRequest(previewRequestBuilder.build(), null, backgroundHandler);
            
            // 停止时丢弃的检测回调不会再清除处理标志
            resetProcessingState();
            // The stream is marked active only after the repeating request is in place, so the
            // listeners start handling frames from this point.
            isStreamActive = true;
            
            Log.i(TAG, String.format("图像流启动成功 - 相机分辨率: %dx%d, 使用直通检测模式", 
                cameraWidth, cameraHeight));
            
        } catch (Exception e) {
            Log.e(TAG, "启动图像流失败", e);
            isStreamActive = false;
            // The cause is not chained; the new Exception carries only its message.
            throw new Exception("启动图像流失败: " + e.getMessage());
        }
    }
    
    /**
     * 停止图像流
     */
    public void stopImageStream() {
        // 快速设置停止标志，立即阻止新的处理
        isStreamActive = false;
        
        // 清空主线程消息队列，防止累积
        if (mainHandler != null) {
            // Drops every heartbeat and detection result this processor has already posted to the
            // main thread.
            mainHandler.removeCallbacksAndMessages(null);
        }
        
        // wait releases the monitor, letting resetProcessingState run its notifyAll. The wait
        // happens once and ends after at most 100 ms, and the ImageReader and capture session are
        // left running.
        synchronized (this) {
            // 不需要关闭ImageReader，只是停止处理
            if (isProcessing) {
                // 如果正在处理，等待一小段时间
                try {
                    wait(100);  // 最多等待100ms
                } catch (InterruptedException e) {
                    // An interruption ends the wait early and restores the thread's interrupt
                    // status.
                    Thread.currentThread().interrupt();
                }
            }
        }
        
    }
}

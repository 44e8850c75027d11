// Stand-in for CameraX's ImageAnalysis: the real CameraX needs a camera device, which this machine
// lacks. While bound, "the camera" sees the picture file named by the system property
// parcandride.camera.image (PNG/JPEG): about every 100 ms, once the previous frame is closed, a
// daemon thread hands the analyzer a new frame of it on the analyzer's executor. No property or an
// unreadable file means no frames. ProcessCameraProvider.unbindAll stops delivery.
package androidx.camera.core;

import android.util.Size;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    /** System property naming the picture file the fake camera sees. */
    public static final String CAMERA_IMAGE_PROPERTY = "parcandride.camera.image";

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private volatile Thread camera;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Stand-in hook, called by ProcessCameraProvider when this use case is bound. */
    public synchronized void startFrames() {
        if (camera == null) {
            Thread thread = new Thread(this::deliverFrames, "camera-stand-in");
            thread.setDaemon(true);
            camera = thread;
            thread.start();
        }
    }

    /** Stand-in hook, called by ProcessCameraProvider on unbind: no frame is analyzed after it. */
    public synchronized void stopFrames() {
        camera = null;
    }

    private void deliverFrames() {
        ImageProxy last = null;
        while (camera == Thread.currentThread()) {
            Analyzer target = analyzer;
            Executor on = executor;
            if (target != null && on != null && (last == null || last.isClosed())) {
                CameraFrameImage frame = CameraFrameImage.read(System.getProperty(CAMERA_IMAGE_PROPERTY));
                if (frame != null) {
                    ImageProxy proxy = new ImageProxy(frame);
                    Thread self = Thread.currentThread();
                    last = proxy;
                    try {
                        on.execute(() -> {
                            if (camera == self) {
                                target.analyze(proxy);
                            } else {
                                proxy.close();
                            }
                        });
                    } catch (RejectedExecutionException e) {
                        return;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}

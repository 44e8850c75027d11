// Stand-in for CameraX's ProcessCameraProvider: the real CameraX needs a camera device, which this
// machine lacks. Binding an ImageAnalysis starts its fake frames (see ImageAnalysis); unbindAll,
// or the lifecycle owner being destroyed, stops them. As CameraX does, it sets itself up once per
// application, off the main thread: the first future handed out completes a moment later.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private static Context setUpFor;

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** Listeners run on the executor they are given, after the set-up if this one starts it. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        boolean ready = context.getApplicationContext() == setUpFor;
        setUpFor = context.getApplicationContext();
        return new Done<>(INSTANCE, ready ? 0 : 300);
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbindAll();
            }
        });
        synchronized (bound) {
            for (UseCase useCase : useCases) {
                bound.add(useCase);
                if (useCase instanceof ImageAnalysis analysis) {
                    analysis.startFrames();
                }
            }
        }
    }

    public void unbindAll() {
        synchronized (bound) {
            for (UseCase useCase : bound) {
                if (useCase instanceof ImageAnalysis analysis) {
                    analysis.stopFrames();
                }
            }
            bound.clear();
        }
    }

    private static final class Done<V> implements ListenableFuture<V> {
        private final V value;
        private final long setUpMillis;

        Done(V value, long setUpMillis) {
            this.value = value;
            this.setUpMillis = setUpMillis;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            if (setUpMillis == 0) {
                executor.execute(listener);
                return;
            }
            Thread setUp = new Thread(() -> {
                try {
                    Thread.sleep(setUpMillis);
                } catch (InterruptedException e) {
                    return;
                }
                executor.execute(listener);
            }, "camera-set-up-stand-in");
            setUp.setDaemon(true);
            setUp.start();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return value;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}

// Stand-in for ML Kit's BarcodeScanner: real ML Kit needs Google Play services and native models,
// which this machine lacks. It really decodes the frame with ZXing, off the main thread, and
// returns a play-services Task whose listeners run on the main thread unless given an executor.
package com.google.mlkit.vision.barcode;

import androidx.camera.core.CameraFrameImage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BarcodeScanner {
    private static final Executor WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "barcode-scanner-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    BarcodeScanner() {
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(decode(image));
            } catch (RuntimeException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    /** The codes found in the frame (at most one), or an empty list. */
    static List<Barcode> decode(InputImage image) {
        CameraFrameImage frame = (CameraFrameImage) image.getMediaImage();
        RGBLuminanceSource source =
                new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), frame.getArgbPixels());
        List<Barcode> found = new ArrayList<>();
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            found.add(new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // No code in this frame.
        }
        return found;
    }
}

/*
 * Passes camera frames to the ML Kit barcode scanner and reports every barcode found to a
 * callback. CameraX calls analyze for each frame. The frame's media image is wrapped with its
 * rotation and scanned by a lazily created scanner. The completion listener closes the frame
 * before handling the result, because CameraX delivers no further frames for analysis while one
 * stays open.
 */
package cat.amb.parcandride.utils;

import android.annotation.SuppressLint;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import cat.amb.parcandride.interfaces.IResultCamera;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class MyImageAnalyzer implements ImageAnalysis.Analyzer {
    private IResultCamera resultCameraCallback;
    private BarcodeScanner scanner;

    /**
     * The callback is not checked; a null one fails only when a barcode is found.
     */
    public MyImageAnalyzer(IResultCamera resultCameraCallback){
        this.resultCameraCallback = resultCameraCallback;
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        scanBarcode(imageProxy);
    }

    @SuppressLint("UnsafeOptInUsageError")
    private void scanBarcode(@NonNull ImageProxy imageProxy){
        Image mediaImage = imageProxy.getImage();
        // Passing the rotation lets the scanner read codes in frames that are not upright.
        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
        // Get an instance of BarcodeScanner, one for all the frames this analyzer sees
        if (scanner == null) {
            scanner = BarcodeScanning.getClient();
        }
        scanner.process(image).addOnCompleteListener(result -> {
            // Closed first and on both outcomes, so a failed scan does not stop later frames from
            // arriving.
            imageProxy.close();
            if(result.isSuccessful()){
                readBarcodeData(result.getResult());
            } else{
                // Failures are only printed; the callback is not told.
                result.getException().printStackTrace();
            }
        });
    }

    private void readBarcodeData(List<Barcode> barcodes){
        // One notification per barcode; a frame with no codes produces no call.
        for (Barcode barcode : barcodes){
            resultCameraCallback.notifySuccess(barcode);
        }
    }

}

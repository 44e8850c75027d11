// Stand-in for ML Kit's InputImage: real ML Kit needs Google Play services and native models,
// which this machine lacks. It accepts the frames of the CameraX stand-in (CameraFrameImage).
package com.google.mlkit.vision.common;

import android.media.Image;

import androidx.camera.core.CameraFrameImage;

public final class InputImage {
    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (!(image instanceof CameraFrameImage)) {
            throw new IllegalArgumentException("Only frames of the CameraX stand-in can be read");
        }
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}

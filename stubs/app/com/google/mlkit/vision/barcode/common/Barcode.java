// Stand-in for ML Kit's Barcode: real ML Kit needs Google Play services and native models, which
// this machine lacks. It carries the text ZXing decoded.
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;

    /** Used by the BarcodeScanner stand-in. */
    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}

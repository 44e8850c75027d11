// Stand-in for ML Kit's BarcodeScanning: real ML Kit needs Google Play services and native models,
// which this machine lacks; the scanner it hands out decodes with ZXing instead.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}

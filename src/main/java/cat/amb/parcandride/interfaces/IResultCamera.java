/*
 * Callback that receives the ML Kit barcode when a scan succeeds.
 */
package cat.amb.parcandride.interfaces;

import com.google.mlkit.vision.barcode.common.Barcode;

public interface IResultCamera {
    void notifySuccess(Barcode barcode);
}

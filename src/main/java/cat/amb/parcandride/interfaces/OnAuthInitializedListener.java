/*
 * Callback invoked when authentication setup has finished.
 */
package cat.amb.parcandride.interfaces;

public interface OnAuthInitializedListener {
    void onAuthInitialized();
}

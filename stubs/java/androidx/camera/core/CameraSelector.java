/*
 * Stand-in for CameraX's CameraSelector (androidx.camera.core). The camera is a device that cannot
 * be had here: the selector only keeps the lens the app asks for.
 */
package androidx.camera.core;

public class CameraSelector {

    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static class Builder {
        private int lensFacing = LENS_FACING_BACK;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}

/*
 * Stand-in for CameraX's Preview (androidx.camera.core). The camera is a device that cannot be had
 * here: the preview keeps its surface provider and never draws a frame.
 */
package androidx.camera.core;

public class Preview extends UseCase {

    /** Gives the surface that camera frames are drawn on; here it is never asked. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}

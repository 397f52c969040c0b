/*
 * Stand-in for CameraX's ImageInfo (androidx.camera.core): what a camera frame tells about itself.
 */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}

/*
 * Stand-in for CameraX's ImageProxy (androidx.camera.core): one camera frame. The camera never
 * delivers frames here; a run that needs one implements this interface.
 */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {

    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}

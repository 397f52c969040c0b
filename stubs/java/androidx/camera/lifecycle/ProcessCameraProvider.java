/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle). The camera is a device
 * that cannot be had here: binding only records the use cases, and no frame ever comes from a
 * camera. A run hands a frame to the bound analyzers with deliverFrame.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessCameraProvider {

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
    }

    public void unbindAll() {
        bound.clear();
    }

    /** Stand-in only: gives a frame to every bound ImageAnalysis, as the camera would. */
    public static void deliverFrame(ImageProxy frame) {
        for (UseCase useCase : new ArrayList<>(INSTANCE.bound)) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).analyze(frame);
            }
        }
    }
}

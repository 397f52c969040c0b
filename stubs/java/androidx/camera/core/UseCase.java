/*
 * Stand-in for CameraX's UseCase (androidx.camera.core). The camera is a device that cannot be had
 * here: the stand-in only lets the scanner screen run.
 */
package androidx.camera.core;

public abstract class UseCase {
}

/*
 * Scans QR codes with the back camera and returns the first one whose text starts with "order:" to
 * the calling activity as the extra "SCAN_RESULT" with RESULT_OK. onCreate builds the ML Kit
 * scanner, then either starts the camera at once or asks for camera permission and starts it from
 * onRequestPermissionsResult. startCamera binds a preview and a frame analyzer to this activity's
 * lifecycle, and every analyzed frame goes through processImageProxy on a single background
 * thread. The scanner and that thread are released in onDestroy.
 */
package com.alnedor.cebelcamobi.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.alnedor.cebelcamobi.R;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QRScannerActivity extends AppCompatActivity {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static final String TAG = "QRScannerActivity";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    /**
     * Camera preview surface from the layout; startCamera hands its surface provider to the
     * Preview use case.
     */
    private PreviewView previewView;
    /**
     * Single background thread on which the frame analyzer runs, so frames are handled one at a
     * time and off the main thread.
     */
    private ExecutorService cameraExecutor;
    /**
     * ML Kit client limited to QR codes, shared by every frame and closed in onDestroy.
     */
    private BarcodeScanner barcodeScanner;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale before anything else uses it, so resources
        // such as the layout resolve in that locale.
        super.attachBaseContext(com.alnedor.cebelcamobi.helpers.LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        previewView = findViewById(R.id.previewView);

        // If the scanner client cannot be built, the activity shows a message and closes before
        // asking for permission or touching the camera.
        try {
            // Initialize barcode scanner with error handling
            BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build();
            barcodeScanner = BarcodeScanning.getClient(options);
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize barcode scanner: " + e.getMessage());
            Toast.makeText(this, "QR skener ni na voljo na tej napravi", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Check camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // With permission already granted the camera starts right away; otherwise it starts
            // only from onRequestPermissionsResult.
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }

        // Assigned here even though startCamera may already have been called, because the executor
        // is only read later, inside the provider listener that startCamera schedules on the main
        // thread.
        cameraExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers carrying any other request code are left to the superclass.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty result array, which the system can deliver when the request is interrupted,
            // is treated as a denial and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Potrebujemo dovoljenje za kamero za skeniranje QR kod", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * The camera provider arrives asynchronously, so all binding happens in a listener that runs
     * on the main thread once the future completes.
     */
    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // STRATEGY_KEEP_ONLY_LATEST drops frames that arrive while the previous one is
                // still being scanned, so analysis never queues up behind slow ML Kit calls.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                imageAnalysis.setAnalyzer(cameraExecutor, this::processImageProxy);

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                // Clears any use cases bound before, so calling startCamera a second time does not
                // fail on an already bound camera.
                cameraProvider.unbindAll();
                // Binding to this activity's lifecycle lets CameraX start and stop the camera with
                // the activity, without explicit release calls.
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (ExecutionException | InterruptedException e) {
                Log.e(TAG, "Error starting camera: " + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @SuppressWarnings("UnsafeOptInUsageError")
    private void processImageProxy(ImageProxy imageProxy) {
        InputImage inputImage = InputImage.fromMediaImage(
                imageProxy.getImage(),
                imageProxy.getImageInfo().getRotationDegrees()
        );

        barcodeScanner.process(inputImage)
                .addOnSuccessListener(barcodes -> {
                    // Only the first detected code in a frame is checked; codes that do not start
                    // with "order:" are ignored and scanning simply goes on with the next frame.
                    if (!barcodes.isEmpty()) {
                        Barcode barcode = barcodes.get(0);
                        String qrContent = barcode.getRawValue();
                        
                        if (qrContent != null && qrContent.startsWith("order:")) {
                            // Log the QR code content for debugging
                            Log.d(TAG, "QR code content: " + qrContent);

                            // Return the QR code content to the calling activity
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("SCAN_RESULT", qrContent);
                            setResult(RESULT_OK, resultIntent);
                            runOnUiThread(() -> {
                                Toast.makeText(this, "Naročilo prejeto", Toast.LENGTH_SHORT).show();
                            });
                            finish();
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Barcode scanning failed: " + e.getMessage());
                })
                .addOnCompleteListener(task -> {
                    // The frame is closed only after ML Kit finishes, whether it succeeded or
                    // failed; with keep-only-latest backpressure, no new frame reaches the
                    // analyzer until this close happens.
                    imageProxy.close();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both are checked for null because onCreate can finish early, before either field is
        // assigned.
        if (cameraExecutor != null) {
            cameraExecutor.shutdown();
        }
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
    }
}

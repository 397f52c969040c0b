/*
 * Loads a picture from a content Uri, scaled down close to a target size, and saves or looks up
 * JPEG files in a "directoryName" folder inside the app's internal files directory. getBitmap
 * reads the image bounds first, then decodes at a power-of-two sample size from
 * getPowerOfTwoForSampleRatio. saveInternalStorage writes name + ".jpg". checkifImageExists builds
 * the same path through getImage, so it finds what saveInternalStorage wrote for the same name.
 */
package com.alnedor.cebelcamobi.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UserImageUtils {

    /**
     * Returns null when the bounds cannot be read. The Uri is opened twice because the bounds pass
     * consumes the first stream.
     */
    public static Bitmap getBitmap(Application application, Uri croppedImage, double desiredSize) throws FileNotFoundException, IOException {
        // Load the bitmap without actually loading the image into memory
    	InputStream is = application.getContentResolver().openInputStream(croppedImage);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
    	BitmapFactory.decodeStream(is, null, opts);
        is.close();
        // BitmapFactory sets the dimensions to -1 when the stream cannot be decoded.
        if (opts.outWidth != -1 && opts.outHeight != -1) {
            // find the resolution to decode at
            double biggerSide = opts.outHeight;
            if (opts.outWidth > opts.outHeight) {
                biggerSide = opts.outWidth;
            }
            double sampleRatio = 1.0;
            if (biggerSide > desiredSize) {
                // Example: a 3000x2000 image with desiredSize 1000 gives ratio 3.0, sample size 2
                // and a bitmap of about 1500x1000. Rounding the sample size down keeps the longer
                // side at or above desiredSize.
                sampleRatio = biggerSide / desiredSize;
            }
            // A fresh Options object drops inJustDecodeBounds, so the second pass decodes pixels.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = getPowerOfTwoForSampleRatio(sampleRatio);
            opts.inDither = true;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Do the actual decoding
            is = application.getContentResolver().openInputStream(croppedImage);
            Bitmap scaledImage = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            return scaledImage;
        }
        return null;
    }

    /**
     * Gets the first power of two which is equal or smaller the given ratio. e.g.:
     * sampleRatio=1.0 --> 1  /  sampleRatio=7.99 --> 4  /  sampleRatio=8.0 --> 8
     */
    private static int getPowerOfTwoForSampleRatio(double sampleRatio){
        // Flooring before highestOneBit rounds down: 7.99 floors to 7, whose top bit is 4. A ratio
        // below 1 floors to 0 and maps to 1.
        int k = Integer.highestOneBit((int)Math.floor(sampleRatio));
        if(k==0) return 1;
        else return k;
    }

    public static String saveInternalStorage(Context context, Bitmap image, String imageName) {
        File localFileDir = context.getFilesDir();
        String localDirectory = "/directoryName/";
        File localDirectoryPath = new File(localFileDir.getAbsoluteFile(), localDirectory);
        // The mkdir result is not checked. If the folder cannot be made, the FileOutputStream
        // below fails and the method returns null.
        localDirectoryPath.mkdir();
        File destinationofFile = new File(localDirectoryPath.getAbsoluteFile(), imageName + ".jpg");
        // An existing file is never overwritten; null signals both this case and a write error.
        if (destinationofFile.exists()){
            return null;
        }
        else {
            FileOutputStream outStream = null;
            try {
                outStream = new FileOutputStream(destinationofFile);
                // Quality 100 is the highest JPEG quality setting.
                image.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
                outStream.close();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    public static File getImage(Context context, String imageName) {
        try {

            String myPath = context.getFilesDir().toString();
            File file = new File(myPath);
            if (file.exists()) {
                // Only the files directory is checked; the returned File may point to an image
                // that does not exist.
                return (new File(file.getPath() + "/directoryName/" + imageName));
            } else return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean checkifImageExists(Context context, String imagename){
        Bitmap b;
        // The leading slash and the ".jpg" suffix match the name saveInternalStorage writes.
        String path = getImage(context,"/"+imagename+".jpg").getAbsolutePath();

        if (path != null){
            // decodeFile returns null for a missing or undecodable file, which makes this method
            // return false.
            b = BitmapFactory.decodeFile(path);
        }
        else{
            b = null;
        }
        if (b==null||b.equals(""))
        {
            return false;
        }
        return true;
    }

}

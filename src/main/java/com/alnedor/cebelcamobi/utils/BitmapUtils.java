package com.alnedor.cebelcamobi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {

	/**
	 * ESC/POS raster image (GS v 0, normal size) of the bitmap: the header with the width in bytes
	 * and the height in dots, then one bit per pixel, rows top to bottom, the leftmost pixel in the
	 * high bit. A pixel prints when it is opaque and darker than mid grey.
	 */
	public static byte[] decodeBitmap(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int bytesPerRow = (width + 7) / 8;

		byte[] data = new byte[8 + bytesPerRow * height];
		data[0] = 0x1D;
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) (bytesPerRow % 256);
		data[5] = (byte) (bytesPerRow / 256);
		data[6] = (byte) (height % 256);
		data[7] = (byte) (height / 256);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bmp.getPixel(x, y);
				int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) > 127 && grey < 128) {
					data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		return data;
	}
}

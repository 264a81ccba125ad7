/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), whose real code is native
 * Android code that cannot run on the JVM. It keeps the image as encoded bytes, or as a bitmap
 * that is encoded to PNG from its pixels, so that the text recognizer stand-in can hand it to
 * Debian's tesseract command.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class InputImage {
  private final byte[] encoded;
  private final Bitmap bitmap;

  private InputImage(byte[] encoded, Bitmap bitmap) {
    this.encoded = encoded;
    this.bitmap = bitmap;
  }

  public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      if (in == null) {
        throw new IOException("No image at " + uri);
      }
      return new InputImage(in.readAllBytes(), null);
    }
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(null, bitmap);
  }

  /** The image as a file format that tesseract reads: the given bytes, or the bitmap as PNG. */
  public byte[] toEncodedBytes() throws IOException {
    if (encoded != null) {
      return encoded;
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }
}

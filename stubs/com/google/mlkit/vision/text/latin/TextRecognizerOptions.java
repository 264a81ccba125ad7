/*
 * Stand-in for ML Kit's Latin script text recognizer options; tesseract reads English text.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
  public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

  private TextRecognizerOptions() {}
}

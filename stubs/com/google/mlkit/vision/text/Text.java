/*
 * Stand-in for ML Kit's recognized Text: the whole text and its blocks, as tesseract found them.
 */
package com.google.mlkit.vision.text;

import java.util.List;

public class Text {
  private final String text;
  private final List<TextBlock> textBlocks;

  Text(String text, List<TextBlock> textBlocks) {
    this.text = text;
    this.textBlocks = textBlocks;
  }

  public String getText() {
    return text;
  }

  public List<TextBlock> getTextBlocks() {
    return textBlocks;
  }

  /** One block of text; its lines are joined by line breaks. */
  public static class TextBlock {
    final String text;

    TextBlock(String text) {
      this.text = text;
    }
  }
}

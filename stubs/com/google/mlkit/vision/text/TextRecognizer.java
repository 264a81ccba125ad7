/*
 * Stand-in for ML Kit's TextRecognizer, whose recognition is native Android code. It hands the
 * image to Debian's tesseract command (package tesseract-ocr) and builds the Text from its TSV
 * output: words joined into lines, lines into blocks by tesseract's block numbers. A failure of
 * tesseract fails the returned Task.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer {
  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    try {
      return Tasks.forResult(recognize(image.toEncodedBytes()));
    } catch (Exception error) {
      return Tasks.forException(error);
    }
  }

  public void close() {}

  private static Text recognize(byte[] encoded) throws IOException, InterruptedException {
    File file = File.createTempFile("ocr", ".img");
    try {
      Files.write(file.toPath(), encoded);
      Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "tsv")
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start();
      String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
        throw new IOException("tesseract could not read the image");
      }
      return parseTsv(tsv);
    } finally {
      file.delete();
    }
  }

  /** Columns: level page block paragraph line word left top width height conf text. */
  private static Text parseTsv(String tsv) {
    Map<String, StringBuilder> blocks = new LinkedHashMap<>();
    String lastLine = "";
    for (String row : tsv.split("\n")) {
      String[] columns = row.split("\t", -1);
      if (columns.length < 12 || !columns[0].equals("5") || columns[11].trim().isEmpty()) {
        continue;
      }
      String block = columns[1] + "." + columns[2];
      String line = block + "." + columns[3] + "." + columns[4];
      StringBuilder text = blocks.computeIfAbsent(block, key -> new StringBuilder());
      if (text.length() > 0) {
        text.append(line.equals(lastLine) ? " " : "\n");
      }
      text.append(columns[11].trim());
      lastLine = line;
    }
    List<Text.TextBlock> textBlocks = new ArrayList<>();
    StringBuilder all = new StringBuilder();
    for (StringBuilder block : blocks.values()) {
      textBlocks.add(new Text.TextBlock(block.toString()));
      all.append(all.length() > 0 ? "\n" : "").append(block);
    }
    return new Text(all.toString(), textBlocks);
  }
}

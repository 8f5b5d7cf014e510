package com.alvero.integration;

import com.alvero.PlatformInfo;
import com.alvero.util.FileUtils;
import com.alvero.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A support class for modifying a config file that can be represented as a sequence of lines.
 */
abstract class LineRewritingServer extends ServerScriptTarget {

  LineRewritingServer(final String title, final String description) {
    super(title, description);
  }

  /**
   * Sub-classes implement this to return a new line that they want to see
   * in the config file, given the current line text.
   *
   * @param currentLine the current line text
   * @return some line text to use in a result file.
   *         If <code>null</code> is returned then the current text line is not altered.
   */
  abstract String rewriteLine(final String currentLine);

  /**
   * @param wholeFileTextLines the lines of the whole file
   * @return extra text which is prepended to the output file
   *         (right after the initial # comments and {@link #getHeader()})
   */
  String getScriptPreamble(final String[] wholeFileTextLines) {
    // Defaults to no preamble.
    if (wholeFileTextLines == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    return "";
  }

  @Override
  public boolean enableProfiling(File file) throws IOException {
    if (file == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    boolean result = false;
    StringBuilder newContent = new StringBuilder();

    boolean headerWritten = false;
    String[] fileLines = FileUtils.readLines(file);
    for (int i = 0; i < fileLines.length; ++i) {
      String line = fileLines[i];
      if (!headerWritten) {
        // On non-Windows, leading '#' lines such as a shebang are copied first, so they stay at
        // the top. The header and preamble go before the first other line. On Windows the header
        // always comes first.
        if (PlatformInfo.isWindows || !line.startsWith("#")) {
          newContent.append(getHeader());
          newContent.append(getScriptPreamble(fileLines));
          headerWritten = true;
        } else {
          newContent.append(line).append(newline);
          continue;
        }
      }
      // Leading comment lines are never passed to rewriteLine.
      String newItem = rewriteLine(line);
      if (newItem == null) {
        // no change
        newContent.append(line);
      } else {
        newContent.append(newItem);
        // true only if at least one line was rewritten. The output file is written either way.
        result = true;
      }
      // Every line, including the last, ends with the platform newline, whatever the input used.
      newContent.append(newline);
    }
    // An empty file, or one made only of '#' lines, is written without a header.
    if (!headerWritten) {
      Log.writeLog("warning: header never written while processing " + file.getAbsolutePath());
    }
    File newFile = getOutputFile(file);
    FileUtils.writeString(newFile, newContent.toString());

    return result;
  }
}

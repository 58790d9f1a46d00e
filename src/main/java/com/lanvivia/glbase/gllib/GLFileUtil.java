package com.lanvivia.glbase.gllib;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides a number of methods for getting filenames that match specific
 * filename masks, to get the latest file that matches a filename mask, and to 'tail' a file
 */
public final class GLFileUtil {
  private static final int         CachedFilenamePatternCapacity = 10;
  private static LinkedHashMap<String, Pattern> _cachedFilenamePatternMap;

  private static long findInitialFilePos(final RandomAccessFile randomAccessFile,
      final int initialLineCount) throws IOException {
    // The search steps backwards 100 bytes at a time and rereads to the end on every pass. The
    // cost therefore grows with the distance from the end.
    long startOffset = randomAccessFile.length();
    long result;
    int lineCount = 0;
    String line;

    do {
      startOffset -= 100;
      if (startOffset <= 0) {
        result = 0;
      }
      else {
        randomAccessFile.seek(startOffset);
        // Throw away a partial line
        randomAccessFile.readLine();
        result = randomAccessFile.getFilePointer();
        lineCount = 0;
        do {
          line = randomAccessFile.readLine();
          if (line != null) {
            lineCount++;
          }
        } while (line != null);
      }
    } while (lineCount < (initialLineCount <= 0 ? 10 : initialLineCount) + 1 && result != 0);
    return result;
  }

  /**
   * @return The full path of the current directory, or an empty string if it cannot be
   *         determined
   */
  public static String getCurrentDir() {
    String result = null;
    final File dir = new File(".");

    try {
      result = dir.getAbsolutePath();
    }
    catch (final Exception e) {
      GLLog.debug("Failed to get the current directory", e);
    }
    return (result == null) ? "" : result;
  }

  /**
   * Given an input file path, including filename, that exists in a directory/folder
   * structure starting from the root, or a binary file path, return the substring that
   * represents the base directory for the specified path.
   * 
   * @param filePath
   *          Any folder based path, including the filename, or a binary file path
   * 
   * @return The base directory found in the specified filePath
   */
  public static String getBaseDir(final String filePath) {
    boolean endsWithSlash;
    String result;

    if (filePath == null) {
      result = "";
    }
    else {
      int lastSlash = filePath.lastIndexOf('/');
      if (lastSlash < 0) {
        lastSlash = filePath.lastIndexOf('\\');
      }
      // A separator at index 0, as in "/a.txt", gives an empty base directory, just like a path
      // with no separator. Forward slashes are checked before backslashes.
      result = (lastSlash > 0) ? filePath.substring(0, lastSlash) : "";
      // Trailing separators are removed repeatedly. For example, "a//b" becomes "a".
      do {
        endsWithSlash = result.endsWith("/");
        endsWithSlash |= result.endsWith("\\");
        if (endsWithSlash) {
          result = result.substring(0, result.length() - 1);
        }
      } while (endsWithSlash);
    }
    return result;
  }

  /**
   * Return a list of all the files in the specified directory that match the specified
   * filename mask
   * 
   * @param dir
   *          A directory (folder). This cannot be a filename
   * @param filenameMask
   *          A filename mask, with wildcards. ? (or .) represents any single character.
   *          * (or .*) represents any number (or none) of any character
   * 
   * @return A list of File objects. If no matches are found an empty list is returned
   */
  public static List<File> getFileList(final String dir, final String filenameMask) {
    List<File> result = Lists.newArrayList();
    final Pattern filenamePattern = getFilenameMaskAsPattern(filenameMask);
    final File dirFile = new File(dir);

    if (dirFile.exists() && dirFile.isDirectory()) {
      // listFiles can return null if the directory cannot be read.
      for (final File file : dirFile.listFiles()) {
        if (getFilenameMatches(file.getName(), filenamePattern)) {
          result.add(file);
        }
      }
    }
    // The list is sorted by path name, not by date, so "latest" means the name that sorts last.
    Collections.sort(result);
    return result;
  }

  /**
   * A filename path can be by itself, such as "Abc.txt", or have a directory path prefix,
   * such as "c:\Abc.txt". This method strips off the path prefix if one exists and returns
   * the 'pure' filename.
   * 
   * @param filePath
   *          A filename, with or without any folder path prefix
   * 
   * @return The filename portion of filePath
   */
  public static String getFilenameFromPath(final String filePath) {
    final String dir = getBaseDir(filePath);

    // The +1 skips the separator. When a path has no base directory, it is returned unchanged.
    return dir.isEmpty() ? filePath : filePath.substring(dir.length() + 1);
  }

  private static Pattern getFilenameMaskAsPattern(final String filenameMask) {
    // The cache is a shared static with no locking, so it is not meant for concurrent callers.
    if (_cachedFilenamePatternMap == null) {
      _cachedFilenamePatternMap = Maps.newLinkedHashMap();
    }

    Pattern result = _cachedFilenamePatternMap.get(filenameMask);

    if (result == null) {
      // Evict the oldest cached pattern when the cache is full
      if (_cachedFilenamePatternMap.size() >= CachedFilenamePatternCapacity) {
        final Iterator<String> iterator = _cachedFilenamePatternMap.keySet().iterator();

        if (iterator.hasNext()) {
          final String mask = iterator.next();

          _cachedFilenamePatternMap.remove(mask);
        }
      }

      result = Pattern.compile(getFilenameMaskAsRegex(filenameMask));
      _cachedFilenamePatternMap.put(filenameMask, result);
    }
    return result;
  }

  /**
   * Transform a filename mask (which uses * and ? as wildcards) into a regex string. Other
   * characters are copied unchanged; a \ is written as an escaped backslash followed by the
   * next character. A mask without *, ? or \ is returned as it is
   * 
   * @param filenameMask
   *          Any filename mask containing * and ? wildcards
   * 
   * @return An equivalent regular expression string based on the filenameMask
   */
  public static String getFilenameMaskAsRegex(final String filenameMask) {
    String result;

    // Without wildcards, the mask is used as a regex unchanged, so a '.' in it matches any
    // character.
    if (!(filenameMask.indexOf('*') >= 0 || filenameMask.indexOf('?') >= 0 || filenameMask
        .indexOf('\\') >= 0)) {
      result = filenameMask;
    }
    else {
      result = "";

      for (int charIndex = 0; charIndex < filenameMask.length(); charIndex++) {
        final char nextChar = filenameMask.charAt(charIndex);

        switch (nextChar) {
          case '*':
            result += ".*";
            break;
          case '?':
            result += ".";
            break;
          case '\\':
            // A backslash becomes an escaped backslash followed by the next character, copied as
            // it is. For example, "a\b" becomes the regex a\\b.
            result += "\\\\";
            if ((charIndex + 1) < filenameMask.length()) {
              result += filenameMask.charAt(++charIndex);
            }
            break;
          default:
            result += nextChar;
        }
      }
    }
    return result;
  }

  private static boolean getFilenameMatches(final String filename, final Pattern pattern) {
    final Matcher matcher = pattern.matcher(filename);

    return matcher.matches();
  }

  /**
   * @param dir
   *          A directory (folder). This cannot be a filename
   * @param filenameMask
   *          A filename mask, with wildcards. ? (or .) represents any single character.
   *          * (or .*) represents any number (or none) of any character
   * 
   * @return The latest occurring file in the specified directory matching the specified
   *         filename mask. If no matches are found a null File object is returned.
   */
  public static File getLatestFile(final String dir, final String filenameMask) {
    final List<File> fileList = getFileList(dir, filenameMask);

    Collections.sort(fileList);

    return (fileList.size() == 0) ? null : fileList.get(fileList.size() - 1);
  }

  /**
   * Display any specific file (matching a filename mask) in a directory (folder), and if a
   * more recent file gets added the latest file is then displayed in a similar way
   * 
   * @param dir
   *          The directory (folder) containing the file that is to be 'tail'ed
   * @param filenameMask
   *          A filename mask, with wildcards. ? (or .) represents any single character.
   *          * (or .*) represents any number (or none) of any character
   * @param initialLineCount
   *          The number of lines from the latest file to be initially displayed (This does
   *          not apply to subsequent files that match the filename mask)
   * @param newDataCheckMillis
   *          The number of milliseconds between each check for additional data appended to
   *          the latest file. The default value is 1000
   * @param newFileCheckSecs
   *          The number of seconds between checks for more recently added files. The
   *          default value is 5
   * 
   * @throws IOException
   *           If a file cannot be read
   */
  public static void tail(final String dir, final String filenameMask,
      final int initialLineCount, final int newDataCheckMillis, final int newFileCheckSecs)
      throws IOException {
    // Intervals of 100 ms or less fall back to 1000 ms, and zero or fewer seconds fall back to 5
    // seconds.
    final int localNewDataCheckMillis = newDataCheckMillis <= 100 ? 1000 : newDataCheckMillis;
    final int millisBetweenNewFileChecks =
        newFileCheckSecs <= 0 ? 5 * 1000 : newFileCheckSecs * 1000;
    File latestFile;
    File prevLatestFile = null;
    String line;
    RandomAccessFile randomAccessFile = null;

    try {
      while (true) {
        latestFile = getLatestFile(dir, filenameMask);
        if (latestFile == null) {
          GLUtil.sleep(millisBetweenNewFileChecks);
        }
        else if (prevLatestFile == null || !latestFile.getName().equals(prevLatestFile.getName())) {
          prevLatestFile = latestFile;
          GLLog.toSystemOut("==> " + latestFile.getName() + " <==", GLUtil.LineSeparator);
          if (randomAccessFile != null) {
            randomAccessFile.close();
            randomAccessFile = null;
          }
          randomAccessFile = new RandomAccessFile(latestFile, "r");
          final long filePos = findInitialFilePos(randomAccessFile, initialLineCount);
          randomAccessFile.seek(filePos);
        }
        if (latestFile != null && randomAccessFile != null) {
          int millisSinceLastNewFileCheck = 0;
          // Checks for a newer file happen only after this many milliseconds pass with no new line;
          // each line that is read resets the counter.
          while (millisSinceLastNewFileCheck < millisBetweenNewFileChecks) {
            line = randomAccessFile.readLine();
            if (line == null) {
              GLUtil.sleep(localNewDataCheckMillis <= 100 ? 1000 : localNewDataCheckMillis);
              millisSinceLastNewFileCheck += localNewDataCheckMillis;
            }
            else {
              GLLog.toSystemOut(line, GLUtil.LineSeparator);
              millisSinceLastNewFileCheck = 0;
            }
          }
        }
      }
    }
    finally {
      if (randomAccessFile != null) {
        randomAccessFile.close();
      }
    }
  }

  /**
   * Private constructor ensures that no GLFileUtil objects can be instantiated
   */
  private GLFileUtil() {
  }
}

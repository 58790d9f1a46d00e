/*
 * Converts one .glcss file into a .css file at the same path, with the text after the last period
 * replaced by "css". The constructor reads every line, then loadVars collects the variables
 * declared in the first ":root" block. Next, applyVars replaces each var(name) reference in place
 * in the same line list, and the edited lines are written out. loadVars has to run before
 * applyVars, because applyVars reads _varMap. Both methods share _lines.
 */
package com.lanvivia.glbase.glcss;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

class GLCSSProcessor {

   private List<String>         _lines;
   private Map<String, String>  _varMap;

   GLCSSProcessor(final File glCSSFile) throws IOException {
      final int periodIndex = glCSSFile.getAbsolutePath()
                                       .lastIndexOf('.');
      // The period is searched for in the whole absolute path, so -1 means no period anywhere in
      // it. The file is then skipped and no .css file is written.
      if (periodIndex <= 0) {
         GLLog.major(new StringBuilder("The file:").append(glCSSFile.getAbsolutePath())
                                                   .append(" has no suffix")
                                                   .toString());
         return;
      }
      // For example, /x/site.glcss gives /x/site.css.
      final String cssFilename = new StringBuilder(glCSSFile.getAbsolutePath().substring(0, periodIndex)).append(".css")
                                                                                                          .toString();
      _lines = FileUtils.readLines(glCSSFile);
      loadVars();
      applyVars();
      final File cssFile = new File(cssFilename);
      FileUtils.writeLines(cssFile, _lines);
   }

   private void applyVars() {
      for (int lineIndex = 0; lineIndex < _lines.size(); lineIndex++) {
         String line = _lines.get(lineIndex);
         int varIndex = line.indexOf("var(");
         // A reference at column 0 is skipped because the check is "> 0". Each var( on the line is
         // replaced in turn.
         while (varIndex > 0) {
            // The first ')' after var( closes the reference.
            final int closeParenIndex = line.indexOf(')', varIndex);
            int nextIndex = varIndex + 4;
            // With no ')' after the reference, closeParenIndex is -1 and the text is left as
            // written. The search then resumes after its "var(".
            if (closeParenIndex > varIndex) {
               final String varName = line.substring(varIndex + 4, closeParenIndex);
               final String value = _varMap.get(varName);
               // An undefined name is logged with a 1-based line number and left in place.
               // nextIndex still moves past its "var(", so the same reference is not found again.
               if (value == null) {
                  GLLog.major(new StringBuilder("No value found for variable:").append(varName)
                                                                               .append(" on line:")
                                                                               .append(lineIndex + 1)
                                                                               .toString());
               } else {
                  line = new StringBuilder(line.substring(0, varIndex)).append(value)
                                                                       .append(line.substring(closeParenIndex + 1))
                                                                       .toString();
                  _lines.set(lineIndex, line);
                  // Resuming at the end of the inserted value keeps a value that itself contains
                  // "var(" from being expanded. For "  color: var(main);" with main = " #fff":
                  // varIndex 9 and close 17 give "  color:  #fff;", and the search resumes at 14.
                  nextIndex = varIndex + value.length();
               }
            }
            varIndex = line.indexOf("var(", nextIndex);
         }
      }
   }

   private void loadVars() {
      _varMap = Maps.newTreeMap();
      // Lines up to and including the first one containing ":root" are skipped, so a declaration
      // on that same line is not read.
      boolean rootFound = false;
      for (final String line : _lines) {
         if (!rootFound) {
            rootFound = line.contains(":root");
            continue;
         }
         // The first line that trims to "}" ends the block, and later lines are never read as
         // variables.
         if (line.trim()
                 .equals("}")) {
            break;
         }
         if (line.trim()
                 .endsWith(";")) {
            final int varNameBeginIndex = line.indexOf("var-");
            // As in applyVars, a "var-" at column 0 is ignored.
            if (varNameBeginIndex > 0) {
               final int varNameIndex = varNameBeginIndex + 4;
               // The first ':' on the line must come after the name. For "  --var-main: #fff;":
               // var- is at 4, the name starts at 8, the colon is at 12, the name is "main" and
               // the value is " #fff".
               final int colonIndex = line.indexOf(':');
               if (colonIndex > varNameIndex) {
                  final String varName = line.substring(varNameIndex, colonIndex);
                  // The last character before any trailing spaces is dropped as the ';'; the leading
                  // space is kept.
                  final String value = line.substring(colonIndex + 1, line.stripTrailing().length() - 1);
                  // A repeated name replaces the earlier value. Names are matched exactly,
                  // including any spaces before the colon.
                  _varMap.put(varName, value);
               }
            }
         }
      }
   }

}

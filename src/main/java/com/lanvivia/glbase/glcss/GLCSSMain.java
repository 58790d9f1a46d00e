/*
 * Runs a command-line tool that converts .glcss files into .css files. It reads a directory name
 * from the DirName attribute of the top configuration element and lists the files ending in
 * "glcss" directly inside that directory. Each file goes to a new GLCSSProcessor. An error on one
 * file is logged as major and the loop moves on to the next file, while any other throwable stops
 * the run and is logged as critical. The program is initialized through GLUtil before the
 * constructor runs, and the constructor ends by calling sleepAndExit.
 */
package com.lanvivia.glbase.glcss;

import com.lanvivia.glbase.glcss.IGLCSSEnums.EGLCSSConfigAttribute;
import com.lanvivia.glbase.gllib.GLConfig;
import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

public class GLCSSMain {

   /**
    * Program hook handed to GLUtil.initializeProgram; it shows only the default command-line help.
    */
   private static class GLCSSProgram implements IGLProgram {

      @Override
      public boolean displayCommandLineHelp() {
         GLConfig.displayDefaultCommandLineHelp();
         return true;
      }

   }

   public static void main(final String... args) {
      // Initialization comes before construction because the constructor reads its directory from
      // GLConfig.
      GLUtil.initializeProgram(new GLCSSProgram(), null, null, args);
      new GLCSSMain();
   }

   private GLCSSMain() {
      try {
         final String dirName = GLConfig.getTopConfigElement()
                                        .attributeAsString(EGLCSSConfigAttribute.DirName);
         final File dir = new File(dirName);
         // The extension is given without its period, and false keeps subdirectories out of the
         // listing.
         final Collection<File> glCSSFiles = FileUtils.listFiles(dir, new String[] {"glcss"}, false);
         GLLog.infoSummary(new StringBuilder("Processing directory ").append(dirName).toString());
         for (final File glCSSFile : glCSSFiles) {
            GLLog.infoSummary(new StringBuilder("Processing file ").append(glCSSFile.getName())
                                                                   .toString());
            // This catch is per file, so a bad file is logged and the remaining files are still
            // processed.
            try {
               new GLCSSProcessor(glCSSFile);
            } catch (final Exception e) {
               GLLog.major(new StringBuilder("Error processing file:").append(glCSSFile.getAbsolutePath())
                                                                      .toString(),
                           e);
            }
         }
         test();
      } catch (final Throwable t) {
         GLLog.critical("Error executing GLCSS", t);
      }
      GLUtil.sleepAndExit(1000, false);
   }

   private void test() throws Throwable {
   }

}

/*
 * Runs a timing test of class generation. It looks up a declared method through GLReflectUtil,
 * then builds 10,000 classes with 20 fields each and creates an instance of each. Finally it logs
 * the total elapsed microseconds. Any failure is logged as critical before the program pauses and
 * exits.
 */
package com.lanvivia.glbase.glreflect;

import com.lanvivia.glbase.gllib.GLLog;
import com.lanvivia.glbase.gllib.GLTimers;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.IGLProgram;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLAccessModifier;
import com.lanvivia.glbase.glreflect.IGLReflectEnums.EGLFieldOrMethodType;

public class GLReflectMain {
 private static class GLReflectProgram implements IGLProgram {
  @Override
  public boolean displayCommandLineHelp() {
   return false;
  }
 }
 
 public static void main(String... args) {
  // The program object and arguments go to GLUtil for startup before the constructor runs the
  // test.
  GLUtil.initializeProgram(new GLReflectProgram(),null,null,args);
  new GLReflectMain();
 }
 
 private GLReflectMain() {
  try {
   test();
  } catch (Throwable t) {
   GLLog.critical(t);
   GLUtil.sleepAndExit(1000, false);
  }
 }

 private void test() throws Throwable {
  String strLongPackage = "com.lanvivia.glbase.gllib";
  String strLongName  = "isLong";
  GLReflectUtil.getDeclaredMethod(strLongPackage, "GLUtil", strLongName, String.class);
  GLUtil.sleepAndExit(5000);
  // The timer starts before the loop, so the logged total covers every class built, not one.
  GLTimers.start(null, true);
  final int numberOfClasses = 10000;
  final int numberOfFields = 5;
  for (int classCount = 0; classCount < numberOfClasses; classCount++) {
    GLClassCreator classCreator = new GLClassCreator("Team" + classCount, Object.class);
    // Each pass adds four distinctly named fields, so 5 passes give 20 fields per class, the count
    // the log line reports.
    for (int fieldCount = 0; fieldCount < numberOfFields; fieldCount++) {
     classCreator.addField("teamID" + fieldCount, EGLFieldOrMethodType.Int);
     classCreator.addField("teamDesc" + fieldCount, "java.lang","String",new EGLAccessModifier[]{});
     classCreator.addField("teamName" + fieldCount, EGLFieldOrMethodType.String);
     classCreator.addField("teamList" + fieldCount, EGLFieldOrMethodType.ArrayList);
    }
    classCreator.setLogDetails(false);
    classCreator.instance();
  }
  GLLog.debug("One iteration:"+GLTimers.getTotalMicros(null)+
              " microseconds with "+(numberOfFields*4)+" fields");
  GLUtil.sleepAndExit(2000, false);
 }
}

package com.lanvivia.glbase.glscript;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.glxml.GLXML;

import java.util.Map;
import java.util.Set;

public class GLScriptCache {
   private final Map<String, GLInstructionList> _instructionListMap;

   public GLScriptCache() {
      // Script names are case-insensitive, so re-adding under a different case replaces the
      // earlier script.
      _instructionListMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
   }

   /**
    * Adds a script to the cache.
    * 
    * @param scriptName
    *           A name for the script for future access.
    * @param sourceFilename
    *           If this is not null then it is the name of the file that contains the script source code.
    * @param sourceCode
    *           If sourceFilename is null then this is the script source code, otherwise this is ignored.
    */
   private void addScript(final String scriptName, final String sourceFilename, final CharSequence sourceCode) {
      final GLScript script;
      if (sourceFilename == null) {
         script = GLScript.createScriptUsingSourceCode(scriptName, sourceCode, false);
      } else {
         script = GLScript.createScriptUsingFile(scriptName, sourceFilename, false);
      }
      // compile() returns null on failure, so a script that fails to compile is stored as null.
      // getExists then reports false and getExecuter throws, even though the name is in
      // getScriptNameSet.
      final GLInstructionList instructionList = script.compile();
      _instructionListMap.put(scriptName, instructionList);
   }

   /**
    * Adds a script to the cache.
    * 
    * @param scriptName
    *           A name for the script for future access.
    * @param sourceFilename
    *           The name of the file that contains the script source code.
    */
   public void addScriptUsingFile(final String scriptName, final String sourceFilename) {
      addScript(scriptName, sourceFilename, null);
   }

   /**
    * Adds a script to the cache.
    * 
    * @param scriptName
    *           A name for the script for future access.
    * @param sourceCode
    *           The script source code.
    */
   public void addScriptUsingSourceCode(final String scriptName, final CharSequence sourceCode) {
      addScript(scriptName, null, sourceCode);
   }

   public void clearCache() {
      _instructionListMap.clear();
   }

   /**
    * Create an executer for the instruction list of the specified script.
    * 
    * @param scriptName
    *           The name of the script for which an Executer is desired.
    * @param xml
    *           The XML API passed to the Executer.
    * @param loggingIsOn
    *           true iff executer logging is to take place.
    * @param stackLoggingIsOn
    *           true iff executer stack logging is to take place.
    * @return The Executer instance created.
    * @throws GLScriptException
    *            Thrown if the script does not exist in the cache.
    */
   public GLExecuter getExecuter(final String scriptName, final GLXML xml, final boolean loggingIsOn, final boolean stackLoggingIsOn)
         throws GLScriptException {
      final GLInstructionList instructionList = _instructionListMap.get(scriptName);
      if (instructionList == null) {
         throw new GLScriptException("Script does not exist:" + scriptName);
      }
      // Every executer for a script shares the same cached instruction list.
      return new GLExecuter(instructionList, xml, false, loggingIsOn, stackLoggingIsOn);
   }

   public boolean getExists(final String scriptName) {
      if (_instructionListMap.get(scriptName) != null) {
         return true;
      }
      return false;
   }

   /**
    * @return A set containing the name of all scripts in the cache.
    */
   public Set<String> getScriptNameSet() {
      // This is the live key set of the map, so later adds and clears show through it.
      return _instructionListMap.keySet();
   }
}

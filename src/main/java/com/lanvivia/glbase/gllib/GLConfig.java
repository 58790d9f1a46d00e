package com.lanvivia.glbase.gllib;

import com.lanvivia.glbase.gllib.IGLLibEnums.EGLConfigElement;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLibAttribute;
import com.lanvivia.glbase.glxml.GLXML;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.GLXMLException;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnumWithDefaultAndUnderscores;
import com.lanvivia.glbase.glxml.IGLXMLElementEnum;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides one or two means of getting configuration information, using command line
 * arguments and configuration files
 */
public class GLConfig {
  /**
   * This XML element represents the command-line arguments
   */
  private static GLXMLElement _commandLineGLXMLElement = null;
  /**
   * This field is needed to allow the use of static methods in the class
   */
  private static GLConfig _globalGLConfig = null;

  private String _configFilename;
  private GLXML _configGLXML;
  private GLXMLElement _instanceGLXMLElement;
  private String _instanceID;

  /**
   * This method should only ever be called once, and normally by the 'main' method of the
   * application
   *
   * @param program
   *          An optional program object. It will be used to display the command-line help
   *          message. If the value is null, default values will be used
   * @param logNewFileReceiver
   *          An optional object if the 'New File' message is desired
   * @param defaultLogElement
   *          This is the XML element that is used as the default 'Log' element (written to
   *          a file) if one is not specified by the config file or command line
   * @param args
   *          the command line parameters for the main method
   */
  static void createGlobalConfig(final IGLProgram program,
      final GLTextFileWriter.IGLNewFileReceiver logNewFileReceiver,
      final GLXMLElement defaultLogElement, final String... args) {
    // A second call leaves the existing global configuration unchanged.
    if (_globalGLConfig == null) {
      try {
        _globalGLConfig = new GLConfig();
        _globalGLConfig.loadCommandLine(program, args);

        // The command line must be loaded first, because it supplies the config filename and the
        // instance ID used here.
        final boolean configFileFound = _globalGLConfig.loadConfigFile();

        final GLXMLElement logElement =
            _globalGLConfig._configGLXML.getFirstElementUsingTag(EGLConfigElement.Log);

        // Logging is configured only after the config file is read, so a Log element in that file
        // takes precedence over the default one passed in.
        GLLog.setLoggingOptions(null, logElement, defaultLogElement, logNewFileReceiver);
        // The filename is logged only when the file was actually found and parsed; a missing file
        // has already been reported by loadConfigFile.
        if (!StringUtils.isBlank(_globalGLConfig._configFilename) && configFileFound) {
          GLLog.minor("Using configuration file:"
              + _globalGLConfig._configFilename);
        }
        GLUtil.setTimeZone(_globalGLConfig._configGLXML.getTopElement()
            .attributeAsString(EGLLibAttribute.TimeZone));

        /******
         * The following forces GLLog to see the level for the 'main' thread that was set by the setLoggingOptions method call above, and applies
         * the same level to each logged thread
         ******/
        final GLLoggedThreads loggedThreads = GLLoggedThreads.getLoggedThreads(null);

        // Re-setting the default level to its own value makes GLLog pick up the level that
        // setLoggingOptions gave the main thread.
        GLLog.setDefaultLogLevel(GLLog.getDefaultLogLevel());
        // Each thread that is already being logged gets the same default and current level, so no
        // thread keeps a stale level.
        for (final GLLoggedThread loggedThread : loggedThreads.getLoggedThreadCollection()) {
          loggedThread.setDefaultLogLevel(GLLog.getDefaultLogLevel());
          loggedThread.setLogLevel(GLLog.getDefaultLogLevel());
        }
      }
      catch (final Exception e) {
        GLLog.critical("Error creating global configuration");
        GLLog.critical("  Program name:" + GLUtil.getProgramName());
        String argsAsString = "";
        for (final CharSequence arg : args) {
          argsAsString += arg + " ";
        }
        GLLog.critical("  args:" + argsAsString);
        // If construction itself failed, _globalGLConfig could still be null here, and this line
        // would throw inside the handler.
        GLLog.critical("  Config filename:" + _globalGLConfig._configFilename);
        GLLog.critical("  Instance ID:" + _globalGLConfig._instanceID);
        GLLog.critical("Exception:" + e.toString());
        // Any failure during start-up ends the program after a five second pause, so the logged
        // details have time to be written.
        GLUtil.sleepAndExit(5 * 1000, false);
      }
    }
  }

  /**
   * @param program
   *          The program initiating the program help display
   */
  private static void displayCommandLineHelp(final IGLProgram program) {
    // The default help is shown when there is no program object, or when the program reports that
    // it did not display its own help.
    if (!(program != null && program.displayCommandLineHelp())) {
      displayDefaultCommandLineHelp();
    }
    // Asking for help always ends the program after a three second pause.
    GLUtil.sleepAndExit(3000);
  }

  /**
   * Display a generic message
   */
  public static void displayDefaultCommandLineHelp() {
    GLLog.minor("Command Line Arguments                                                  ");
    GLLog.minor("======================                                                  ");
    GLLog.minor("<Args ConfigFilename='...' InstanceID='...'/>                           ");
    GLLog
        .minor("There are also options to set logging defaults.                         ");
    GLLog.minor("The configuration filename will default to "
        + GLUtil.getProgramName() + ".cfg");
  }

  /**
   * @param attributeEnum
   *          The attribute enum to be used to obtain the value of the attribute from the
   *          command-line
   *
   * @return The attribute value for the attribute. If the attribute is not found an empty
   *         string is returned.
   */
  public static String getCommandLineAttribute(final IGLXMLAttributeEnum attributeEnum) {
    // All command-line getters assume createGlobalConfig has already run; before that, the element
    // is null.
    return _commandLineGLXMLElement.attributeAsString(attributeEnum);
  }

  /**
   * @param xmlAttribute
   *          The attribute enum value to be used to obtain the value of the attribute from
   *          the command-line
   *
   * @return The attribute value for the attribute. If the attribute is not found an empty
   *         string is returned.
   */
  public static String getCommandLineAttribute(
      final IGLXMLAttributeEnumWithDefaultAndUnderscores xmlAttribute) {
    return _commandLineGLXMLElement.attributeAsString(xmlAttribute);
  }

  /**
   * @param attributeEnum
   *          The attribute enum item to be used to obtain the value of the attribute from
   *          the command-line
   * @param defaultValue
   *          The value to be returned if there is no entry in the command line
   *
   * @return The attribute value for the attribute. If the attribute is not found the default
   *         value is returned.
   */
  public static String getCommandLineAttribute(final IGLXMLAttributeEnum attributeEnum,
      final String defaultValue) {
    return _commandLineGLXMLElement.attributeAsString(attributeEnum, defaultValue);
  }

  /**
   * @return The command-line element. If no command-line was specified the 'NullElement'
   *         will be returned.
   */
  public static GLXMLElement getCommandLineElement() {
    return _commandLineGLXMLElement;
  }

  /**
   * @param element
   *          The enum value giving the tag name of the config XML element
   *
   * @return The first element that has the specified tag, or the NullElement object if no
   *         such element was found
   */
  public static GLXMLElement getConfigElement(final IGLXMLElementEnum element) {
    return getConfigElement(element.getTag());
  }

  /**
   * @param elementTag
   *          The tag name of the config XML element
   *
   * @return The first element that has the specified tag, or the NullElement object if no
   *         such element was found
   */
  public static GLXMLElement getConfigElement(final String elementTag) {
    // These config getters also need the global instance to exist. After createGlobalConfig,
    // _configGLXML is never null, because loadConfigFile falls back to an empty Config document.
    return _globalGLConfig._configGLXML.getFirstElementUsingTag(elementTag);
  }

  /**
   * @return The filename of the config file
   */
  public static String getConfigFilename() {
    return _globalGLConfig._configFilename;
  }

  public static GLXMLElement getTopConfigElement() {
    return _globalGLConfig._configGLXML.getTopElement();
  }

  /**
   * The private constructor (the global instance is created by createGlobalConfig)
   */
  private GLConfig() {
  }

  /**
   * Load the command-line arguments that were passed to the main method of the program
   *
   * @param program
   *          The GLProgram object, used to display the command-line help when requested
   * @param args
   *          The command line arguments that were passed to the main method via 'args'
   *
   * @throws GLXMLException
   *           For XML errors
   */
  private void loadCommandLine(final IGLProgram program, final String... args)
      throws GLXMLException {
    GLXML commandLineGLXML = null;
    final StringBuilder sb = new StringBuilder(10);

    if (args != null) {
      // "?", "-?" or "/?" as the first argument shows the help and exits; it is only checked in
      // that position.
      if (args.length > 0
          && (args[0].equals("?") || args[0].equals("-?") || args[0].equals("/?"))) {
        displayCommandLineHelp(program);
      }

      // The arguments are joined with spaces so that an XML element split across several shell
      // arguments is parsed as one string.
      for (final String arg : args) {
        sb.append(arg).append(' ');
      }
      try {
        final String commandLine = GLUtil.expandEscapeCharacters(sb.toString());

        // When there are no arguments, the document stays null, so the CLP.cfg fallback below is
        // tried.
        commandLineGLXML = args.length == 0 ? null : new GLXML(commandLine);
        /*
         * If the command-line does not have an XML Args element in it then see if in input
         * file named <program name>CLP.cfg exists instead. If it does then load it in place
         * of anything that was supplied on the command-line.
         */
      }
      catch (final Error e) {
        e.printStackTrace();
      }
    }
    // A command line without an Args element is replaced entirely by the "<program name>CLP.cfg"
    // file, if that file exists.
    if (commandLineGLXML == null
        || commandLineGLXML.getFirstElementUsingTag(EGLConfigElement.Args) == GLXMLElement.NullElement) {
      commandLineGLXML = GLXML.create(GLUtil.getProgramName() + "CLP.cfg");
      if (commandLineGLXML != null) {
        GLLog.minor("Using command line parameters file:" + GLUtil.getProgramName()
            + "CLP.cfg");
      }
    }
    // NullElement stands in for "no arguments", so later attribute lookups return empty strings
    // instead of failing on null.
    if (commandLineGLXML == null) {
      _commandLineGLXMLElement = GLXMLElement.NullElement;
    }
    else {
      _commandLineGLXMLElement =
          commandLineGLXML.getFirstElementUsingTag(EGLConfigElement.Args);
    }

    // The instance ID is read here because loadConfigFile uses it to select the instance element.
    _instanceID =
        _commandLineGLXMLElement.attributeAsString(EGLLibAttribute.InstanceID);
  }

  /**
   * Load the config file
   *
   * @return true if the configuration file was found and loaded, otherwise false
   *
   * @throws GLXMLException
   *           For XML errors
   */
  private boolean loadConfigFile() throws GLXMLException {
    boolean result = false;

    _configFilename =
        _commandLineGLXMLElement.attributeAsString(EGLLibAttribute.ConfigFilename);
    // A blank ConfigFilename falls back to "<program name>.cfg" in the working directory.
    if (StringUtils.isBlank(_configFilename)) {
      _configFilename = GLUtil.getProgramName() + ".cfg";
    }

    final File configFile = new File(_configFilename);

    if (configFile.exists()) {
      _configGLXML = new GLXML(_configFilename);
      // A result of new is never null, so parse errors show up as a GLXMLException rather than
      // through this branch.
      if (_configGLXML == null) {
        GLLog.major("Error in configuration file XML for:" + _configFilename);
      }
      else {
        result = true;
      }
    }
    else {
      GLLog.major("Config file not found:" + configFile.getAbsolutePath());
    }
    // A missing file is replaced with an empty Config document, so later lookups on _configGLXML
    // are always valid.
    if (_configGLXML == null) {
      _configGLXML = GLXML.create("<Config/>");
    }
    _instanceGLXMLElement =
        _configGLXML.getFirstElementUsingTag(EGLConfigElement.Instances);
    // The instance ID is used as a child tag name under Instances. For example, InstanceID='A1'
    // selects Instances/A1.
    _instanceGLXMLElement = _instanceGLXMLElement.getFirstChildElementUsingTag(_instanceID);
    return result;
  }

  static {
    // Log lines that come from this class are not attributed to it.
    GLLog.addDoNotLogPrefix("com.lanvivia.glbase.gllib.GLConfig");
  }
}

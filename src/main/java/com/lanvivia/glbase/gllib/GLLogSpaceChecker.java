package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.GLFileSystemInfoManager.IGLFileSystemInfoManagerObserver;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLConfigElement;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLLogLevel;
import com.lanvivia.glbase.glxml.GLXMLElement;
import com.lanvivia.glbase.glxml.IGLXMLAttributeEnum;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The GLLogSpaceChecker class checks the amount of free space on the log disk and raises the minimum log level if necessary.
 */
class GLLogSpaceChecker implements IGLFileSystemInfoManagerObserver {
  /**
   * Created at most once and also used as the lock that guards reads and writes of _minLogLevel.
   */
  private static GLLogSpaceChecker         _logSpaceChecker;
  /**
   * Static so getMinLogLevel can read it without an instance. It changes only in the constructor
   * and in fileSystemInfoManagerNotify.
   */
  private static EGLLogLevel               _minLogLevel;
  private EnumMap<EGLLogLevel, Long>       _minBytesFreeMap;
  private EnumMap<EGLLogLevel, Integer>    _minPercentFreeMap;
  private GLFileSystemInfo                 _fileSystemInfo;
  // The log level map is not changed after it is initially populated, so access to it is not synchronized.
  private final Map<Integer, EGLLogLevel>  _logLevelByPriorityDescMap;
  private GLXMLElement                     _logSpaceCheckerElement;

  /**
   * The config attributes that control the free space checker behavior.
   */
  private enum EGLLogSpaceCheckerAttribute implements IGLXMLAttributeEnum {
    MinBytesFreeForCritical(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.Critical, "1kb"), //
    MinBytesFreeForDebug(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.Debug, "100mb"), //
    MinBytesFreeForInfoDetail(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.InfoDetail, "50mb"), //
    MinBytesFreeForInfoSummary(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.InfoSummary, "20mb"), //
    MinBytesFreeForMajor(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.Major, "1mb"), //
    MinBytesFreeForMinor(EGLLogSpaceCheckerAttributeType.MinBytes, EGLLogLevel.Minor, "10mb"), //
    MinPercentFreeForCritical(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.Critical, ""), //
    MinPercentFreeForDebug(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.Debug, ""), //
    MinPercentFreeForInfoDetail(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.InfoDetail, ""), //
    MinPercentFreeForInfoSummary(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.InfoSummary, ""), //
    MinPercentFreeForMajor(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.Major, ""), //
    MinPercentFreeForMinor(EGLLogSpaceCheckerAttributeType.MinPercent, EGLLogLevel.Minor, ""), //
    SecondsBetweenChecks(EGLLogSpaceCheckerAttributeType.Other, null, "0");

    private EGLLogLevel                     _logLevel;
    private EGLLogSpaceCheckerAttributeType _attributeType;
    private String                          _defaultValue;

    EGLLogSpaceCheckerAttribute(final EGLLogSpaceCheckerAttributeType attributeType, final EGLLogLevel logLevel, final String defaultValue) {
      _attributeType = attributeType;
      _logLevel = logLevel;
      _defaultValue = defaultValue;
    }

    private EGLLogSpaceCheckerAttributeType getAttributeType() {
      return _attributeType;
    }

    private String getDefaultValue() {
      return _defaultValue;
    }

    private EGLLogLevel getLogLevel() {
      return _logLevel;
    }
  }

  /**
   * The type of the various config attributes that control the behavior.
   * 
   */
  private enum EGLLogSpaceCheckerAttributeType {
    MinBytes, MinPercent, Other
  }

  /**
   * Create the check space manager, or do nothing if it is already created.
   */
  static void create(final GLXMLElement logSpaceCheckerElement, final String logDirName) {
    // Not synchronized. Only the first call's element and directory are used, and later calls are
    // ignored.
    if (_logSpaceChecker == null) {
      _logSpaceChecker = new GLLogSpaceChecker(logSpaceCheckerElement, logDirName);
    }
  }

  /**
   * Return the minimum log level. This method is called every time a message is output to the log to see if the message should be suppressed, so very little
   * should be done in this method. If the GL log space checker has not been created, then return Debug as the minimum log level.
   */
  static EGLLogLevel getMinLogLevel() {
    if (_logSpaceChecker == null) {
      return EGLLogLevel.Debug;
    }

    // The lock makes a level written by fileSystemInfoManagerNotify on another thread visible to
    // logging threads.
    synchronized (_logSpaceChecker) {
      return _minLogLevel;
    }
  }

  private GLLogSpaceChecker(final GLXMLElement logSpaceCheckerElement, final String logDirName) {
    // The attributes may sit on a LogSpaceChecker child or, if there is none, directly on the
    // element passed in.
    _logSpaceCheckerElement = logSpaceCheckerElement.getFirstChildElementUsingTag(EGLConfigElement.LogSpaceChecker);
    if (_logSpaceCheckerElement == GLXMLElement.NullElement) {
      _logSpaceCheckerElement = logSpaceCheckerElement;
    }

    // Starts at Debug, so nothing is suppressed until the first notification finds a limit not
    // met.
    _minLogLevel = EGLLogLevel.Debug;

    // Must run after _logSpaceCheckerElement is set, because it reads its attributes from that
    // element.
    loadConfigAttributes();
    final int secondsBetweenChecks = _logSpaceCheckerElement.attributeAsInt(EGLLogSpaceCheckerAttribute.SecondsBetweenChecks);

    // Reverse order puts the highest priority first, and the notify loop relies on that order to
    // stop at the highest level whose limits fail. Levels with a negative priority are left out,
    // and two levels with the same priority keep only the later one.
    _logLevelByPriorityDescMap = Maps.newTreeMap(Collections.reverseOrder());
    for (final EGLLogLevel logLevel : EGLLogLevel.values()) {
      if (logLevel.getPriority() >= 0) {
        _logLevelByPriorityDescMap.put(logLevel.getPriority(), logLevel);
      }
    }

    // If this fails, no observer is registered and the minimum level stays at Debug.
    try {
      final GLFileSystemInfoManager fileSystemInfoManager = GLFileSystemInfoManager.getInstance();
      _fileSystemInfo = fileSystemInfoManager.getFileSystemInfo(logDirName);
      // Registered last, because notifications read _fileSystemInfo and both limit maps.
      fileSystemInfoManager.registerObserver(this, secondsBetweenChecks);
    } catch (final IOException ioe) {
      GLLog.major("Error creating the file system manager", ioe);
    }
  }

  /**
   * Called by the file system info manager. Checks the free space against the minimum free percent and minimum free bytes of the log levels, from highest to
   * lowest priority, and changes the minimum log level to the level following the first one whose limits are not met.
   */
  @Override
  public void fileSystemInfoManagerNotify() {
    // If every level's limits are met, the minimum goes back to Debug.
    EGLLogLevel newMinLogLevel = EGLLogLevel.Debug;
    for (final EGLLogLevel logLevel : _logLevelByPriorityDescMap.values()) {
      // Free percent is 100 minus used, so 93% used gives 7 free, which is then compared with the
      // level's minimum percent. Every level in the priority map needs an entry in both limit
      // maps.
      if (100 - _fileSystemInfo.getUsedPercent() < _minPercentFreeMap.get(logLevel) || _fileSystemInfo.getUsableSpace() < _minBytesFreeMap.get(logLevel)) {
        // Only the first failing level counts, and the minimum becomes the level after it.
        newMinLogLevel = logLevel.next();
        break;
      }
    }

    // A next level of Unknown is never applied.
    if (newMinLogLevel != _minLogLevel && newMinLogLevel != EGLLogLevel.Unknown) {
      synchronized (_logSpaceChecker) {
        final String diskFullMessage = new StringBuilder("Disk is too full for log level:").append(_minLogLevel).append("; changing log level to:")
            .append(newMinLogLevel.name()).toString();
        GLLog.major(diskFullMessage);
        _minLogLevel = newMinLogLevel;
      }
    }
  }

  /**
   * Load the minimum free percent and bytes attributes from the config file.
   */
  private void loadConfigAttributes() {
    // The maps are rebuilt from scratch, keyed by the level each attribute names.
    _minBytesFreeMap = Maps.newEnumMap(EGLLogLevel.class);
    _minPercentFreeMap = Maps.newEnumMap(EGLLogLevel.class);
    for (final EGLLogSpaceCheckerAttribute attribute : EGLLogSpaceCheckerAttribute.values()) {
      long minBytes;
      switch (attribute.getAttributeType()) {
      case MinBytes:
        String value = _logSpaceCheckerElement.attributeAsString(attribute);
        if (value.isEmpty()) {
          value = attribute.getDefaultValue();
        }

        try {
          // A byte spec that cannot be parsed gives a limit of 0 instead of stopping construction.
          minBytes = GLUtil.convertByteSpecToLong(value);
        } catch (final IllegalArgumentException iae) {
          minBytes = 0;
          GLLog.major("Invalid minimum bytes for " + attribute.name());
        }

        _minBytesFreeMap.put(attribute.getLogLevel(), minBytes);
        break;

      case MinPercent:
        value = _logSpaceCheckerElement.attributeAsString(attribute);
        if (value.isEmpty()) {
          value = attribute.getDefaultValue();
        }

        // Unlike the byte limits, this value is used as returned, with no error handling here.
        final int minPercent = GLUtil.stringToInt(value);
        _minPercentFreeMap.put(attribute.getLogLevel(), minPercent);
        break;

      default:
        // Do nothing for all of the other attribute types in this loop
      }
    }
  }
}

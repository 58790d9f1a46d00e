/*
 * Keeps a table of mounted file systems keyed by mount path and finds the one holding any
 * directory. The private constructor builds the table once, from `mount` output on Unix or from
 * roots whose disk type is marked fixed on Windows, and refreshes each entry. Observers register
 * with an interval. An owned event thread repeats a refresh event at the GCD of all intervals, and
 * processEvent refreshes every entry, then notifies each observer whose own interval has passed.
 * Observer bookkeeping is guarded by locking the observer map.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.lanvivia.glbase.glevent.GLEvent;
import com.lanvivia.glbase.glevent.GLEventThread;
import com.lanvivia.glbase.glevent.GLEventType;
import com.lanvivia.glbase.glevent.IGLEventReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.filechooser.FileSystemView;

public class GLFileSystemInfoManager implements IGLEventReceiver {
  /**
   * Regular expressions tested against Windows type descriptions; an unknown type that matches one
   * is not logged.
   */
  private static Set<String>   FileSystemDescriptionIgnoreSet = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
  private static GLFileSystemInfoManager _fileSystemInfoManager;
  private static final GLEventType       FileSystemInfoRefreshET;
  static {
    FileSystemDescriptionIgnoreSet.add("CD.*");
    FileSystemInfoRefreshET = GLEventType.create("FileSystemInfoRefresh");
  }

  /**
   * The first call builds the table, refreshes it and starts the event thread.
   */
  public static GLFileSystemInfoManager getInstance() {
    if (_fileSystemInfoManager == null) _fileSystemInfoManager = new GLFileSystemInfoManager();
    return _fileSystemInfoManager;
  }

  public static void test() throws IOException {
    GLFileSystemInfoManager.getInstance();
    GLFileSystemInfoManager fileSystemInfoManager = GLFileSystemInfoManager.getInstance();
    GLLog.debug("File systems:");
    for (GLFileSystemInfo fileSystemInfo : fileSystemInfoManager.getFileSystemInfos())
      GLLog.debug("  " + fileSystemInfo);

    String path = "/usr/local/cirrus/Recordings";
    GLLog.debug("File system information for " + path + ": " + fileSystemInfoManager.getFileSystemInfo(path));
    // 3600000 milliseconds is one hour.
    GLUtil.sleepAndExit(3600000);
  }

  /**
   * Cache from canonical directory path to mount name, filled only on successful lookups.
   */
  private final Map<String, String>                     _fileSystemByPathMap   = Maps.newTreeMap();
  /**
   * Created on first use; keeps each unknown description from being checked or logged more than
   * once.
   */
  private Set<String>                                   _fileSystemDescriptionWarningSet;
  /**
   * Reverse key order puts deeper mounts before their parents, e.g. "/home/data", then "/home",
   * then "/".
   */
  private TreeMap<String, GLFileSystemInfo>             _fileSystemInfoMap;
  private final GLEventThread                           _eventThread;

  private final Map<IGLFileSystemInfoManagerObserver, GLFileSystemObserver> _observerMap = Maps.newHashMap();

  private GLFileSystemInfoManager() {
    // The table must exist before it is refreshed; the event thread comes last and only schedules
    // work once an observer registers.
    loadFileSystemInfoMap();
    refreshFileSystemInfos();
    _eventThread = GLEventThread.create("FileSystemInfoManager", this, 10, 10);
  }

  public GLFileSystemInfo getFileSystemInfo(String dirName) throws IOException {
    File dirFile = new File(dirName);
    // Canonical form resolves "." and ".." and links, so different spellings of one directory
    // share a cache entry.
    String dirPath = dirFile.getCanonicalPath();
    String fileSystemName = _fileSystemByPathMap.get(dirPath);
    if (fileSystemName == null) {
      // Because of reverse ordering the first prefix accepted is the longest, so "/home/ann"
      // resolves to "/home" rather than "/".
      for (String candidateName : _fileSystemInfoMap.keySet()) {
        // The prefix must end at a path separator, so "/homework" does not match a mount at "/home".
        if (dirPath.startsWith(candidateName) && (dirPath.length() == candidateName.length() || candidateName.endsWith(File.separator) || dirPath.charAt(candidateName.length()) == File.separatorChar)) {
          fileSystemName = candidateName;
          _fileSystemByPathMap.put(dirPath, fileSystemName);
          break;
        }
      }
      // A failed lookup is not cached, so it is searched again next time.
      if (fileSystemName == null) throw new IOException("No file system found for:" + dirName);
    }

    return _fileSystemInfoMap.get(fileSystemName);
  }

  public Collection<GLFileSystemInfo> getFileSystemInfos() {
    // This is the map's live values view, so later changes to the table show through it.
    return _fileSystemInfoMap.values();
  }

  public Set<String> getFileSystemNameSet() {
    return _fileSystemInfoMap.keySet();
  }

  private void loadFileSystemInfoMap() {
    // Determine what operating system is in use
    _fileSystemInfoMap = Maps.newTreeMap(Collections.reverseOrder());
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.contains("windows")) loadFileSystemInfoMapKeysWindows();
    else loadFileSystemInfoMapKeysUnix();
    // Keys were added with null values; put on an existing key only swaps the value, so iterating
    // the key set here is not disturbed.
    for (String fileSystemName : _fileSystemInfoMap.keySet()) {
      GLFileSystemInfo fileSystemInfo = new GLFileSystemInfo(fileSystemName);
      _fileSystemInfoMap.put(fileSystemName, fileSystemInfo);
    }
  }

  private void loadFileSystemInfoMapKeysUnix() {
    // ==== Run the mount command to list the mounted partitions
    try {
      Process mountProcess = Runtime.getRuntime().exec("mount");
      InputStreamReader inputStreamReader = new InputStreamReader(mountProcess.getInputStream());
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

      String line;

      try {
        for (;;) {
          line = bufferedReader.readLine();
          // ==== Stop at the end of the mount output; skip "none" entries
          if (line == null) break;
          // Lines starting with "none" are skipped.
          if (line.startsWith("none")) continue;

          // For "/dev/sda1 on /home type ext4 (rw)", adding 4 skips " on " to the slash and the
          // key becomes "/home".
          int startIndex = line.indexOf(" on /");
          if (startIndex > 0) {
            startIndex += 4;
            int endIndex = line.indexOf(" type ", startIndex);
            if (endIndex > 0) _fileSystemInfoMap.put(line.substring(startIndex, endIndex), null);
          }
        }
      }
      finally {
        bufferedReader.close();
      }
    }
    catch (IOException ioe) {
      // On failure the table may be partial or empty, and getFileSystemInfo then throws for
      // unmatched paths.
      GLLog.major("Failed to get file system information", ioe);
    }
  }

  private void loadFileSystemInfoMapKeysWindows() {
    FileSystemView fileSystemView = FileSystemView.getFileSystemView();
    File[] roots = File.listRoots();
    for (File root : roots) {
      String displayName = fileSystemView.getSystemTypeDescription(root);
      EGLDiskTypeWindows diskType = EGLDiskTypeWindows.lookupUsingDescription(displayName);
      // Local disks and network drives join the table; removable disks are dropped silently.
      if (diskType.getFixedDisk()) _fileSystemInfoMap.put(root.getAbsolutePath(), null);
      else if (diskType == EGLDiskTypeWindows.Unknown) {
        if (_fileSystemDescriptionWarningSet == null) _fileSystemDescriptionWarningSet = Sets.newTreeSet(String.CASE_INSENSITIVE_ORDER);
        if (!_fileSystemDescriptionWarningSet.contains(displayName)) {
          _fileSystemDescriptionWarningSet.add(displayName);
          boolean ignoreFileSystem = false;
          for (String fileSystemDescription : FileSystemDescriptionIgnoreSet) {
            // matches requires the whole description to fit, so "CD Drive" fits "CD.*".
            if (displayName.matches(fileSystemDescription)) { ignoreFileSystem = true; break; }
          }
          if (!ignoreFileSystem) GLLog.minor("Unrecognized disk type:" + displayName);
        }
      }
    }
  }

  private void notifyObservers() {
    synchronized (_observerMap) {
      long notificationMillis = System.currentTimeMillis();
      for (GLFileSystemObserver fileSystemObserver : _observerMap.values()) {
        // The last time starts at 0, so each observer is due at the first refresh; after a notice
        // at 1000 ms with a 60 s interval the next is due at 61000 ms.
        if (notificationMillis >= (fileSystemObserver.getLastNotificationMillis() + fileSystemObserver.getSecondsBetweenNotifications() * 1000L)) {
          fileSystemObserver.getObserver().fileSystemInfoManagerNotify();
          fileSystemObserver.setLastNotificationMillis(notificationMillis);
        }
      }
    }
  }

  @Override
  public boolean processEvent(GLEvent event) {
    // Event types are compared by identity against the one created in the static block.
    if (event.getEventType() == FileSystemInfoRefreshET) {
      refreshFileSystemInfos();
      notifyObservers();
      return true;
    }
    return false;
  }

  private void refreshFileSystemInfos() {
    for (GLFileSystemInfo fileSystemInfo : _fileSystemInfoMap.values()) {
      fileSystemInfo.refresh();
    }
  }

  public void registerObserver(IGLFileSystemInfoManagerObserver observer, int secondsBetweenNotifications) {
    synchronized (_observerMap) {
      // Any existing schedule is cleared so the refresh period can be recomputed with the new
      // observer.
      _eventThread.removeAllTimedEvents();
      // Registering the same observer again replaces its entry and resets its last notification
      // time to 0.
      _observerMap.put(observer, new GLFileSystemObserver(observer, secondsBetweenNotifications));
      int[] seconds = new int[_observerMap.size()];
      int ii = 0;
      for (GLFileSystemObserver fileSystemObserver : _observerMap.values()) seconds[ii++] = fileSystemObserver.getSecondsBetweenNotifications();
      // Refresh at an interval that divides every observer's notification interval
      int secondsBetweenEvents = GLUtil.gcd(seconds);
      // The GCD in milliseconds is passed for both timing arguments.
      _eventThread.addRepeatEventEvery(FileSystemInfoRefreshET, null, null, null, null, secondsBetweenEvents * 1000, secondsBetweenEvents * 1000);
    }
  }

  public void unregisterObserver(IGLFileSystemInfoManagerObserver observer) {
    // This does not reschedule while observers remain, so the refresh period stays at the
    // old GCD.
    synchronized (_observerMap) {
      _observerMap.remove(observer);
      // With no observers left, the repeating refresh stops.
      if (_observerMap.isEmpty()) _eventThread.removeAllTimedEvents();
    }
  }

  /**
   * One observer's interval and the time of its last notice, read and written only under the
   * observer map lock.
   */
  private static class GLFileSystemObserver {
    private final IGLFileSystemInfoManagerObserver _observer;
    private int  _secondsBetweenNotifications;
    private long _lastNotificationMillis;

    private GLFileSystemObserver(IGLFileSystemInfoManagerObserver observer, int secondsBetweenNotifications) {
      _observer = observer;
      // Zero means the default of 60 seconds; anything below 5, including negatives, is raised to
      // 5, so -3 becomes 5.
      _secondsBetweenNotifications = secondsBetweenNotifications == 0 ? 60 : secondsBetweenNotifications;
      _secondsBetweenNotifications = _secondsBetweenNotifications < 5 ? 5 : _secondsBetweenNotifications;
    }

    private long getLastNotificationMillis() { return _lastNotificationMillis; }

    private IGLFileSystemInfoManagerObserver getObserver() { return _observer; }

    private int getSecondsBetweenNotifications() { return _secondsBetweenNotifications; }

    private void setLastNotificationMillis(long lastNotificationMillis) { _lastNotificationMillis = lastNotificationMillis; }

  }

  // ========== ENUM ============================================================

  private enum EGLDiskTypeWindows {
    /**
     * The second argument decides whether roots of this type enter the table.
     */
    LocalDisk("Local Disk", true),
    NetworkDrive("Network Drive", true),
    RemovableDisk("Removable Disk", false),
    /**
     * The empty description also maps to Unknown.
     */
    Unknown("", false);
    private static Map<String, EGLDiskTypeWindows> _diskTypeByDescriptionMap;

    private static EGLDiskTypeWindows lookupUsingDescription(String description) {
      if (_diskTypeByDescriptionMap == null) {
        // Case-insensitive, so "local disk" finds LocalDisk.
        _diskTypeByDescriptionMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
        for (EGLDiskTypeWindows diskType : values()) _diskTypeByDescriptionMap.put(diskType._description, diskType);
      }
      EGLDiskTypeWindows result = _diskTypeByDescriptionMap.get(description);
      // Descriptions with no entry become Unknown, which is the case that may be logged.
      return result == null ? Unknown : result;
    }

    private String  _description;
    private boolean _fixedDisk;

    EGLDiskTypeWindows(String description, boolean fixedDisk) {
      _description = description;
      _fixedDisk = fixedDisk;
    }

    private boolean getFixedDisk() { return _fixedDisk; }
  }

// ========== INNER INTERFACE =================================================

  public interface IGLFileSystemInfoManagerObserver {
    /**
     * Called from notifyObservers while the observer map is locked.
     */
    public void fileSystemInfoManagerNotify();
  }

}

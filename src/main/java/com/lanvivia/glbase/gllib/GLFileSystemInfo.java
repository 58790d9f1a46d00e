/*
 * Holds a disk-space snapshot for one path: refresh reads total and usable bytes, derives a whole
 * used percentage and stamps the time, and the getters and toString report that last snapshot, so
 * refresh must run before toString.
 */
package com.lanvivia.glbase.gllib;

import java.io.File;

public class GLFileSystemInfo {
    final private File   _fileSystemFile;
    final private String _fileSystemName;
    private String        _lastRefreshTime;
    private long          _totalSpace;
    private long          _usableSpace;
    private int           _usedPercent;

    /**
     * Only stores the path; no filesystem access happens until refresh.
     */
    GLFileSystemInfo(String fileSystemName) {
        _fileSystemName = fileSystemName;
        _fileSystemFile = new File(_fileSystemName);
    }
    
    public String getLastRefreshTime() {
        return _lastRefreshTime;
    }
    
    public long getTotalSpace() {
        return _totalSpace;
    }
    
    public long getUsableSpace() {
        return _usableSpace;
    }
    
    public int getUsedPercent() {
        return _usedPercent;
    }
    
    void refresh() {
        _usableSpace = _fileSystemFile.getUsableSpace();
        _totalSpace = _fileSystemFile.getTotalSpace();
        // A zero total or non-positive usable space counts as 100; otherwise truncating division,
        // e.g. total 500, usable 125 gives 375*100/500 = 75.
        _usedPercent = (int)(_totalSpace == 0L || _usableSpace <= 0L ? 100L : ((_totalSpace - _usableSpace) * 100L / _totalSpace));
        _lastRefreshTime = GLUtil.currentTimeYYYYMMDDHHMMSSmmm();

    }

    @Override
    public String toString() {
        // Characters 8 to 16 of the stamp become hh:mm:ss.mmm, dropping the leading date part.
        String lastRefreshTime = _lastRefreshTime.substring(8, 10) + ":" + _lastRefreshTime.substring(10, 12) + ":" + _lastRefreshTime.substring(12, 14) +
                              "." + _lastRefreshTime.substring(14, 17);
        long oneGigabyte = (long)(Math.pow(1024d, 3d));
        // Whole gibibytes, truncated, so 1.5 GiB prints as 1.
        long totalSpace = _totalSpace / oneGigabyte;
        long usableSpace = _usableSpace / oneGigabyte;
        return _fileSystemName + " (Last refresh:" + lastRefreshTime + " Total space:" + totalSpace + "gb Usable space:" + usableSpace + "gb " +
               "Used percent:" + _usedPercent + ")";
    }

}

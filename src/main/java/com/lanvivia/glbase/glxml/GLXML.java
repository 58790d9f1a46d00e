/*
 * Loads XML either from a literal string, recognised by a leading '<', or from a file path, and
 * passes a reader over it to GLXMLParser, whose top element becomes this document's root. Relative
 * file names that cannot be opened directly are retried against the directory of the first file
 * this object loaded. A case-insensitive tag index, maintained through addElement and
 * removeElement, serves tag lookups, which fall back to a search under the top element for some
 * tags. Rendering delegates to the top element.
 */
package com.lanvivia.glbase.glxml;

import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.lanvivia.glbase.gllib.GLFileUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.SortedSet;

import org.apache.commons.lang3.StringUtils;

public class GLXML {
    private String                                _description;
    /**
     * Keys compare case-insensitively, so "Item" and "item" share one sorted set, and elements
     * within a set follow GLXMLElement's natural ordering, so equal elements are kept once.
     */
    private final TreeMultimap<String, GLXMLElement> _elementMap = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, Ordering.natural());

    private String                                _filename;
    private GLXMLElement                          _topElement;

    /**
     * Returns a GLXML object, or null if the XML could not be loaded.
     */
    public static GLXML create(CharSequence xmlStringOrFilename) {
        // Any exception thrown during construction, including GLXMLException, leaves result null.
        GLXML result = null;
        try {
            result = new GLXML(xmlStringOrFilename);
        } catch (Exception ex) {
        }
        return result;
    }

    public GLXML(CharSequence xmlStringOrFilename) throws GLXMLException {
        this(xmlStringOrFilename, true);
    }

    public GLXML(CharSequence xmlStringOrFilename, boolean expandSpecialCharacters) throws GLXMLException {
        // Inputs longer than 50 characters are cut to their first 50 plus " ...", so a
        // 120-character string yields a 54-character description, while exactly 50 characters are
        // kept whole.
        if (xmlStringOrFilename.length() > 50) {
            _description = xmlStringOrFilename.subSequence(0, 50) + " ...";
        } else {
            _description = xmlStringOrFilename.toString();
        }
        // A top-level load has no parent element and no source position, hence null parents and -1
        // for line and column.
        loadXML(xmlStringOrFilename, null, null, -1, -1, expandSpecialCharacters);
    }

    public void addElement(GLXMLElement element) {
        _elementMap.put(element.getTag(), element);
    }

    public String getDescription() {
        return _description;
    }

    public TreeMultimap<String, GLXMLElement> getElementMap() {
        return _elementMap;
    }

    public String getFilename() {
        return _filename;
    }

    public GLXMLElement getFirstElementUsingTag(IGLXMLElementEnum elementEnum) {
        return getFirstElementUsingTag(elementEnum.getTag());
    }

    public GLXMLElement getFirstElementUsingTag(String tag) {
        GLXMLElement result = null;
        SortedSet<GLXMLElement> elementSet = _elementMap.get(tag);
        if ((elementSet != null) && !elementSet.isEmpty()) {
            // first() is the smallest match by natural ordering, not the first one added.
            result = elementSet.first();
        } else if (tag.indexOf('_') > 0) {
            // Not found directly; search the child elements of the top element.
            result = _topElement.getFirstChildElementUsingTag(tag);
        }
        // Callers never get null, since a miss returns the shared NullElement.
        return result == null ? GLXMLElement.NullElement : result;
    }

    public GLXMLElement getTopElement() {
        return _topElement;
    }

    /**
     * An empty builder is returned when no top element has been set.
     */
    public StringBuilder getXMLAsStringBuilder() {
        final StringBuilder result;
        if (_topElement == null) {
            result = new StringBuilder();
        } else {
            result = _topElement.getXMLAsStringBuilder();
        }
        return result;
    }

    void loadXML(CharSequence xmlStringOrFilename, GLXMLElement parentElement, GLXMLElement attributeParsElement, int lineIndex, int columnIndex,
            boolean expandSpecialCharacters) throws GLXMLException {
        Reader reader = null;
        try {
            // An empty input fails the '<' test and is treated as a file name.
            if ((xmlStringOrFilename.length() > 0) && (xmlStringOrFilename.charAt(0) == '<')) {
                reader = new StringReader(xmlStringOrFilename.toString());
            } else {
                String filename = xmlStringOrFilename.toString();
                try {
                    reader = new FileReader(filename);
                } catch (FileNotFoundException fnfe) {
                    try { // Try the file after prepending the base directory of this XML's file-name.
                        // Names that start with a non-alphanumeric character such as '/' or '.',
                        // or that look like a drive prefix such as "C:", are not retried and are
                        // reported as FileNotFound; single-character names always get the retry.
                        if ((filename.length() > 1)
                                && (!Character.isLetterOrDigit(filename.charAt(0)) || (filename.charAt(1) == ':'))) {
                            throw new FileNotFoundException();
                        }
                        String parentBaseDir = getParentBaseDir(parentElement);
                        // A blank base directory leaves the name unchanged; otherwise the base
                        // directory and a '/' are prefixed.
                        filename = (StringUtils.isBlank(parentBaseDir) ? "" : parentBaseDir + "/") + filename;
                        reader = new FileReader(filename);
                    } catch (FileNotFoundException fnfe2) {
                        throw new GLXMLException(IGLXMLEnums.EGLXMLException.FileNotFound, filename, lineIndex, columnIndex);
                    }
                }
                // Only the first file name is recorded, so later loadXML calls keep resolving
                // relative names against that first file's directory.
                if (_filename == null) {
                    _filename = filename;
                }
            }
            GLXMLParser parser = new GLXMLParser(this, reader, parentElement, attributeParsElement, expandSpecialCharacters);
            _topElement = parser.getTopElement();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    throw new GLXMLException(IGLXMLEnums.EGLXMLException.FileCloseFailed);
                }
            }
        }
    }

    private String getParentBaseDir(GLXMLElement parentElement) {
        String result = null;
        if (result == null) {
            result = GLFileUtil.getBaseDir(_filename);
        }
        return result;
    }

    /**
     * Only this exact tag and element pair is removed, with the tag matched case-insensitively, so
     * other elements sharing the tag stay indexed.
     */
    public void removeElement(GLXMLElement element) {
        _elementMap.remove(element.getTag(), element);
    }

    @Override
    public String toString() {
        return getXMLAsStringBuilder().toString();
    }
}

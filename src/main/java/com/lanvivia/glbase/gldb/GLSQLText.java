package com.lanvivia.glbase.gldb;

import com.google.common.collect.Lists;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the text of a piece of SQL, along with any variable substitutions
 */
public class GLSQLText {
    /** the name of the SQL we're working with */
    private final String _name;
    /** the SQL text */
    private final String _text;
    /** the top-level XML element holding all the SQL text */
    private final GLXMLElement _textDefElement;
    /** a list of the pieces of SQL text between the variables */
    private List<String> _textPieceList;
    /** the variables found in the SQL text and their types */
    private Map<String, IGLDBEnums.EGLSQLTextVarType> _varMap;

    /**
     * Constructs a GLSQLText object from the XML that describes the text
     * 
     * @param textDefElement
     *            the XML that describes the SQL text
     */
    public GLSQLText(final GLXMLElement textDefElement) {
        _textDefElement = textDefElement;
        _name = _textDefElement.getTag();
        _text = _textDefElement.attributeAsString(IGLDBEnums.EGLSQLTextAttribute.Text);
        parseText();
    }

    /**
     * Parse the SQL text for variables (identified by a beginning and ending %%)
     */
    private void parseText() {
        _textPieceList = Lists.newArrayList();
        _varMap = new LinkedHashMap<String, IGLDBEnums.EGLSQLTextVarType>();
        int textPieceBeginIndex = 0;
        int varBeginIndex = 0;
        int varEndIndex = 0;
        // Text is split at each pair of "%%" markers. For "a%%X%%b" the pieces are "a" and "b",
        // and the variable is X.
        do {
            varBeginIndex = _text.indexOf("%%", textPieceBeginIndex);
            if (varBeginIndex >= 0) {
                varEndIndex = _text.indexOf("%%", varBeginIndex + 2);
                // If an opening "%%" has no closing one, the loop ends. The text from the last
                // piece start onward, unmatched "%%" included, then becomes the final piece.
                if (varEndIndex > 0) {
                    _textPieceList.add(_text.substring(textPieceBeginIndex, varBeginIndex));
                    final String varName = _text.substring(varBeginIndex + 2, varEndIndex);
                    final IGLDBEnums.EGLSQLTextVarType varType = IGLDBEnums.EGLSQLTextVarType.lookup(varName);
                    // A repeated variable name keeps its first map position but still adds a
                    // piece. The piece list can then have more entries than the map, and toString
                    // would skip pieces.
                    _varMap.put(varName, varType);
                    textPieceBeginIndex = varEndIndex + 2;
                }
            }
        } while ((varBeginIndex >= 0) && (varEndIndex > 0));
        // Trailing text after the last variable is kept only if it is non-empty. So a text ending
        // in a variable has one piece per variable and nothing after it.
        if (textPieceBeginIndex < _text.length()) {
            _textPieceList.add(_text.substring(textPieceBeginIndex));
        }
    }

    @Override
    public String toString() {
        String result = _name + " (" + _text + ") -> ";
        int textPieceIndex = 0;
        for (final Map.Entry<String, IGLDBEnums.EGLSQLTextVarType> entry : _varMap.entrySet()) {
            result += _textPieceList.get(textPieceIndex) + "%%" + entry.getKey() + "%%";
            textPieceIndex++;
        }
        if (textPieceIndex < _textPieceList.size()) {
            result += _textPieceList.get(textPieceIndex);
        }
        return result;
    }
}

package com.lanvivia.glbase.glxml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import com.lanvivia.glbase.gllib.GLUtil;
import com.lanvivia.glbase.gllib.GLValueMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * The GLXMLElement class represents an element in an XML document.
 * 
 */
public class GLXMLElement implements Comparable<GLXMLElement> {
  /**
   * Every constructor call takes the next value from this shared counter, so IDs follow creation
   * order across all threads. compareTo relies on this, and so does the per-tag ordering of child
   * elements.
   */
  private static AtomicInteger         _nextElementID  = new AtomicInteger(0);

  /**
   * This shared sentinel is returned in place of null by lookups such as getFirstChildElement.
   * Each mutator checks for it by identity and ignores the call, so its lists stay empty.
   */
  public final static GLXMLElement NullElement = new GLXMLElement("", (GLXML)null, (GLXMLElement)null);

  /**
   * Entry i holds 2*i spaces, so entry 3 holds six spaces and the last entry, 19, holds 38.
   */
  private static String[]              _stringOfSpaces = new String[20];
  static {
    String spaces = "";
    for (int i = 0; i < _stringOfSpaces.length; ++i) {
      _stringOfSpaces[i] = spaces;
      spaces += "  ";
    }
  }
  private final List<GLXMLAttribute>          _attributeList;
  private final Map<String, GLXMLAttribute>   _attributeMap;
  private List<String>                        _baseElementTagList;
  private final List<GLXMLElement>            _childElementList;
  private final TreeMultimap<String, GLXMLElement> _childElementMap;
  private final int                                _elementID;
  private IGLXMLEnums.EGLXMLElementType            _elementType;
  private String                                   _filename;
  private int                                      _levelInHierarchy;
  private GLXMLElement                             _parentElement;
  private String                                   _tag;
  private String                                   _value;
  private final GLXML _xml;

  public GLXMLElement(final IGLXMLElementEnum tag) {
    this(tag.getTag());
  }

  public GLXMLElement(final IGLXMLElementEnum tag, final GLXMLElement parentElement) {
    this(tag.getTag(), parentElement);
  }

  public GLXMLElement(final String tag) {
    this(tag, (GLXML)null, (GLXMLElement)null);
  }

  public GLXMLElement(final String tag, final GLXML xml) {
    this(tag, xml, (GLXMLElement)null);
  }

  public GLXMLElement(final String tag, final GLXMLElement parentElement) {
    this(tag, parentElement == null ? null : parentElement.getXML(), parentElement);
  }

  GLXMLElement(final String tag, final GLXML xml, final GLXMLElement parentElement) {
    _tag = tag;
    _xml = xml;
    _parentElement = parentElement;

    // The ID must be assigned before the parent registration below. getTag falls back to the ID
    // when the tag is blank, and the parent keys its child map by getTag.
    _elementID = _nextElementID.getAndIncrement();
    _elementType = IGLXMLEnums.EGLXMLElementType.Normal;
    _filename = null;

    // Registration happens before the attribute and child collections are created further down, so
    // anything reached from addElement or addChildElement sees this element half-built.
    if (_xml != null) {
      _xml.addElement(this);
    }

    if (_parentElement == null) {
      _levelInHierarchy = 0;
    } else {
      // The level is fixed here as the parent's level plus one. setParentElement recomputes it on a move.
      _levelInHierarchy = _parentElement.getLevelInHierarchy() + 1;
      _parentElement.addChildElement(this);
    }

    _attributeList = Lists.newArrayList();
    // Attribute names are looked up ignoring case, so "Name" and "NAME" share one map entry.
    _attributeMap = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    _baseElementTagList = null;
    _childElementList = Lists.newArrayList();
    // Children are grouped by tag ignoring case. Within one tag they are ordered by compareTo,
    // which means creation order, not the order in which they were added.
    _childElementMap = TreeMultimap.create(String.CASE_INSENSITIVE_ORDER, Ordering.natural());
    _value = "";
  }

  /**
   * This method will add an attribute name/value pair to this element
   * 
   * @param attributeName
   *          The attribute name.
   * @param attributeValue
   *          The attribute value.
   * 
   *          If the attributeValue is false or the attributeName is blank, this method has no effect
   */
  public void addAttribute(final String attributeName, final boolean attributeValue) {
    // A false value or a blank name is dropped, so a boolean attribute is only ever stored as
    // true.
    if (attributeValue && !StringUtils.isBlank(attributeName)) {
      addAttribute(new GLXMLAttribute(attributeName, attributeValue));
    }
  }

  public void addAttribute(final IGLXMLAttributeEnum attribute, final boolean attributeValue) {
    if (attributeValue && attribute != null) {
      addAttribute(new GLXMLAttribute(GLXMLUtil.getAdjustedAttributeName(attribute), attributeValue));
    }
  }

  public void addAttribute(final String attributeName, final BigDecimal attributeValue) {
    // A null or zero value is dropped. compareTo ignores scale, so both 0 and 0.00 count as zero.
    if (attributeValue != null && attributeValue.compareTo(BigDecimal.ZERO) != 0 && !StringUtils.isBlank(attributeName)) {
      addAttribute(new GLXMLAttribute(attributeName, attributeValue));
    }
  }

  public void addAttribute(final IGLXMLAttributeEnum attribute, final BigDecimal attributeValue) {
    if (attributeValue != null && attributeValue.compareTo(BigDecimal.ZERO) != 0) {
      addAttribute(new GLXMLAttribute(GLXMLUtil.getAdjustedAttributeName(attribute), attributeValue));
    }
  }

  public void addAttribute(final String attributeName, final long attributeValue) {
    // Zero is treated as absent and not stored.
    if (attributeValue != 0 && !StringUtils.isBlank(attributeName)) {
      addAttribute(new GLXMLAttribute(attributeName, attributeValue));
    }
  }

  public void addAttribute(final IGLXMLAttributeEnum attribute, final long attributeValue) {
    if (attributeValue != 0 && attribute != null) {
      addAttribute(new GLXMLAttribute(GLXMLUtil.getAdjustedAttributeName(attribute), attributeValue));
    }
  }

  public void addAttribute(final String attributeName, final String attributeValue) {
    // A blank value or name is dropped, so these overloads never store an empty attribute.
    if (!StringUtils.isBlank(attributeValue) && !StringUtils.isBlank(attributeName)) {
      addAttribute(new GLXMLAttribute(attributeName, attributeValue));
    }
  }

  public void addAttribute(final IGLXMLAttributeEnum attribute, final CharSequence attributeValue) {
    if (!StringUtils.isBlank(attributeValue) && attribute != null) {
      addAttribute(new GLXMLAttribute(GLXMLUtil.getAdjustedAttributeName(attribute), attributeValue));
    }
  }

  public void addAttribute(final GLXMLAttribute attribute) {
    // The list keeps every attribute added, in insertion order. The map keeps only the last one
    // for each name, ignoring case, so re-adding a name leaves two entries in the list and one in
    // the map.
    if (attribute != null && this != NullElement) {
      _attributeList.add(attribute);
      _attributeMap.put(attribute.getName(), attribute);
    }
  }

  public void addChildElement(final GLXMLElement element) {
    if (element != null && this != NullElement) {
      _childElementList.add(element);
      // The child is keyed by its tag at the moment it is added. A later tag change must remove it
      // under the old key first, as setTag does.
      _childElementMap.put(element.getTag(), element);
    }
  }

  /**
   * Extract the value of the named attribute as a boolean.
   * 
   * @param attributeEnum
   *          The attribute to extract.
   * @return The boolean equivalent of the value contained by this attribute.
   * 
   *         If the attribute enum provides a default value, that default is used when the attribute
   *         has no valid value; otherwise the default is false
   */
  public boolean attributeAsBoolean(final IGLXMLAttributeEnum attributeEnum) {
    // This default is false unless the enum supplies a default string, which is then converted by
    // GLUtil.stringToBoolean.
    boolean defaultValue = false;
    if (attributeEnum instanceof IGLXMLAttributeEnumWithDefaultAndUnderscores) {
      final IGLXMLAttributeEnumWithDefaultAndUnderscores attributeEnum2 = (IGLXMLAttributeEnumWithDefaultAndUnderscores)attributeEnum;
      defaultValue = GLUtil.stringToBoolean(attributeEnum2.getDefaultValueAsString());
    }
    return attributeAsBoolean(GLXMLUtil.getAdjustedAttributeName(attributeEnum), defaultValue);
  }

  public boolean attributeAsBoolean(final IGLXMLAttributeEnum attributeEnum, final boolean defaultValue) {
    return attributeAsBoolean(GLXMLUtil.getAdjustedAttributeName(attributeEnum), defaultValue);
  }

  /**
   * Extract the value of the named attribute as a boolean.
   * 
   * @param attributeName
   *          The name of the attribute to extract.
   * @return The boolean equivalent of the value contained by this attribute.
   */
  public boolean attributeAsBoolean(final String attributeName) {
    return getAttribute(attributeName).asBoolean();
  }

  public boolean attributeAsBoolean(final String attributeName, final boolean defaultValue) {
    return getAttribute(attributeName).asBoolean(defaultValue);
  }

  public BigDecimal attributeAsDec(final IGLXMLAttributeEnum attributeEnum) {
    // This overload looks the attribute up by the enum's toString, not by the adjusted name that
    // the overloads taking a default use.
    return attributeAsDec(attributeEnum.toString());
  }

  public BigDecimal attributeAsDec(final IGLXMLAttributeEnumWithDefaultAndUnderscores attribute) {
    return attributeAsDec(GLXMLUtil.getAdjustedAttributeName(attribute), GLUtil.stringToDec(attribute.getDefaultValueAsString()));
  }

  public BigDecimal attributeAsDec(final IGLXMLAttributeEnum attributeEnum, final BigDecimal defaultValue) {
    return attributeAsDec(GLXMLUtil.getAdjustedAttributeName(attributeEnum), defaultValue);
  }

  /**
   * Extract the value of the named attribute as a numeric value.
   * 
   * @param attributeName
   *          The name of the attribute to extract.
   * @return The numeric equivalent of the value contained by this attribute.
   */
  public BigDecimal attributeAsDec(final String attributeName) {
    return getAttribute(attributeName).asDec();
  }

  public BigDecimal attributeAsDec(final String attributeName, final BigDecimal defaultValue) {
    return getAttribute(attributeName).asDec(defaultValue);
  }

  public int attributeAsInt(final IGLXMLAttributeEnum attributeEnum) {
    return attributeAsInt(attributeEnum.toString());
  }

  public int attributeAsInt(final IGLXMLAttributeEnumWithDefaultAndUnderscores attribute) {
    return attributeAsInt(GLXMLUtil.getAdjustedAttributeName(attribute), GLUtil.stringToInt(attribute.getDefaultValueAsString()));
  }

  /**
   * Extract the value of the named attribute as an integer.
   * 
   * @param attributeEnum
   *          The attribute to extract.
   * @param defaultValue
   *          The value to use if the attribute has no valid value.
   * @return The integer equivalent of the value contained by this attribute.
   */
  public int attributeAsInt(final IGLXMLAttributeEnum attributeEnum, final int defaultValue) {
    return attributeAsInt(GLXMLUtil.getAdjustedAttributeName(attributeEnum), defaultValue);
  }

  public int attributeAsInt(final String attributeName) {
    return getAttribute(attributeName).asInt();
  }

  /**
   * Extract the value of the named attribute as an integer.
   * 
   * @param attributeName
   *          The name of the attribute to extract.
   * @param defaultValue
   *          The value to use if the attribute has no valid value.
   * @return The integer equivalent of the value contained by this attribute.
   */
  public int attributeAsInt(final String attributeName, final int defaultValue) {
    return getAttribute(attributeName).asInt(defaultValue);
  }

  public long attributeAsLong(final IGLXMLAttributeEnum attributeEnum) {
    return attributeAsLong(attributeEnum.toString());
  }

  public long attributeAsLong(final IGLXMLAttributeEnumWithDefaultAndUnderscores attribute) {
    return attributeAsLong(GLXMLUtil.getAdjustedAttributeName(attribute), GLUtil.stringToLong(attribute.getDefaultValueAsString()));
  }

  /**
   * Extract the value of the named attribute as a long.
   * 
   * @param attributeEnum
   *          The attribute to extract.
   * @param attributeDefaultValue
   *          The value to use if the attribute has no valid value.
   * @return The long equivalent of the value contained by this attribute.
   */
  public long attributeAsLong(final IGLXMLAttributeEnum attributeEnum, final long attributeDefaultValue) {
    return attributeAsLong(GLXMLUtil.getAdjustedAttributeName(attributeEnum), attributeDefaultValue);
  }

  public long attributeAsLong(final String attributeName) {
    return getAttribute(attributeName).asLong();
  }

  /**
   * Extract the value of the named attribute as a long.
   * 
   * @param attributeName
   *          The name of the attribute to extract.
   * @param attributeDefaultValue
   *          The value to use if the attribute has no valid value.
   * @return The long equivalent of the value contained by this attribute.
   */
  public long attributeAsLong(final String attributeName, final long attributeDefaultValue) {
    return getAttribute(attributeName).asLong(attributeDefaultValue);
  }

  public String attributeAsString(final IGLXMLAttributeEnum attributeEnum) {
    return attributeAsString(attributeEnum.toString());
  }

  public String attributeAsString(final IGLXMLAttributeEnumWithDefaultAndUnderscores attribute) {
    return attributeAsString(GLXMLUtil.getAdjustedAttributeName(attribute), attribute.getDefaultValueAsString());
  }

  public String attributeAsString(final IGLXMLAttributeEnum attribute, final String attributeDefaultValue) {
    return attributeAsString(GLXMLUtil.getAdjustedAttributeName(attribute), attributeDefaultValue);
  }

  public String attributeAsString(final String attributeName) {
    return getAttribute(attributeName).asString();
  }

  /**
   * Extract the value of the named attribute and return it as a string.
   * 
   * @param attributeName
   *          The name of the attribute to extract.
   * @return The string equivalent of the value contained by this attribute.
   * 
   *         If the named attribute cannot be found the attribute default value is returned.
   */
  public String attributeAsString(final String attributeName, final String attributeDefaultValue) {
    return getAttribute(attributeName).asString(attributeDefaultValue);
  }

  /*
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(final GLXMLElement element) {
    // Elements created earlier sort first. For example, IDs 4 and 9 give -5, so the element with
    // ID 4 comes first.
    return _elementID - element._elementID;
  }

  /**
   * This method can be passed a set of attribute names. It will return a semicolon delimited list of
   * the attributes in the attributeNameSet that are not attributes of this element.
   * 
   * @param attributeNameSet
   *          The attributes to check for.
   * @return A semicolon delimited list of the attributes that were not present.
   */
  public String findMissingAttributes(final Set<String> attributeNameSet) {
    StringBuilder result = null;
    if (attributeNameSet != null) {
      for (final String attributeName : attributeNameSet) {
        // The lookup ignores case. With the set {a, b, c} and only "B" present, the result is
        // "a;c". It is an empty string, never null, when nothing is missing or the set is null.
        if (_attributeMap.get(attributeName) == null) {
          if (result == null) {
            result = new StringBuilder(20);
          } else {
            result.append(";");
          }
          result.append(attributeName);
        }
      }
    }
    return result == null ? "" : result.toString();
  }

  public GLXMLAttribute getAttribute(final IGLXMLAttributeEnum attributeEnum) {
    return getAttribute(attributeEnum.toString());
  }

  public GLXMLAttribute getAttribute(final String attributeName) {
    final GLXMLAttribute result = _attributeMap.get(attributeName);
    // A missing name yields NullAttribute rather than null, so the as... conversions can be
    // chained without a null check.
    return result == null ? GLXMLAttribute.NullAttribute : result;
  }

  public List<GLXMLAttribute> getAttributeList() {
    // This returns the live list, not a copy. Callers that change it bypass the map and the two
    // fall out of step.
    return _attributeList;
  }

  public Map<String, GLXMLAttribute> getAttributeMap() {
    return _attributeMap;
  }

  public Map<String, GLXMLAttribute> getAttributeMap(final IGLXMLAttributeEnum searchAttributeEnum) {
    final Map<String, GLXMLAttribute> result = Maps.newTreeMap(String.CASE_INSENSITIVE_ORDER);
    final String adjustedAttributeName = GLXMLUtil.getAdjustedAttributeName(searchAttributeEnum);
    for (final GLXMLAttribute attribute : _attributeMap.values()) {
      // The map lookup ignores case, but this prefix test does not. An attribute named "id2" does
      // not match the prefix "ID".
      if (attribute.getName().startsWith(adjustedAttributeName)) {
        result.put(attribute.getName(), attribute);
      }
    }
    return result;
  }

  /**
   * Get the attributes contained by this XML element as a GLValueMap. Only the attributes are copied
   * into the map.
   * 
   * @return The map that resulted from the copy of the element's attribute.
   */
  public GLValueMap getAttributeValueMap() {
    final GLValueMap result = new GLValueMap(true);
    for (final GLXMLAttribute attribute : _attributeMap.values()) {
      // Each value is copied as a string in the map's case-insensitive name order.
      result.put(attribute.getName(), attribute.asString());
    }
    return result;
  }

  /**
   * Return the map containing child elements for the element contained by this GLXMLObject.
   * 
   * @return The map containing child elements of this GLXMLObject's element.
   */
  public TreeMultimap<String, GLXMLElement> getChildElementMap() {
    return _childElementMap;
  }

  /**
   * Return the list containing child elements for the element contained by this GLXMLObject.
   * 
   * @return The list containing child elements of this GLXMLObject's element.
   */
  public List<GLXMLElement> getChildElementList() {
    return _childElementList;
  }

  /**
   * Get the sorted set of child elements that have the specified tag.
   * 
   * @param tag
   *          The element tag to look for.
   * @return The SortedSet containing the elements that matched the tag. The set will be empty if no
   *         elements were found
   */
  public SortedSet<GLXMLElement> getChildElementSet(final IGLXMLElementEnum tag) {
    // This returns a live view of the multimap. An empty set, not null, comes back for an unknown
    // tag.
    return _childElementMap.get(tag.getTag());
  }

  /**
   * Get the sorted set of child elements that have the specified tag.
   * 
   * @param tag
   *          The element tag to look for.
   * @return The SortedSet containing the elements that matched the tag. The set will be empty if no
   *         elements were found
   */
  public SortedSet<GLXMLElement> getChildElementSet(final String tag) {
    return _childElementMap.get(tag);
  }

  public IGLXMLEnums.EGLXMLElementType getElementType() {
    return _elementType;
  }

  public String getFilename() {
    return _filename;
  }

  /**
   * Get the first child element contained by this GLXMLObject, or NullElement, if this GLXMLObject
   * contains no child elements.
   * 
   * @return The first GLXMLElement contained by this GLXMLObject, or NullElement if no child elements
   *         exist.
   * 
   *         The child elements are ordered by tag first, and then by the compareTo() method of the
   *         GLXMLElement, which follows the order in which the elements were created
   */
  public GLXMLElement getFirstChildElement() {
    GLXMLElement result = null;
    // The first entry has the alphabetically lowest tag, ignoring case, and among equal tags the
    // earliest created element. It is not necessarily the first child in the list.
    if (_childElementMap.size() != 0) {
      final Iterator<Map.Entry<String, GLXMLElement>> iterator = _childElementMap.entries().iterator();
      if (iterator.hasNext()) {
        final Map.Entry<String, GLXMLElement> elementEntry = iterator.next();
        result = elementEntry.getValue();
      }
    }
    return result == null ? NullElement : result;
  }

  /**
   * Get the first child element that matches the tag. The tag can contain multiple tags, separated by
   * underscores. This allows the search for the child element to recurse deeper into the GLXMLObject
   * hierarchy.
   * 
   * @param elementTag
   *          The hierarchical list of tags for the element being searched for.
   * @return The first GLXMLElement that matches the elementTag, or NullElement if no matching elements
   *         are contained by this GLXMLObject.
   */
  public GLXMLElement getFirstChildElementUsingTag(final IGLXMLElementEnum elementTag) {
    return getFirstChildElementUsingTag(elementTag.getTag());
  }

  /**
   * For "A_B_C", the method first looks for a direct child tagged "A_B_C". If none exists, it
   * drops the first segment once without descending, leaving "B_C". It then tries "B_C" directly,
   * and otherwise descends into the first child tagged "B" and searches it for "C". An underscore
   * at the first or last position ends the search.
   */
  public GLXMLElement getFirstChildElementUsingTag(final String elementTag) {
    GLXMLElement result = null;
    String fullTag = elementTag;
    GLXMLElement parentElement = this;
    boolean firstTime = true;
    do {
      boolean finished = false;
      SortedSet<GLXMLElement> elementSet = parentElement._childElementMap.get(fullTag);
      finished = (elementSet != null && !elementSet.isEmpty());
      if (finished && elementSet != null) {
        result = elementSet.first();
      } else {
        final int underscoreIndex = fullTag.indexOf('_');
        // An index of -1 (no underscore) or 0, or a trailing underscore, ends the search with no
        // match.
        finished = (underscoreIndex <= 0 || underscoreIndex >= fullTag.length() - 1);
        if (!finished) {
          if (firstTime) {
            fullTag = fullTag.substring(underscoreIndex + 1);
            firstTime = false;
          } else {
            final String partialTag = fullTag.substring(0, underscoreIndex);
            elementSet = parentElement._childElementMap.get(partialTag);
            if (elementSet != null && !elementSet.isEmpty()) {
              // Only the earliest created child with the partial tag is followed. Other children
              // with the same tag are never searched.
              parentElement = elementSet.first();
              fullTag = fullTag.substring(underscoreIndex + 1);
            } else {
              finished = true;
            }
          }
        }
      }
      if (finished) {
        break;
      }
    } while (true);
    return result == null ? NullElement : result;
  }

  /**
   * Get the level in hierarchy occupied by this element. 0 means that this element is the very top
   * element. 1 would be the element that is below that element, and so on.
   * 
   * @return The level of this element in the entire XML structure
   */
  public int getLevelInHierarchy() {
    return _levelInHierarchy;
  }

  public GLXMLElement getParentElement() {
    return _parentElement;
  }

  public String getTag() {
    if (StringUtils.isBlank(_tag)) {
      // A blank tag is permanently replaced by the element ID. For example, an element with ID 42
      // gets the tag "42" on first access.
      _tag = String.valueOf(_elementID);
    }
    return _tag;
  }

  public String getValue() {
    return _value;
  }

  public GLXML getXML() {
    return _xml;
  }

  public StringBuilder getXMLAsStringBuilder() {
    return getXMLAsStringBuilder(null);
  }

  public StringBuilder getXMLAsStringBuilder(final StringBuilder xmlSB) {
    return getXMLAsStringBuilder(xmlSB, false);
  }

  public StringBuilder getXMLAsStringBuilder(final StringBuilder xmlSB, final boolean explicitlyCloseTopElement) {
    // When the caller supplies a builder, output is appended to it and null is returned. Only a
    // builder created here is returned, so toString must pass null.
    final StringBuilder result = xmlSB == null ? new StringBuilder(100) : xmlSB;
    try {
      if (this != NullElement) {
        switch (_elementType) {
        case Comment:
          // Comment, CDATA and declaration content is written without escaping. Only a Normal
          // element's value goes through escapeElementValue.
          result.append("<!--").append(_value).append("-->");
          break;
        case Data:
          result.append("<![CDATA[").append(_value).append("]]>");
          break;
        case DeclarationExclamation:
          result.append("<!").append(_value).append(">");
          break;
        case Instructions:
          result.append(_elementType.getStartOfElement()).append(_value);
          result.append(_elementType.getEndOfElement());
          break;
        case Normal:
          result.append("<").append(_tag);
          // Attributes are written in case-insensitive name order from the map, not in the order
          // they were added.
          for (GLXMLAttribute attribute : _attributeMap.values()) {
            result.append(" ");
            attribute.appendToSB(result);
          }
          // With no children and a blank value, the element is written as self-closing unless the
          // caller asks otherwise. Nested children always pass false.
          if ((_childElementMap.size() != 0) || !StringUtils.isBlank(_value) || explicitlyCloseTopElement) {
            result.append(">");
            // Children are written in map order, which is by tag and then by creation, not in list
            // order.
            for (GLXMLElement element : _childElementMap.values()) {
              element.getXMLAsStringBuilder(result, false);
            }
            if (!StringUtils.isBlank(_value)) {
              // Text is written after all child elements, so mixed content does not keep its
              // original interleaving.
              result.append(GLXMLUtil.escapeElementValue(_value));
            }
            result.append("</").append(_tag).append(">");
          } else {
            result.append("/>");
          }
        default:
          break;
        }
      }
    } catch (Exception e) {
      // The exception message is inserted at the very start of the builder. With a caller-supplied
      // builder, that is before any text the caller had already put there.
      result.insert(0, " (").insert(0, e.getMessage()).append(")");
    }
    return xmlSB == null ? result : null;
  }

  /**
   * This method will read the comma separated 'BaseElements' attribute of this element and load the
   * tags it contains into the base element tag list
   */
  void loadBaseElementTagList() {
    // A missing attribute comes back as NullAttribute's string, and isEmpty on it decides whether
    // the list stays null.
    final String baseElements = attributeAsString("BaseElements");
    if (baseElements.isEmpty()) {
      return;
    }
    _baseElementTagList = Collections.synchronizedList(new ArrayList<String>(2));
    // Tokens are not trimmed, so "A, B" yields "A" and " B". StringTokenizer skips empty tokens,
    // so "A,,B" yields two entries.
    final StringTokenizer tokenizer = new StringTokenizer(baseElements, ",");
    while (tokenizer.hasMoreTokens()) {
      final String elementTag = tokenizer.nextToken();
      _baseElementTagList.add(elementTag);
    }
  }

  public void removeAttribute(final IGLXMLAttributeEnum attribute) {
    // The removal uses the enum's toString, not the adjusted name used by the add overloads. It
    // removes from the map first, then the same object from the list.
    final GLXMLAttribute removedAttribute = _attributeMap.remove(attribute.toString());
    if (removedAttribute != null) {
      _attributeList.remove(removedAttribute);
    }
  }

  /**
   * This method will remove a child element from this element
   * 
   * @param childElement
   *          The element that will be removed from this element's child elements
   */
  public void removeChildElement(final GLXMLElement childElement) {
    if (childElement != null) {
      _childElementList.remove(childElement);
      _childElementMap.remove(childElement.getTag(), childElement);
    }
  }

  /**
   * Set the value of the named attribute. If the named attribute does not exist, it will be created.
   * 
   * @param attribute
   *          The enum of the attribute to set the value for.
   * @param attributeValue
   *          The new value for the attribute.
   * @return The previous value for the attribute, converted to an integer
   */
  public int setAttribute(final IGLXMLAttributeEnum attribute, final int attributeValue) {
    return setAttribute(attribute.toString(), attributeValue);
  }

  /**
   * Set the value of the named attribute. If the named attribute does not exist, it will be created.
   * 
   * @param attributeName
   *          The name of the attribute to set the value for.
   * @param attributeValue
   *          The new value for the attribute.
   * @return The previous value for the attribute, converted to an integer
   */
  public int setAttribute(final String attributeName, final int attributeValue) {
    return GLUtil.stringToInt(setAttribute(attributeName, Integer.toString(attributeValue)));
  }

  /**
   * Set the value of the named attribute. If the named attribute does not exist, it will be created.
   * 
   * @param attribute
   *          The enum of the attribute to set the value for.
   * @param attributeValue
   *          The new value for the attribute.
   * @return The previous value for the attribute (null if the attribute did not previously exist)
   */
  public String setAttribute(final IGLXMLAttributeEnum attribute, final String attributeValue) {
    return setAttribute(attribute.toString(), attributeValue);
  }

  /**
   * Set the value of the named attribute. If the named attribute does not exist, it will be created.
   * 
   * @param attributeName
   *          The name of the attribute to set the value for.
   * @param attributeValue
   *          The new value for the attribute.
   * @return The previous value for the attribute (null if the attribute did not previously exist)
   */
  public String setAttribute(final String attributeName, final String attributeValue) {
    // The name is used as given, ignoring case for the lookup. Unlike the typed addAttribute
    // overloads, a blank value is still stored here.
    final String adjustedAttributeName = attributeName;
    final GLXMLAttribute attribute = _attributeMap.get(adjustedAttributeName);
    String result;
    if (attribute == null) {
      result = null;
      addAttribute(new GLXMLAttribute(attributeName, attributeValue));
    } else {
      // The previous value is read before it is overwritten so that it can be returned.
      result = attribute.asString();
      attribute.setValue(attributeValue);
    }
    return result;
  }

  /**
   * This method is used to override the element type, which is initially set by the parser's element
   * type
   * 
   * @param elementType
   *          The new element type
   */
  void setElementType(final IGLXMLEnums.EGLXMLElementType elementType) {
    _elementType = elementType;
  }

  void setFilename(final String filename) {
    _filename = filename;
  }

  /**
   * This method will set the parent of this element (removing it from the existing parent, if any).
   * Attempting to reparent the NullElement will be ignored
   * 
   * @param parentElement
   *          The new parent for this element (null to detach the element from its parent)
   */
  public void setParentElement(final GLXMLElement parentElement) {
    // The check compares references. Passing the current parent again does nothing, and
    // NullElement is never moved.
    if (_parentElement != parentElement && this != NullElement) {
      if (_xml != null) {
        // Detaching with a null parent removes the element from the document as well, and it is
        // re-added only when a new parent is given.
        _xml.removeElement(this);
      }
      if (_parentElement != null) {
        _parentElement.removeChildElement(this);
      }
      _parentElement = parentElement;
      updateLevelInHierarchy(_parentElement == null ? 0 : _parentElement.getLevelInHierarchy() + 1);
      if (_parentElement != null) {
        if (_xml != null) {
          _xml.addElement(this);
        }
        _parentElement.addChildElement(this);
      }
    }
  }

  private void updateLevelInHierarchy(final int levelInHierarchy) {
    _levelInHierarchy = levelInHierarchy;
    for (final GLXMLElement childElement : _childElementList) {
      childElement.updateLevelInHierarchy(levelInHierarchy + 1);
    }
  }

  /**
   * Change the tag for an element. Changing the tag for the NullElement will be ignored. If the tag is
   * changed to "Include" the element is removed from the XML and from its parent element
   * 
   * @param tag
   *          The new tag for the element
   */
  public void setTag(final CharSequence tag) {
    if (this != NullElement) {
      if (_xml != null) {
        _xml.removeElement(this);
      }
      if (_parentElement != null) {
        // The removal must happen before _tag changes, because the child map is keyed by the old
        // tag.
        _parentElement.getChildElementList().remove(this);
        _parentElement.getChildElementMap().remove(getTag(), this);
      }
      _tag = tag.toString();
      // An element renamed to "Include", ignoring case, is left out of both the document and its
      // parent. Its own _parentElement field still points at the old parent.
      if (!_tag.equalsIgnoreCase("Include")) {
        if (_xml != null) {
          _xml.addElement(this);
        }
        if (_parentElement != null) {
          _parentElement.addChildElement(this);
        }
      }
    }
  }

  public void setValue(final CharSequence value) {
    if (this != NullElement) {
      // A null value throws here rather than being ignored.
      _value = value.toString();
    }
  }

  @Override
  public String toString() {
    return toString(false);
  }

  public String toString(final boolean explicitlyCloseTopElement) {
    // The explicit flag affects only this element. Its descendants still self-close when empty.
    return getXMLAsStringBuilder(null, explicitlyCloseTopElement).toString();
  }

  /**
   * Validate this elements attributes (from the attribute MAP) against a required and an optional list
   * of attribute enumerators. If there are any attributes in the map that are not in either of the
   * lists (when an optional list is supplied), or if there are any attributes in the required list that
   * have a blank value, the method will return a non-null list of errors. The method was created to
   * validate an incoming GLXML data file against the attribute enums that define valid attributes for
   * that element.
   * 
   * 
   * @param requiredAttributeList
   *          The full list of required attributes. This can be null if there are no required attributes
   *          to check for
   * @param optionalAttributeList
   *          The full list of optional attributes. This can be null, in which case attributes that are
   *          not in the required list are not reported as invalid
   * @return The list of attribute errors, or null if there were no errors
   */
  public List<String> validateAttributes(final List<IGLXMLAttributeEnum> requiredAttributeList) {
    return validateAttributes(requiredAttributeList, null);
  }

  public List<String> validateAttributes(final List<IGLXMLAttributeEnum> requiredAttributeList,
                                         final List<IGLXMLAttributeEnum> optionalAttributeList) {
    List<String> result = null;
    for (final GLXMLAttribute attribute : _attributeMap.values()) {
      boolean attributeFound = false;
      // A missing value comes back as null, which isBlank treats as blank.
      final String attributeValue = attribute.asString(null);
      if (requiredAttributeList != null) {
        for (final IGLXMLAttributeEnum requiredAttribute : requiredAttributeList) {
          // A required attribute with a blank value is reported. A required attribute that is
          // absent from the map is not reported, because only the element's own attributes are
          // checked.
          if (requiredAttribute.toString().equalsIgnoreCase(attribute.getName())) {
            attributeFound = true;
            if (StringUtils.isBlank(attributeValue)) {
              result = result == null ? new ArrayList<String>(3) : result;
              result.add(new StringBuilder("Required Attribute:").append(attribute.getName()).toString());
            }
            break;
          }
        }
      }
      // Without an optional list, attributes that are not required are accepted silently. With an
      // empty optional list, every attribute that is not required is reported as invalid.
      if (!attributeFound && optionalAttributeList != null) {
        for (final IGLXMLAttributeEnum optionalAttribute : optionalAttributeList) {
          if (optionalAttribute.toString().equalsIgnoreCase(attribute.getName())) {
            attributeFound = true;
            break;
          }
        }
        if (!attributeFound) {
          result = result == null ? new ArrayList<String>(3) : result;
          result.add(new StringBuilder("Invalid Attribute:").append(attribute.getName()).toString());
        }
      }
    }
    // This is null, not an empty list, when there are no errors.
    return result;
  }
}

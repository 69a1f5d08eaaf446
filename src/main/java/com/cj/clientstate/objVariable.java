/*
 * Declares to the JSP translator a new page variable named by the tag's id attribute, typed by its
 * type attribute or Object, visible after the tag ends.
 */
package com.cj.clientstate;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class objVariable extends TagExtraInfo {

  public VariableInfo[] getVariableInfo(TagData data) {
      String id =  (String) data.getAttribute("id");
      // With no id attribute, no variable is declared.
      if(id == null) return null;
      String type = (String) data.getAttribute("type");
      if(type == null) type = "java.lang.Object";
      return new VariableInfo[] {
             new VariableInfo(id, type, true, VariableInfo.AT_END) };
  }
}

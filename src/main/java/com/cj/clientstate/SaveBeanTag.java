package com.cj.clientstate;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.iharder.Base64;

/**
 * A JSP tag which exports a <i>Serializable</i> JavaBean component as a hidden
 * HTML form element.<br>
 * Syntax:<br>
 * <code>
 * &lt;anfs:SaveBeanTag field="fieldname" name="objectname" /&gt;<br>
 * &lt;anfs:SaveBeanTag field="fieldname" value="object" /&gt;
 * </code>
 * The "field" field marks the name of the hidden field which will be placed in
 * the HTML stream and contain serialized JavaBean object.
 * The "name" field marks attribute which containes an object to be converted.
 * If it is not present, the "value" parameter has to be present (it is 
 * resolved as an Object).
 * @see RestoreBeanTag
 */
public class SaveBeanTag extends BodyTagSupport {
  private String field = null;
  private String name = null;
  private Object value = null;
  
  /* Trimmed body content of the tag. */
  private String sBody = null; 

  /**
   * Sets the <i>field</i> parameter. This is the name of the input field which
   * will be be placed in the HTML file and contain serialized component.
   */
  public void setField(String s) {
    field = s;
  }

  /**
   * Returns the <i>field</i> parameter.
   */
  public String getFiled() {
    return field;
  }
  
  /**
   * Sets the <i>name</i> parameter. This is the name of the bean component. This
   * component will be searched for in all the <i>JSP</i> component scopes.
   */
  public void setName(String s) {
    name = s;
  }
  
  /**
   * Returns the <i>name</i> parameter.
   */
  public String getName() {
    return name;
  }  

  /**
   * Sets the <i>value</i> parameter. This is an object to be serialized.
   */
  public void setValue(Object s) {
    value = s;
  }
  
  /**
   * Returns the <i>value</i> parameter.
   */
  public Object getValue() {
    return value;
  }
  
  /**
   * This method is invoked after the BodyContent of the tag has been filled in.
   * It stores the trimmed body of the tag. The method always returns SKIP_BODY
   * to instruct <i>JSP</i> to ignore the tag.
   * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
   */
  public int doAfterBody() throws JspException {
    BodyContent bc = getBodyContent();
    if (bc == null)
      sBody = "";
    else 
      sBody = bc.getString();
    sBody = sBody.trim();
    return SKIP_BODY;
  }
  
  /**
   * Called when the TagLib parser reaches the end of the tag.
   * The method writes a hidden HTML field named "fieldName" which contains
   * the serialized and base64 encoded data of the given value or of the
   * component "name", searched for in page, request, session and application scope.
   * @exception JspException thrown if name or value attribute are not set
   * or serialisation fails
   * @see javax.servlet.jsp.tagext.Tag#doEndTag()
   */
  public int doEndTag() throws JspException {
  StringBuffer sb;
  ByteArrayOutputStream baos;
  ObjectOutput oos;

    // Exactly one of name and value must be set.
    if (name == null && value == null)
      throw new JspException("SaveBeanTag: you must set either value or name attribute");
    if (name != null && value != null)
      throw new JspException("SaveBeanTag: you must set either value or name attribute");
    // Scopes are searched narrowest first and the first non-null attribute wins, so a page
    // attribute hides a session attribute of the same name.
    if (name != null) {
      value = pageContext.getAttribute(name, PageContext.PAGE_SCOPE);
      if (value == null)
	      value = pageContext.getAttribute(name, PageContext.REQUEST_SCOPE);
      if (value == null)
	      value = pageContext.getAttribute(name, PageContext.SESSION_SCOPE);
      if (value == null)
	      value = pageContext.getAttribute(name, PageContext.APPLICATION_SCOPE);
    }
    // This is also reached when name is found in no scope.
    if(value == null)
       throw new JspException("SaveBeanTag: could not get object");

    sb = new StringBuffer("<input type=\"hidden\" name=\"");
    sb.append(field);
    sb.append("\"");
    sb.append(" value=\"");
    
    try {
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(value);
      // close() flushes the stream's internal buffer; without it toByteArray() could miss the last
      // bytes.
      oos.close();
      // Standard base64 output holds no quote or angle bracket, so it can sit inside the quoted
      // value without escaping.
      sb.append(Base64.encodeBytes(baos.toByteArray()));
    }
    catch (Exception e) {
      // Any object in the graph that is not Serializable ends here, and the cause is not kept.
      throw new JspException("SaveBeanTag: could not serialize object");
    }
    
    sb.append("\"");
    sb.append(">\n");
    
    try {
      pageContext.getOut().write(sb.toString());
    }
    catch (Exception e) {
      throw new JspException("SaveBeanTag: could not write data");
    }

    // A value looked up by name is cleared so the next use of this handler does not see both name
    // and value and fail the check above. A value set as an attribute is kept.
    if (name != null) value = null;
    sBody = null;
    return EVAL_PAGE;
  }  
  
  /**
   * Called on a Tag handler to release state.  The page compiler guarantees
   * that JSP page implementation objects will invoke this method on all
   * tag handlers, but there may be multiple invocations between doStartTag()
   * and doEndTag().
   * @see javax.servlet.jsp.tagext.Tag#release()
   */
  public void release() {
    // This clears everything, including a value set as an attribute.
    dropData();
  }
  
  /**
   * Method used to free all the variables used by object.
   */
  private void dropData() {
    name = null;
    field = null;
    value = null;
    sBody = null;
  }
  
}

package com.cj.clientstate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import net.iharder.Base64;

/**
 * JSP tag that restores a {@link java.io.Serializable} object from a hidden 
 * HTML form field and prepares it for use within the HTML form.
 * Syntax:<br>
 * <code>
 * &lt;anfs:RestoreBeanTag id="beanName" type="beanType" parameter="parName" /&gt;<br>
 * </code>
 * The "id" field marks the name of the JavaBean component to be restored.
 * The "type" field marks the type of the JavaBean (defaults to Object).
 * The "parameter" field represents the name of a request parameter that
 * will be base64 decoded and deserialized to fill "id" field.
 * @see SaveBeanTag
 */
public class RestoreBeanTag extends BodyTagSupport {
  /* JDK packages whose classes may always be restored. */
  private static final List<String> JDK_PACKAGES =
      Arrays.asList("java.lang", "java.util", "java.math", "java.time");

  private String parameter = null;
  private String id = null;
  private String type = null;

  /* Trimmed body content of the tag. */
  private String sBody = null;
    
  /**
   * Sets the <i>id</i> parameter. This is the name under which the restored
   * JavaBean component is stored in page scope.
   */
  public void setId(String s) {
    id = s;
  }
  
  /**
   * Returns the <i>id</i> parameter.
   */
  public String getId() {
    return id;
  }
  
  /**
   * Sets the <i>type</i> parameter. This is the type of the JavaBean component
   * field which will be restored (Object if omitted).
   */
  public void setType(String s) {
    type = s;
  }
  
  /**
   * Returns the <i>type</i> parameter.
   */
  public String getType() {
    return type;
  }  

  /**
   * Sets the <i>parameter</i> parameter. This is the name of request parameter
   * that containes JavaBean component to be restored.
   */
  public void setParameter(String s) {
    parameter = s;
  }
  
  /**
   * Returns the <i>parameter</i> parameter.
   */
  public String getParameter() {
    return parameter;
  }

  /**
   * This method is invoked after the BodyContent of the tag has been filled in.
   * It stores the trimmed body of the tag. The method always returns SKIP_BODY
   * to instruct <i>JSP</i> to ignore the tag.
   * 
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
   * The method gets the JavaBean component from the parameter and stores
   * the deserialized component in page scope under id, if it is successfull.
   * Otherwise, it throws a JspException.
   * @see javax.servlet.jsp.tagext.Tag#doEndTag()
   */
  public int doEndTag() throws JspException {
  String s;
  Object ob = null;

    s = pageContext.getRequest().getParameter(parameter);
    if(s == null)
       throw new JspException("RestoreBean: could not get parameter " + parameter);
    try {
      // Each class named in the stream is checked before it is loaded. A rejected name throws
      // InvalidClassException, which the catch below turns into a null result.
      ob = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s))) {
        protected Class<?> resolveClass(ObjectStreamClass c)
            throws IOException, ClassNotFoundException {
          if (!allowed(c.getName())) throw new InvalidClassException(c.getName(), "not allowed");
          return super.resolveClass(c);
        }
      }.readObject();
    }
    catch (Exception e) {
      // ob stays null: reported below
    }
    // This covers a bad base64 value, a rejected or unknown class, a broken stream, and a stream
    // whose object is itself null.
    if(ob == null) throw new JspException("RestoreBean: could not restore object");
    // The bean is stored in page scope only, so it does not outlive this page.
    pageContext.setAttribute(id, ob, PageContext.PAGE_SCOPE);

    // Only the body is reset here; id, type and parameter are cleared in release().
    sBody = null;
    return EVAL_PAGE;
  }
 
  /**
   * Called on a Tag handler to release state.  The page compiler guarantees
   * that JSP page implementation objects will invoke this method on all
   * tag handlers, but there may be multiple invocations on doStartTag and 
   * doEndTag in between.
   * @see javax.servlet.jsp.tagext.Tag#release()
   */
  public void release() {
    dropData();
  }  
  
  /**
   * Tells whether a class may be restored from the request: a class of the
   * package that <i>type</i> is named in or of java.lang, java.util, java.math
   * or java.time, or an array of these or of primitives.
   */
  private boolean allowed(String cn) {
    // Array names look like "[[Ljava.lang.String;", where a is 1 and the element name sits between
    // 'L' and the final ';'. Any other letter after the last '[' is a primitive element type.
    int a = cn.lastIndexOf('[');
    if (a >= 0) {
      if (cn.charAt(a + 1) != 'L') return true;
      cn = cn.substring(a + 2, cn.length() - 1);
    }
    // The package is everything before the last dot, so "java.util.HashMap" gives "java.util".
    String pkg = cn.substring(0, Math.max(cn.lastIndexOf('.'), 0));
    // The package must be a dot-bounded prefix of type, so type "com.cj.Foo" admits classes of
    // "com.cj" and also of "com". JDK packages must match exactly, so subpackages such as
    // java.util.concurrent are not admitted.
    return type != null && (type + ".").startsWith(pkg + ".")
        || JDK_PACKAGES.contains(pkg);
  }

  /**
   * Method used to free all the variables used by object.
   */
  private void dropData() {
    id = null;
    sBody = null;
    type = null;
    parameter = null;
  }
  
}

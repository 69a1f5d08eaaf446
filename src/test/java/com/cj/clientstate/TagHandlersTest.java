/*
 * Tests call SaveBeanTag directly on Spring mock page contexts, checking the exact JspException
 * message for rejected attribute combinations, the application-scope lookup of a named bean, and
 * the variable type reported when no type is given.
 */
package com.cj.clientstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagData;

import net.iharder.Base64;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;

/**
 * Branches of the tag handlers that the example page does not reach.
 */
public class TagHandlersTest {

  /** Runs SaveBeanTag for field "cart" and returns what it wrote. */
  private static String save(MockPageContext pc, String name, Object value) throws Exception {
    SaveBeanTag tag = new SaveBeanTag();
    tag.setPageContext(pc);
    tag.setField("cart");
    tag.setName(name);
    tag.setValue(value);
    // Only doEndTag is called, so the field is written there and read back from the mock response
    // body.
    tag.doEndTag();
    return ((MockHttpServletResponse) pc.getResponse()).getContentAsString();
  }

  private static void assertSaveFails(String message, String name, Object value) throws Exception {
    try {
      save(new MockPageContext(), name, value);
      // Reached only if save returns normally, so an unexpected success fails the test.
      fail("no JspException");
    }
    catch (JspException e) {
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void saveRejectsBadAttributesAndBeans() throws Exception {
    String either = "SaveBeanTag: you must set either value or name attribute";
    assertSaveFails(either, null, null);
    // Setting both name and value gets the same message as setting neither.
    assertSaveFails(either, "cart", "apple");
    assertSaveFails("SaveBeanTag: could not get object", "cart", null);
    // A plain Object is not Serializable, so encoding it fails.
    assertSaveFails("SaveBeanTag: could not serialize object", null, new Object());
  }

  @Test
  public void saveFindsNameInApplicationScope() throws Exception {
    MockPageContext pc = new MockPageContext();
    // Only the servlet context holds the attribute, so the lookup must reach application scope.
    pc.getServletContext().setAttribute("cart", "apple");
    String html = save(pc, "cart", null);
    // If the output differs from this exact markup and trailing newline, replaceFirst leaves it
    // unchanged and the assertion fails.
    String value = html.replaceFirst("(?s)^<input type=\"hidden\" name=\"cart\" value=\"([^\"]*)\">\n$", "$1");
    assertEquals("apple", Base64.decodeToObject(value));
  }

  @Test
  public void variableTypeDefaultsToObject() {
    TagData data = new TagData(new Object[][] {{"id", "cart"}});
    assertEquals("java.lang.Object", new objVariable().getVariableInfo(data)[0].getClassName());
  }
}

package com.cj.clientstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iharder.Base64;

import org.junit.Test;

/**
 * Drives the example page in the Jetty that the build starts on port 8080.
 */
public class ExampleIT {
  private static final Pattern FIELD =
      Pattern.compile("<input type=\"hidden\" name=\"cart\" value=\"([^\"]*)\">");

  /** Sends a GET (form null) or a POST of the form; returns status and body. */
  private static String send(String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/").openConnection();
    if (form != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(form.getBytes("UTF-8"));
    }
    // getInputStream throws for a status of 400 or more, so an error page is read from the error
    // stream instead.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    // "\A" matches only at the start of input, so the one token is the whole body. An empty body
    // would make next() throw.
    return c.getResponseCode() + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
  }

  /** Returns the value of the hidden cart field of a page. */
  private static String field(String page) {
    Matcher m = FIELD.matcher(page);
    assertTrue(page, m.find());
    return m.group(1);
  }

  /** Posts the cart field of a page with one more item. */
  private static String post(String page, String item) throws Exception {
    // The Base64 value can hold '+', '/' and '=', which form decoding would alter unless they are
    // URL-encoded.
    return send("cart=" + URLEncoder.encode(field(page), "UTF-8") + "&item=" + item);
  }

  @Test
  public void getSavesTheSessionListInAHiddenField() throws Exception {
    assertEquals(Arrays.asList("apple"), Base64.decodeToObject(field(send(null))));
  }

  @Test
  public void postRestoresTheTypedListAndSavesItAgain() throws Exception {
    // Each post carries the previous page's field, so the list grows from [apple] to [apple, pear]
    // to [apple, pear, plum].
    String page = post(send(null), "pear");
    assertTrue(page, page.contains("Cart: [apple, pear]"));
    page = post(page, "plum");
    assertTrue(page, page.contains("Cart: [apple, pear, plum]"));
  }

  @Test
  public void postWithoutOrWithABadFieldFails() throws Exception {
    String page = send("item=pear");
    assertTrue(page, page.startsWith("500 ") && page.contains("RestoreBean: could not get parameter cart"));
    page = send("cart=abc&item=pear");
    assertTrue(page, page.startsWith("500 ") && page.contains("RestoreBean: could not restore object"));
    // This is a well-formed serialized list, but it holds a File, and it must still be refused.
    String other = Base64.encodeObject(new ArrayList<Object>(Arrays.asList("apple", new File("notes.txt"))));
    page = send("cart=" + URLEncoder.encode(other, "UTF-8") + "&item=pear");
    assertTrue(page, page.startsWith("500 ") && page.contains("RestoreBean: could not restore object"));
  }
}

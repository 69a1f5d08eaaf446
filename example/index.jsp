<%@ page import="java.util.ArrayList" %>
<%@ taglib prefix="anfs" uri="http://cj.com/clientstate" %>
<html><body>
<form method="post">
<% if ("POST".equals(request.getMethod())) { %>
<anfs:RestoreBeanTag id="cart" type="java.util.ArrayList" parameter="cart" />
<% cart.add(request.getParameter("item")); %>
<p>Cart: <%= cart %></p>
<anfs:SaveBeanTag field="cart" value="<%= cart %>" />
<% } else {
  ArrayList list = new ArrayList();
  list.add("apple");
  session.setAttribute("cart", list); %>
<p>Cart: <%= list %></p>
<anfs:SaveBeanTag field="cart" name="cart" />
<% } %>
<input name="item"> <input type="submit" value="Add">
</form>
</body></html>

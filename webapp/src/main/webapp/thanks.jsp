<%@ page contentType="text/html; charset=UTF-8" import="de.obvetec.forms.FormContext, de.obvetec.forms.serializer.SerializerFactory" %>
<html><head><title>Thank you</title></head>
<body><p>Thank you, the form has been submitted.</p>
<% FormContext form = FormContext.getSubmittedFormContext(); if (form != null) { %>
<pre><%= SerializerFactory.getInstance().getFormSerializer().serializeForm(form).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></pre>
<% } %>
<p><a href="index.jsp">Back to the forms</a></p></body></html>

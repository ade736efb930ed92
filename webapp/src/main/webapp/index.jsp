<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Example forms</title></head>
<body><h1>Example forms</h1><ul>
<li><a href="form/person">person</a>: field types, group, repeat, validators, calculation, conditions, LoggingConnector</li>
<li><a href="form/upload">upload</a>: an upload shown as an image, and a captcha</li>
<li><a href="form/order">order</a>: a dialog field that opens the form address</li>
<li><a href="form/contact?id=1">contact</a>: a table row read and written by the SQL connector (<a href="form/contact">add a row</a>)</li>
<li><a href="profile.jsp">profile.jsp</a>: a form loaded through the taglib, kept in the session</li>
</ul></body></html>

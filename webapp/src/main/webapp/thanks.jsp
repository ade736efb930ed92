<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Thank you</title></head>
<body><p>Thank you, the form has been submitted.</p><p><a href="index.jsp">Back to the forms</a></p></body></html>

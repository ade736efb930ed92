<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="fe" uri="urn:de.obvetec.forms" %>
<fe:loadForm resourcePath="/forms/profile.xml" connectorData="${pageContext.session}" var="form">
	<fe:runtimeParam name="source" value="profile.jsp"/>
</fe:loadForm>
<html><head><title>Profile</title>
<%= de.obvetec.forms.render.html.ResourceHandler.getResourceIncludes(request, (de.obvetec.forms.FormContext) pageContext.getAttribute("form")) %>
</head><body>
<p>Nickname in the session: ${sessionScope.nickname}</p>
<fe:renderComponent form="${form}" component="nickname"/>
<fe:renderForm form="${form}"/>
</body></html>

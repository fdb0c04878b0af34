<%@ taglib uri="urn:com.cj.twitter" prefix="twitter" %>
<%-- url and title come from request parameters; <%= %> keeps a missing one null, where EL would give "" --%>
<html>
<body>
This page: <twitter:tweetLink/>
Given url: <twitter:tweetLink url='<%= request.getParameter("url") %>' title='<%= request.getParameter("title") %>'
   id="given" className="tweet" style="font-weight:bold">Share it</twitter:tweetLink>
Hidden: <twitter:tweetLink cond="false">not shown</twitter:tweetLink>
</body>
</html>

/*
 * Tests the tweet link tag by running it through the calls a JSP container makes, with a mocked
 * page context, request and writer. Every string the tag writes is collected into one buffer and
 * compared with the expected markup: an anchor to the twitter status page inside a div. The
 * request mocks supply the current page address, and each test sets tag attributes before calling
 * use.
 */
package com.cj.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

import org.junit.Before;
import org.junit.Test;

// Drives the tag as a JSP container does and reads what it wrote to the page.
public class TweetLinkTagTest
{
   private final TweetLinkTag tag = new TweetLinkTag();
   private final HttpServletRequest request = mock(HttpServletRequest.class);
   private final JspWriter out = mock(JspWriter.class);
   /**
    * Collects every string written to the mocked writer; use clears it before each run so a result
    * holds only that run's output.
    */
   private final StringBuilder page = new StringBuilder();

   @Before
   public void setUp() throws IOException
   {
      PageContext pageContext = mock(PageContext.class);
      when(pageContext.getRequest()).thenReturn(this.request);
      when(pageContext.getOut()).thenReturn(this.out);
      // Sends each write(String) on the writer into page.
      doAnswer(call -> this.page.append((String) call.getArgument(0))).when(this.out).write(anyString());
      // Scheme, host and path form the current page address; each test that needs the port sets
      // it.
      when(this.request.getScheme()).thenReturn("http");
      when(this.request.getServerName()).thenReturn("shop.test");
      when(this.request.getRequestURI()).thenReturn("/app/item.jsp");
      this.tag.setPageContext(pageContext);
   }

   // One use of the tag; body null means the tag has no body, so the body calls are not made.
   private String use(String body) throws JspException
   {
      this.page.setLength(0);
      if (this.tag.doStartTag() != TweetLinkTag.SKIP_BODY && body != null)
      {
         // Body calls follow the container order: setBodyContent, then doInitBody, then
         // doAfterBody.
         BodyContent content = mock(BodyContent.class);
         when(content.getString()).thenReturn(body);
         this.tag.setBodyContent(content);
         this.tag.doInitBody();
         this.tag.doAfterBody();
      }
      // Each run must end with EVAL_PAGE so the rest of the page still renders, even when the tag
      // writes nothing.
      assertEquals(TweetLinkTag.EVAL_PAGE, this.tag.doEndTag());
      return this.page.toString();
   }

   private static String link(String status, String text)
   {
      // The status is URL-encoded, so spaces, ampersands and colons show up as escapes inside
      // href.
      return "<div><a href='http://twitter.com/home?status=" + URLEncoder.encode(status)
         + "' title='to twitter'>" + text + "</a></div>";
   }

   @Test
   public void linksTheCurrentPageWithoutItsDefaultPort() throws JspException
   {
      // A non-default port such as 8080 stays in the address, while 80 for http and 443 for https
      // are dropped.
      when(this.request.getServerPort()).thenReturn(8080);
      assertEquals(link("http://shop.test:8080/app/item.jsp", "Tweet this"), use(null));
      when(this.request.getServerPort()).thenReturn(80);
      assertEquals(link("http://shop.test/app/item.jsp", "Tweet this"), use(null));
      when(this.request.getScheme()).thenReturn("https");
      when(this.request.getServerPort()).thenReturn(443);
      assertEquals(link("https://shop.test/app/item.jsp", "Tweet this"), use(null));
   }

   @Test
   public void givenUrlAndTitleAreEncodedAndTheTitleCutTo140() throws JspException
   {
      String url = "http://news.test/a?b=c&d=e";
      this.tag.setUrl(url);
      this.tag.setTitle("Big news");
      assertEquals(link("Big news " + url, "Tweet this"), use(null));

      // A 200-character title, all 't'.
      String title = new String(new char[200]).replace('\0', 't');
      this.tag.setUrl(url);
      this.tag.setTitle(title);
      // The url is 26 characters, so the title keeps 140 - 26 - 1 = 113 characters, and a space
      // joins it to the url, giving exactly 140.
      String status = title.substring(0, 140 - url.length() - 1) + " " + url;
      assertEquals(140, status.length());
      assertEquals(link(status, "Tweet this"), use(null));
   }

   @Test
   public void bodyIsTheLinkTextAndTweetThisWhenEmpty() throws JspException
   {
      this.tag.setUrl("u");
      assertEquals(link("u", "Share <b>it</b>"), use("Share <b>it</b>"));
      this.tag.setUrl("u");
      // An empty body counts as no body and falls back to the default text.
      assertEquals(link("u", "Tweet this"), use(""));
   }

   @Test
   public void wrapperDivCarriesIdClassAndStyle() throws JspException
   {
      this.tag.setUrl("u");
      this.tag.setId("t1");
      this.tag.setClassName("tweet");
      this.tag.setStyle("color:red");
      // The attributes appear in the order id, class, style, in double quotes.
      assertEquals(link("u", "Tweet this").replace("<div>", "<div id=\"t1\" class=\"tweet\" style=\"color:red\">"),
         use(null));
   }

   @Test
   public void condFalseWritesNothingAndNoAttributeOutlivesAUse() throws JspException
   {
      this.tag.setCond(false);
      this.tag.setUrl("u");
      // With cond false the tag writes nothing, even though a body was given.
      assertEquals("", use("hidden"));

      this.tag.setId("t1");
      this.tag.setClassName("tweet");
      this.tag.setStyle("color:red");
      this.tag.setTitle("Old");
      this.tag.setUrl("u");
      // The output is ignored here; this run only sets every attribute so the next run can show
      // none of them carry over.
      use("Old text");
      this.tag.setUrl("v");
      assertEquals(link("v", "Tweet this"), use(null));
   }

   @Test
   public void aFailingWriterMakesDoEndTagThrow() throws IOException
   {
      // Every write now fails, and the tag must report this as a JspException.
      doThrow(new IOException("closed")).when(this.out).write(anyString());
      this.tag.setUrl("u");
      assertThrows(JspException.class, () -> use(null));
   }
}

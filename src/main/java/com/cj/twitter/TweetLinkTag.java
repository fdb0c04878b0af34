/*
 * Renders a div holding a link that opens Twitter's status form prefilled with a page title and
 * URL. The container calls the setters, then doAfterBody captures the tag body as link text, and
 * doEndTag builds the status, fits it to 140 characters, URL-encodes it and writes the markup.
 * Both doEndTag and release then reset the fields through dropData, so each use starts from
 * defaults.
 */
package com.cj.twitter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TweetLinkTag extends BodyTagSupport
{
   /**
    * Set through setPageContext; doEndTag uses it to read the request and to reach the output
    * writer.
    */
   PageContext pageContext;   
   private String id        = null;
   private String className = null;
   private String style     = null;
   private String title     = null;
   private String url       = null;
   /**
    * When false, doEndTag writes nothing, but it still resets the fields.
    */
   private boolean cond     = true;
   /**
    * Link text captured by doAfterBody; it stays null if the body is never evaluated.
    */
   private String  sBody;

   public TweetLinkTag()
   {

   }

   public void setCond(boolean cond)
   {
      this.cond = cond;
   }
   public boolean getCond()
   {
      return this.cond;
   }
   public void setId(String id)
   {
      this.id = id;
   }
   public void setStyle(String style)
   {
      this.style = style;
   }
   public String getStyle()
   {
      return this.style;
   }
   public String getId()
   {
      return this.id;
   }
   public void setClassName(String className)
   {
      this.className = className;
   }
   public String getClassName()
   {
      return this.className;
   } 
   public void setTitle(String title)
   {
      this.title = title;
   }
   public String getTitle()
   {
      return this.title;
   } 
   
   public void setUrl(String url)
   {
      this.url = url;
   }   
   public String getUrl()
   {
      return this.url;
   }
   
   public void setPageContext(PageContext pageContext)
   {
      this.pageContext = pageContext;
   }
   public PageContext getPageContext()
   {
      return this.pageContext;
   }

   /**
    * Returning SKIP_BODY evaluates the body only once, so sBody holds that single pass.
    */
   public int doAfterBody()
   throws JspException
   {
      BodyContent bodyContent = getBodyContent();
      if (bodyContent != null)
      {
         sBody = bodyContent.getString();
         // Clearing the buffer keeps the raw body out of the page, so it appears only inside the
         // generated link.
         bodyContent.clearBody();
      }
      else
      {
         sBody = "";
      }
      return SKIP_BODY;
   }
   
   public int doEndTag()
   throws JspException
   {
      if (cond)
      {
         int titleIndex;
         StringBuffer sb = new StringBuffer("");

         // A null or empty body both fall back to the default link text.
         if (sBody == null)
         {
            sBody = "Tweet this";
         }
         else
         {
            if (sBody.length() == 0)
            {
               sBody = "Tweet this";
            }
         }
         if (this.title == null)
         {
            this.title = "";
         }         
         if (this.url == null)
         {
            // With no url attribute, the link points back to the current request: scheme, host, an
            // optional port, and the request URI without its query string.
            HttpServletRequest req = (HttpServletRequest) this.pageContext.getRequest();
            this.url = req.getScheme() + "://" + req.getServerName();
            int port = req.getServerPort();
            // The scheme's default port (80, or 443 for https) is left out of the URL; any other
            // port, such as 8080, is appended as ":8080".
            if (port != ("https".equals(req.getScheme()) ? 443 : 80))
            {
               this.url += (":" + port);
            }
            // the request URI already starts with the context path
            this.url += req.getRequestURI(); 
         }

         // The status is "title url", or just the url when the title is empty.
         String status = "";
         if (this.title.length() > 0)
         {
            status = this.title + " " + this.url;
         }
         else
         {
            status = this.url;
         }
         
         int maxStatusSize = 140;      // twitter limits tweets to 140 char's max
         if (status.length() > maxStatusSize)
         {
            if (this.title.length() > 0)
            {
               // reduce title to a size that fits into 140 characters
               titleIndex = maxStatusSize - (this.url.length()+1);
               // For example, with a 40-character url, titleIndex is 140 - 41 = 99, giving 99
               // title characters, a space and the url, or 140 in all. With a url of 139 or more
               // characters, titleIndex is not positive and the status is left as is.
               if (titleIndex > 0)
               {
                  status = this.title.substring(0,titleIndex) + " " + this.url;  
               }
            }
         }      
         try
         {
            // Encoding happens after the length check, so the limit applies to the plain text.
            status = URLEncoder.encode(status, "UTF-8");
         }
         catch (UnsupportedEncodingException uex)
         {
            throw new JspException(uex);
         }
   
         // Each attribute is written only when set, with its value inserted as given.
         sb.append("<div");
         if (id != null)
         {
            sb.append(" id=\"" + id + "\"");
         }
         if (className != null)
         {
            sb.append(" class=\"" + className + "\"");
         }
         if (style != null)
         {
            sb.append(" style=\"" + style + "\"");
         }
         sb.append(">");

         sb.append("<a href='http://twitter.com/home?status=" + status + "' title='to twitter'>" + sBody + "</a>");
         
         sb.append("</div>");
   
         try
         {
            pageContext.getOut().write(sb.toString());
         }
         catch (Exception ssx)
         {
            throw new JspException("SocialBookmark: could not output data");
         }
      }
      // The reset runs whether or not cond was true.
      this.dropData();      
      return EVAL_PAGE;
   }   
   
   public void release()
   {
      this.dropData();
   }
   
   /**
    * Restores every attribute to its default except pageContext, which the container sets again.
    */
   private void dropData()
   {
      this.id         = null;
      this.className  = null;
      this.style      = null;
      this.title      = null;
      this.url        = null;
      this.cond       = true;
      this.sBody      = null;      
   }
}

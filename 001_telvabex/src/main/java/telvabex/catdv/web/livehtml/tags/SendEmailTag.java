/*
 * Emails the contents of the session's clip basket, using form parameters from the current
 * request, and reports the outcome in the page. doStartTag reads the request and gathers any
 * unrecognised parameters into a sorted trailer. It then checks the basket, the sender address and
 * the recipients, and works out the base URL for clip links before calling the instance sendEmail.
 * That method builds the body text from system properties and clip fields, decides the From and Cc
 * values, gets a mail session from initSession and passes the message to the static sendEmail for
 * delivery. Success, validation messages and errors are all written into the page, and the tag
 * body is skipped.
 */
package telvabex.catdv.web.livehtml.tags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.BuildVersion;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.web.livehtml.ResultSet;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.WebObject;
import telvabex.util.HtmlUtils;
import telvabex.util.Util;

public class SendEmailTag extends TagSupport {

	private static final long serialVersionUID = 1L;

   @Override
   public int doStartTag() throws JspException {
      try {
         // The marker is written before any check, so it appears in the page whatever the outcome.
         pageContext.getOut().println("<!-- <catdv:sendEmail> -->");
         try {
            ServletRequest request = pageContext.getRequest();
            String email   = request.getParameter("email");
            String name    = request.getParameter("name");
            String cc      = request.getParameter("cc");
            String message = request.getParameter("message");
            String to = request.getParameter("to");
            String subject = request.getParameter("subject");

            // Only parameters not named here go into the trailer, so the submit button's value is
            // left out.
            String[] knownParams = { "email", "name", "cc", "to", "message", "subject", "submit" };
            StringBuffer other = new StringBuffer();
            List keyNames = new ArrayList(request.getParameterMap().keySet());
            // Sorting gives the trailer a fixed alphabetical order, since the parameter map's key
            // order is not defined.
            Collections.sort(keyNames);
            nextKey:
            for (Iterator iter = keyNames.iterator(); iter.hasNext();) {
               String key = (String)iter.next();
               for (int i = 0; i < knownParams.length; i++) {
                  if (key.equals(knownParams[i])) {
                     // Skips a known name by going straight to the next key of the outer loop. For
                     // the names a, email and z, the trailer gets lines for a and z only.
                     continue nextKey;
                  }
               }
               // getParameter gives only the first value of a repeated parameter.
               other.append(key).append(": ").append(request.getParameter(key)).append("\n");
            }
            other.append("remote host: ").append(request.getRemoteHost()).append("\n");

            HttpSession session = pageContext.getSession();
            ResultSet rset = (ResultSet)session.getAttribute("basket");
            // The checks run in the order basket, sender, recipients. The first one that fails
            // writes its message and ends the tag without sending anything.
            if ((rset == null) || (rset.getNumClips() == 0)) {
               pageContext.getOut().write("Your clip basket is empty");
               return TagSupport.SKIP_BODY;
            }
            // This is a minimal address check: an '@' must follow at least one character, and the
            // trimmed value must hold no space. 'a@b' passes, while '@b', 'ab' and 'a b@c' fail.
            if ((email == null) || (email.indexOf('@') <= 0) || (email.trim().indexOf(' ') >= 0)) {
               pageContext.getOut().write("You need to specify a valid email address");
               return TagSupport.SKIP_BODY;
            }
            // To and Cc must both pass the allow list; an absent or empty value passes.
            if (!isAllowedRecipient(to) || !isAllowedRecipient(cc)) {
               pageContext.getOut().write("You need to specify a valid recipient");
               return TagSupport.SKIP_BODY;
            }
            String urlPrefix = ((HttpServletRequest)request).getRequestURL().toString();
            urlPrefix = urlPrefix.substring(0, urlPrefix.length() - ((HttpServletRequest)request).getServletPath().length());
            urlPrefix += "/clip.jsp?";

            ServletRequestContext context = null;
            try {
               // The finally block disposes of the context even if sending throws. The null check
               // covers a failure inside the constructor.
               context = new ServletRequestContext(pageContext);
               sendEmail(context, urlPrefix, to, subject, email, name, cc, message, other.toString(), rset);
            } finally {
               if (context != null) {
                  context.dispose();
               }
            }

            String success = System.getProperty("mail.success", "Email sent ok");
            pageContext.getOut().write(success);
         } catch (Exception ex) {
            pageContext.getOut().write("An error occurred (" + HtmlUtils.escapeHtml(String.valueOf(ex)) + ")");
            pageContext.getOut().println("<!--");
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            pageContext.getOut().println(HtmlUtils.escapeHtml(trace.toString()));
            pageContext.getOut().println("-->");
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw new JspException(e.toString());
      }
      return TagSupport.SKIP_BODY;
   }
   
   @Override
   public int doEndTag() throws JspException {
      return TagSupport.EVAL_PAGE;
   }

   /**
    * The form sends only to addresses listed in mail.recipients (comma-separated), so that a
    * visitor cannot have the server send mail anywhere. An empty list of addresses passes.
    */
   private static boolean isAllowedRecipient(String addresses) {
      if (addresses == null || addresses.length() == 0) return true;
      // Both sides are split with the same helper and lower-cased, so the match ignores case but
      // otherwise needs identical entries. One address missing from the list rejects the whole
      // value.
      List allowed = Arrays.asList(Util.split(System.getProperty("mail.recipients", "").toLowerCase()));
      String[] list = Util.split(addresses.toLowerCase());
      for (int i = 0; i < list.length; i++) {
         if (!allowed.contains(list[i])) return false;
      }
      return true;
   }

   private void sendEmail(ServletRequestContext context, String urlPrefix, String _to, String _subject, String _email, String _name, String _cc, String _message, String _other, ResultSet rset) throws Exception {
      boolean HTML = false;


      // All mail settings come from system properties. mail.host may carry a port as host:port,
      // which initSession separates.
      String host = System.getProperty("mail.host");
      String user = System.getProperty("mail.user");
      String password = System.getProperty("mail.password");
      String sender = System.getProperty("mail.sender");
      String preamble = System.getProperty("mail.preamble");
      String postamble = System.getProperty("mail.postamble");
      StringBuffer buff = new StringBuffer();
      if (preamble != null) buff.append(preamble).append("\n");
      // Each distinct thumbnail is kept once, so a poster shared by several clips is attached only
      // once.
      ArrayList thumbList = new ArrayList();

      for (int i = 0; i < rset.getNumClips(); i++) {
         buff.append("\n");
         SClip clip = rset.getClip(i);
         if (HTML) {
            SThumbnail thumbnail = context.getRepository().getThumbnail(clip.posterID);
            if (thumbnail != null) {
               // This cid reference must match the Content-ID that createMultipart sets: T, then
               // the thumbnail ID, then @xxx.
               buff.append("<img src='cid:T" + thumbnail.ID + "@xxx' width=32>");
               if (!thumbList.contains(thumbnail)) thumbList.add(thumbnail);
            }
            buff.append(" <b>").append(clip.name).append("</b><br>");
         }

         // mail.fields is a comma-separated list of field names. The token URL writes the clip
         // page link instead of a field value.
         String fields = System.getProperty("mail.fields");
         WebObject clipObj = new WebObject(null, clip, null, null, null);
         StringTokenizer st = new StringTokenizer(fields, ",");
         while (st.hasMoreTokens()) {
            String t = st.nextToken();           
            if (t.equals("URL")) {
               buff.append(urlPrefix).append(clipObj.getClipLink()).append("\n");
            } else {
               // Each value is fetched with a limit of 80, and its newlines become spaces so each
               // field stays on one body line. A null value adds no line.
               String val = clipObj.get_limit(t, null, 80);
               if (val != null) {
                  val = val.replace('\n', ' ');
                  buff.append(val).append("\n");
               }            
            }
         }
      }
      if (_message != null) {
         buff.append("\n").append(_message);
         // The message is made to end with a newline so the trailer starts on its own line.
         if (!_message.endsWith("\n")) buff.append("\n");
      }
      if (_other != null) buff.append("\n").append(_other);
      if (postamble != null) buff.append("\n").append(postamble);

      java.lang.Object message;
      if (HTML) {
         SThumbnail[] thumbnails = new SThumbnail[thumbList.size()];
         thumbList.toArray(thumbnails);
         String html = buff.toString();
         message = createMultipart(html, thumbnails);
      } else {
         message = buff.toString();
      }


      String from;
      // A sender that is set, non-empty and not starting with '(' is used as From unchanged.
      // Otherwise From is built from the form: name Jo and email j@x give 'Jo <j@x>', no name
      // gives '<j@x>', and a sender of '(via site)' gives 'Jo <j@x> (via site)'.
      if ((sender != null) && (sender.length() > 0) && (sender.charAt(0) != '(')) {
         from = sender;
      } else {
         from = ((_name == null || _name.length() == 0) ? "<" : _name + " <");
         from += _email + ">";
         if (sender != null) from += " " + sender;
      }
      System.out.println("From: " + from);
               
      String[] to = Util.split(_to);
      // The visitor's own address always comes first in Cc, followed by any extra Cc addresses; an
      // empty Cc gives a one-element array.
      String[] extraCc = (_cc == null || _cc.length() == 0) ? new String[0] : Util.split(_cc);
      String[] cc = new String[extraCc.length + 1];
      cc[0] = _email;
      System.arraycopy(extraCc, 0, cc, 1, extraCc.length);
      
      Session session = initSession(host, user, password);
      
      sendEmail(session, to,  cc, from, _subject, message);      
   }

   private static Multipart createMultipart(String html, SThumbnail[] thumbnails) throws Exception {
        MimeMultipart multipart = new MimeMultipart();
        multipart.setSubType("related");

        // attachments
        for (int i = 0; i < thumbnails.length; i++) {
      			MimeBodyPart bodypart = new MimeBodyPart();
      			bodypart.setDataHandler(new DataHandler(new ByteArrayDataSource(thumbnails[i].jpegData, "image/jpeg")));
      			bodypart.setContentID("<T" + thumbnails[i].ID + "@xxx>");
      			bodypart.setHeader("Content-Type", "image/jpeg");
      			bodypart.setDisposition("inline; filename=thumb" + thumbnails[i].ID + ".jpg");
      			multipart.addBodyPart(bodypart);

      			// The header lines of each image part are printed to standard output.
      			for (Enumeration iter = bodypart.getAllHeaderLines(); iter.hasMoreElements(); ) {
      			   Object hdr = iter.nextElement();
      			   System.out.println(hdr);
      			}
        }
        
        // and last the html
        MimeBodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setContent(html, "text/html");
        multipart.addBodyPart(messageBodyPart);

        return multipart;
   }
  
   private static Session initSession(String host, String user, String password) {
      // init mail
      Properties props = System.getProperties();
      if (host != null) {
         // The value is split at the first colon, so 'mail1:587' sets host mail1 and port 587;
         // with no colon, the whole string is the host.
         int p = host.indexOf(':');
         String h = (p < 0) ? host : host.substring(0, p);
         props.put("mail.smtp.host", h);
         if (p > 0) props.put("mail.smtp.port", host.substring(p + 1));
       }

      Authenticator authenticator = null;
      // SMTP authentication is switched on only when mail.user is set. The anonymous Authenticator
      // holds the user and password and returns them when the session asks.
      if (user != null) {
         props.put("mail.smtp.auth", "true");
         authenticator = new Authenticator() {
             @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
         };
      }

      return Session.getInstance(props, authenticator);
   }

   private static void sendEmail(Session session, String[] to, String[] cc, String from, String subject, Object content) throws Exception {
      MimeMessage msg = new MimeMessage(session);

      // InternetAddress parses the From string, so a From built from form input must be a valid
      // address or this throws, and the tag reports the error.
      InternetAddress addressFrom = new InternetAddress(from);
      msg.setFrom(addressFrom);

      // A null array gives an empty list, and each address is trimmed before parsing.
      InternetAddress[] addressTo = new InternetAddress[to == null ? 0 : to.length];
      for (int i = 0; i < addressTo.length; i++) {
         addressTo[i] = new InternetAddress(to[i].trim());
      }
      msg.setRecipients(Message.RecipientType.TO, addressTo);

      InternetAddress[] addressCC = new InternetAddress[cc == null ? 0 : cc.length];
      for (int i = 0; i < addressCC.length; i++) {
         addressCC[i] = new InternetAddress(cc[i].trim());
      }
      msg.setRecipients(Message.RecipientType.CC, addressCC);

      msg.setSubject(subject);
      msg.setHeader("X-Mailer", "CatDV Live HTML Publisher " + BuildVersion.getVersion());
      msg.setSentDate(new Date());

      // A Multipart becomes the whole content, and any other object is sent as text/plain.
      if (content instanceof Multipart) {
         msg.setContent((Multipart)content);
      } else {
         msg.setContent(content, "text/plain");
      }

      // Every header is printed to standard output before Transport.send delivers the message
      // through the session's SMTP settings.
      for (Enumeration iter = msg.getAllHeaders(); iter.hasMoreElements(); ) {
         Header header = (Header)iter.nextElement();
         System.out.println(header.getName() + ": " + header.getValue());
      }


      Transport.send(msg);
   }

}

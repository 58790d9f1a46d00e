/*
 * Reads SMTP settings from a config element once, when constructed, and uses them for every later
 * send. loadConfigAttributes fills the fields from an Email child element if one exists, or else
 * from the given element itself, and collects Property children into a sorted map. sendEmail
 * builds a commons-mail message, applies the stored settings and extra session properties,
 * optionally logs them with the password masked, then sends.
 */
package com.lanvivia.glbase.gllib;

import com.google.common.collect.Maps;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLConfigElement;
import com.lanvivia.glbase.gllib.IGLLibEnums.EGLEmailAttribute;
import com.lanvivia.glbase.glxml.GLXMLElement;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;

/**
 * Provide the ability to send emails
 */
public class GLEmailer {
  /**
   * Compared case-insensitively with "SSL" and "TLS" in sendEmail; any other value, including
   * empty, turns both off.
   */
  private String                _emailEncryptionMode;
  /**
   * Extra mail session properties keyed by trimmed Key; a TreeMap, so they are applied in key
   * order, and a repeated key keeps its last value.
   */
  private Map<String, String> _emailPropertyMap;
  private Integer              _smtpConnectTimeoutMillis;
  private String                _smtpHost;
  private String                _smtpPassword;
  private Integer              _smtpPort;
  private String                _smtpSSLPort;
  private Integer              _smtpTimeoutMillis;
  private String                _smtpUser;

  public GLEmailer(final GLXMLElement configElement) {
    loadConfigAttributes(configElement);
  }

  public String getEmailEncryptionMode() {
    return _emailEncryptionMode;
  }

  public Map<String, String> getEmailPropertyMap() {
    return _emailPropertyMap;
  }

  public int getSMTPConnectTimeoutMillis() {
    return _smtpConnectTimeoutMillis;
  }

  public String getSMTPHost() {
    return _smtpHost;
  }

  public String getSMTPPassword() {
    return _smtpPassword;
  }

  public int getSMTPPort() {
    return _smtpPort;
  }

  public String getSMTPSSLPort() {
    return _smtpSSLPort;
  }

  public int getSMTPTimeoutMillis() {
    return _smtpTimeoutMillis;
  }

  public String getSMTPUser() {
    return _smtpUser;
  }

  private void loadConfigAttributes(final GLXMLElement configElement) {
    GLXMLElement emailElement =
        configElement.getFirstChildElementUsingTag(EGLConfigElement.Email);
    // The fallback lets the settings sit directly on the given element when it has no Email child.
    if (emailElement == GLXMLElement.NullElement) {
      emailElement = configElement;
    }
    _emailEncryptionMode = emailElement.attributeAsString(EGLEmailAttribute.EncryptionMode);
    // The connect and socket timeouts both default to 2000 ms when the attribute is absent.
    _smtpConnectTimeoutMillis =
        emailElement.attributeAsInt(EGLEmailAttribute.SMTPConnectTimeoutMillis, 2000);
    _smtpHost = emailElement.attributeAsString(EGLEmailAttribute.SMTPHost);
    _smtpPassword = emailElement.attributeAsString(EGLEmailAttribute.SMTPPassword);
    _smtpPort = emailElement.attributeAsInt(EGLEmailAttribute.SMTPPort);
    // Any port of zero or less falls back to the standard SMTP port 25.
    if (_smtpPort <= 0) {
      _smtpPort = 25;
    }
    _smtpSSLPort = emailElement.attributeAsString(EGLEmailAttribute.SMTPSSLPort);
    // An empty SSL port defaults to "465"; it stays a String because setSslSmtpPort takes one.
    if (_smtpSSLPort.isEmpty()) {
      _smtpSSLPort = "465";
    }
    _smtpTimeoutMillis =
        emailElement.attributeAsInt(EGLEmailAttribute.SMTPTimeoutMillis, 2000);
    _smtpUser = emailElement.attributeAsString(EGLEmailAttribute.SMTPUser);

    _emailPropertyMap = Maps.newTreeMap();
    for (final GLXMLElement childElement : emailElement.getChildElementList()) {
      // Only children whose tag matches Property, ignoring case, are read; other children are
      // skipped.
      if (childElement.getTag().equalsIgnoreCase(EGLConfigElement.Property.getTag())) {
        // Trimming makes " a " and "a" the same key; a blank key is logged and the entry is
        // dropped.
        final String key = childElement.attributeAsString(EGLEmailAttribute.PropertyKey).trim();
        if (key.isEmpty()) {
          GLLog.major("Email Property entry has no 'Key' name:" + childElement);
        }
        else {
          _emailPropertyMap.put(key, childElement
              .attributeAsString(EGLEmailAttribute.PropertyValue));
        }
      }
    }
  }

  /**
   * Send an email message
   * 
   * @param logSettings
   *          If true the email settings, such as the encryption mode, SMTP host (and port),
   *          timeout values, etc. will be written to the log
   * @param from
   *          Used as the email 'From' value
   * @param to
   *          One or more 'To' values. The addresses must all be email addresses.
   * @param subject
   *          Used as the email 'Subject' value
   * @param message
   *          The 'Message' content for the email
   * @param attachmentFilename
   *          The optional filename of an attachment to the email. If specified then a
   *          multi-part email with the attachment is sent
   * 
   * @throws EmailException
   *           If the email cannot be built or sent
   */
  public void sendEmail(final boolean logSettings, final String from, final String to,
      final String subject, final String message, final String attachmentFilename)
          throws EmailException {
    GLLog.infoDetail("Send email from:" + from + " To:" + to + " Subject:" + subject);
    // A blank recipient list is only logged; nothing is sent and no exception is thrown.
    if (StringUtils.isBlank(to)) {
      GLLog.minor("Email 'to' address is empty");
    }
    else {
      // The attachment decides the type: blank gives a SimpleEmail, otherwise a MultiPartEmail,
      // which keeps the cast before attach valid.
      final Email email =
          (StringUtils.isBlank(attachmentFilename)) ? new SimpleEmail() : new MultiPartEmail();
      // Because the addresses come back as a Set, a repeated address is added only once.
      final Set<String> toSet = GLUtil.extractStringsToTreeSet(to, false);

      for (final String toAddress : toSet) {
        email.addTo(toAddress);
      }
      email.setAuthentication(_smtpUser, _smtpPassword);
      email.setFrom(from);
      email.setHostName(_smtpHost);
      email.setMsg(message);
      email.setSmtpPort(_smtpPort);
      email.setSocketConnectionTimeout(_smtpConnectTimeoutMillis);
      email.setSocketTimeout(_smtpTimeoutMillis);
      // Only one of the SSL and TLS flags can be true, since the mode can equal just one of the
      // two strings.
      email.setSSL(_emailEncryptionMode.equalsIgnoreCase("SSL"));
      email.setSslSmtpPort(_smtpSSLPort);
      email.setSubject(subject);
      email.setTLS(_emailEncryptionMode.equalsIgnoreCase("TLS"));
      if (!StringUtils.isBlank(attachmentFilename)) {
        final EmailAttachment attachment = new EmailAttachment();
        attachment.setPath(attachmentFilename);
        attachment.setDisposition(EmailAttachment.ATTACHMENT);
        ((MultiPartEmail) email).attach(attachment);
      }
      // getMailSession builds the session from the settings applied above, so this loop has to
      // come after them.
      for (final Map.Entry<String, String> emailPropertyEntry : _emailPropertyMap.entrySet()) {
        email.getMailSession().getProperties().setProperty(emailPropertyEntry.getKey(),
            emailPropertyEntry.getValue());
      }
      if (logSettings) {
        // A non-empty password is written as asterisks, so the logged line never contains it; an
        // empty one is written as empty.
        final String logLine =
            "User:" + _smtpUser + " Password:" + (StringUtils.isEmpty(_smtpPassword) ? "" : "********") + " Host:" + _smtpHost +
                " SMTP port:" + _smtpPort +
                " Connect timeout:" + _smtpConnectTimeoutMillis +
                " Socket timeout:" + _smtpTimeoutMillis +
                " SSL:" + _emailEncryptionMode.equalsIgnoreCase("SSL") +
                " SSL SMTP port:" + _smtpSSLPort +
                " TLS:" + _emailEncryptionMode.equalsIgnoreCase("TLS");
        GLLog.infoSummary(logLine);
        // The same line is echoed to standard output as well as the log.
        GLLog.toSystemOut(logLine, GLUtil.LineSeparator);
      }
      // Any send failure surfaces as EmailException to the caller.
      email.send();
    }
  }
}

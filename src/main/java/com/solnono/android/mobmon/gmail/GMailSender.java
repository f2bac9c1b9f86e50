/*
 * Wraps one JavaMail session that the constructor builds. The sender object is itself the
 * Authenticator that the session asks for credentials when it opens an authenticated SMTP
 * connection. Each sendMail call builds one UTF-8 text message on that session and hands it to
 * Transport.
 */
package com.solnono.android.mobmon.gmail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail through an SMTP server with the given account. The server is Gmail's
 * unless the system properties mail.smtp.host and mail.smtp.port name another.
 */
public class GMailSender extends javax.mail.Authenticator {
	private final String user;
	private final String password;
	private final Session session;

	public GMailSender(String user, String password) {
		this.user = user;
		this.password = password;
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		// System properties take precedence over the built-in host and port. Both the connection
		// timeout and the read timeout are 10000 ms.
		props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.gmail.com"));
		props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "465"));
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.connectiontimeout", "10000");
		props.setProperty("mail.smtp.timeout", "10000");
		// The SSL socket factory on port 465 is added only when no host override exists. A server
		// named by mail.smtp.host is therefore contacted without this factory.
		if (System.getProperty("mail.smtp.host") == null) {
			props.setProperty("mail.smtp.socketFactory.port", "465");
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
		session = Session.getInstance(props, this);
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	/**
	 * Recipients are separated by commas.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients)
			throws Exception {
		// Being synchronized lets threads share one sender. InternetAddress.parse throws
		// AddressException on a malformed list, and Transport.send throws when connecting,
		// authenticating or sending fails; all of these leave through the Exception clause.
		MimeMessage message = new MimeMessage(session);
		message.setSender(new InternetAddress(sender));
		message.setFrom(new InternetAddress(sender));
		message.setSubject(subject);
		message.setText(body, "UTF-8");
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		Transport.send(message);
	}
}

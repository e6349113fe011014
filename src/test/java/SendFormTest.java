/*
 * Runs real sends against a local GreenMail SMTP server, a local HTTP gateway and a socket that
 * never answers. mailProfile sets the account through the settings form, rewrites profile 1 and
 * saves it. webProfile only rewrites profile 0 in memory, which sendTo reads directly.
 */
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.TextBox;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class SendFormTest extends EmulatorTestCase
{
	// 100 characters; the second part of 60 starts with two dots
	private static final String TEXT = "жук".repeat(20) + ".." + "ж".repeat(38);

	// profile 1 sends by e-mail the numbers that start with 79, 60 characters a mail
	private void mailProfile(String smtp, String password)
	{
		settings(null, null, "me@example.org", smtp, "user", password);
		String[] p = profile(1);
		// Numbers starting with 79 go to this profile, and each mail carries at most 60
		// characters.
		p[1] = "79";
		p[2] = "60";
		p[4] = ":phone:@sms:prefix:.example.org";
		p[5] = "SMS";
		AppStorage.saveOptions();
	}

	@Test
	public void mailProfileSendsEachPartToEachNumber() throws Exception
	{
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.setUser("me@example.org", "user", "secret");
		mail.start();
		try
		{
			start();
			mailProfile("127.0.0.1:" + mail.getSmtp().getPort(), "secret");
			AppStorage.phoneNumbers[0] = "79035554433";
			AppStorage.contactNames[0] = "";
			AppStorage.phoneCount = 1;
			midlet.mainForm.setString(TEXT);

			// The typed number plus stored number 0 give two recipients. 100 characters at 60 per
			// part give two parts each, so 4 mails, grouped number by number.
			assertEquals("Все сообщения отправлены", send("79161112233", 0).statusItem.getText());

			MimeMessage[] sent = mail.getReceivedMessages();
			assertEquals(4, sent.length);
			String[] to = {"161112233@sms79.example.org", "161112233@sms79.example.org",
					"035554433@sms79.example.org", "035554433@sms79.example.org"};
			for (int i = 0; i < 4; i++)
			{
				assertEquals(to[i], sent[i].getAllRecipients()[0].toString());
				assertEquals("SMS", sent[i].getSubject());
				// Trimmed because the body ends with a line break. The second part must arrive
				// with both of its leading dots, so the doubled dot was removed on receipt.
				assertEquals(i % 2 == 0 ? TEXT.substring(0, 60) : TEXT.substring(60), 
						sent[i].getContent().toString().trim());
			}

			// a sent text is not kept as unsent
			restart();
			assertEquals("", midlet.mainForm.getString());
		}
		finally
		{
			mail.stop();
		}
	}

	// profile 0, Siemens-club, sends the numbers that start with 7 to the stand-in gateway
	private static String[] webProfile(HttpServer gateway, String success)
	{
		String[] p = profile(0);
		p[6] = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/send";
		p[7] = "num=:phone:&text=:text:";
		p[9] = success;
		p[11] = "http://example.org/";
		return p;
	}

	@Test
	public void webProfilePostsOrGetsTheEncodedText() throws Exception
	{
		HttpServer gateway = SmsGateway.start(0, "OK: принято");
		try
		{
			SmsGateway.requests.clear();
			start();
			String[] p = webProfile(gateway, "OK");
			midlet.mainForm.setString("Да, да");
			assertEquals("Все сообщения отправлены", send("79161112233").statusItem.getText());
			p[8] = "0";
			p[12] = "1";
			send("79161112233");

			// With flag 8 still set, "Да, да" goes as single-byte codes: Д is C4, а is E0, the
			// comma is %2C and the space is '+'. Prefix 7 is cut from the number.
			assertEquals("POST /send Referer: http://example.org/ Data: num=9161112233&text=%C4%E0%2C+%E4%E0",
					SmsGateway.requests.get(0));
			// With flag 8 cleared and flag 12 set, the same text goes as UTF-8 in the query
			// string, and the body is empty.
			assertEquals("GET /send?num=9161112233&text=%D0%94%D0%B0%2C+%D0%B4%D0%B0 Referer: http://example.org/ Data: ",
					SmsGateway.requests.get(1));
		}
		finally
		{
			gateway.stop(0);
		}
	}

	@Test
	public void failuresStopTheSendAndShowTheirReason() throws Exception
	{
		HttpServer gateway = SmsGateway.start(0, "OK");
		GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mail.setUser("me@example.org", "user", "secret");
		mail.start();
		try
		{
			start();
			webProfile(gateway, "принято");
			// The gateway's reply lacks the success text.
			assertEquals("Ответ шлюза без \"принято\"", error(send("79161112233")));
			assertEquals("Нет профиля для номера 555", error(send("555")));
			assertEquals("Не указан номер телефона", error(send("")));

			mailProfile("127.0.0.1:" + mail.getSmtp().getPort(), "wrong");
			// The wrong password makes the server reject AUTH with 535.
			assertTrue(error(send("79161112233")).startsWith("SMTP: 535"));
			settings(null, null, null, "", null, null);
			// An empty SMTP host fails before any connection, and no mail got through during the
			// whole test.
			assertEquals("Не задан SMTP сервер", error(send("79161112233")));
			assertEquals(0, mail.getReceivedMessages().length);
		}
		finally
		{
			mail.stop();
			gateway.stop(0);
		}
	}

	@Test
	public void backDuringASendStopsIt() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			start();
			mailProfile("127.0.0.1:" + silent.getLocalPort(), "secret");
			SendForm form = startSend("79161112233");
			// The connection is queued but nothing is ever written, so the worker blocks reading
			// the 220 greeting while sender is set.
			waitFor(() -> form.sender != null);

			midlet.commandAction(SMSSend.backCommand, form);
			// The first Back must end the worker and leave the abort message in the status. A
			// second Back then returns to the message box.
			waitFor(() -> form.worker == null);
			assertEquals("Отправка прервана", form.statusItem.getText());
			midlet.commandAction(SMSSend.backCommand, form);
			assertSame(midlet.mainForm, shown(TextBox.class));
		}
	}
}

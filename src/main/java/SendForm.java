/*
 * Sends a message, on a thread started by the constructor, to each number in a list joined by
 * PhoneList.SEPARATOR. For each number, sendTo picks a profile through the prefix table, splits
 * the text into parts of the profile's length, and sends each part either as an HTTP request or in
 * its own SMTP session. The connection in use is kept in sender so that stop can close it and
 * unblock a pending read. aborted is checked between numbers, between parts and after each open.
 * worker becomes null when the thread ends, whether the send succeeded, failed or was stopped.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// форма отсылки: сообщения уходят в отдельном потоке по e-mail или через WAP-шлюз
public class SendForm extends Form implements Runnable 
{
	public static SMSSend midlet;
	
	private static final String HEX = "0123456789ABCDEF";
	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	
	public StringItem statusItem;
	public Thread     worker;		// поток отсылки, null после ее окончания
	public Connection sender;		// соединение, открытое в данный момент
	public boolean    aborted;		// отсылка прервана
	
	private String phones;
	private String text;
	
	private InputStream  in;		// ответы SMTP сервера
	private OutputStream out;		// команды SMTP серверу
	
	public SendForm(String phones, String text)
	{
		super("Отправка");
		this.phones = phones;
		this.text = text;
		
		statusItem = new StringItem(null, "");
		append(statusItem);
		addCommand(SMSSend.backCommand);
		addCommand(SMSSend.exitCommandAlt);
		setCommandListener(midlet);
		midlet.display.setCurrent(this);
		
		worker = new Thread(this);
		worker.start();
	}
	
	// прерывание: открытое соединение закрывается, поток завершается
	public void stop()
	{
		aborted = true;
		closeSender();
	}
	
	public void run()
	{
		try
		{
			// An empty list fails at once. The first failing number ends the whole run, and later
			// numbers are not tried.
			String[] numbers = AppStorage.splitString(phones, PhoneList.SEPARATOR);
			if (numbers.length == 0)
				throw new IOException("Не указан номер телефона");
			
			for (int i = 0; i < numbers.length && !aborted; i++)
				sendTo(numbers[i]);
			
			if (!aborted)
			{
				statusItem.setLabel(null);
				statusItem.setText("Все сообщения отправлены");
				// The text is handed to the midlet only after every number received every part.
				midlet.savedText = text;
			}
		}
		catch (Exception e)
		{
			// After stop, errors caused by the closed connection are expected and are not
			// reported.
			if (!aborted)
			{
				String message = e.getMessage() != null ? e.getMessage() : e.toString();
				statusItem.setLabel("Ошибка");
				statusItem.setText(message);
				midlet.showError(message);
			}
		}
		finally
		{
			closeSender();
			worker = null;
		}
	}
	
	// отсылка через профиль с самым длинным подходящим префиксом, по частям длины профиля
	private void sendTo(String number) throws IOException
	{
		int k = 0;
		// Takes the first prefix-table entry that the number starts with. Its profile index comes
		// from the parallel prefixProfiles array.
		while (k < AppStorage.prefixCount && !number.startsWith(AppStorage.prefixes[k]))
			k++;
		if (k == AppStorage.prefixCount)
			throw new IOException("Нет профиля для номера " + number);
		
		String[] profile = (String[]) AppStorage.profiles.elementAt(AppStorage.prefixProfiles[k]);
		String prefix = AppStorage.prefixes[k];
		// The prefix is cut off: prefix "79" and number 79161112233 give 161112233 for :phone:.
		String phone = number.substring(prefix.length());
		String message = profile[10].equals("1") ? TextUtils.transliterate(text) : text;
		int size = Integer.parseInt(profile[2]);
		// Ceiling division with a minimum of one part, so an empty text still sends one empty
		// piece. Example: 100 characters at size 60 give 2 parts, characters 0-59 and 60-99.
		int parts = Math.max(1, (message.length() + size - 1) / size);
		
		for (int part = 0; part < parts && !aborted; part++)
		{
			statusItem.setLabel(profile[0]);
			statusItem.setText(number + ": часть " + (part + 1) + " из " + parts);
			
			String piece = message.substring(part * size, Math.min(message.length(), (part + 1) * size));
			if (profile[3].equals("1"))
				sendHttp(profile, prefix, phone, piece);
			else
				sendMail(profile, prefix, phone, piece);
		}
	}
	
	private void sendMail(String[] profile, String prefix, String phone, String piece) throws IOException
	{
		String host = AppStorage.getSmtpHost();
		String from = AppStorage.getEmail();
		if (host.length() == 0)
			throw new IOException("Не задан SMTP сервер");
		if (from.length() == 0)
			throw new IOException("Не задан E-Mail");
		
		String to = fill(profile[4], prefix, phone);
		StreamConnection c = (StreamConnection) open("socket://" + host + (host.indexOf(':') < 0 ? ":25" : ""));
		in  = c.openInputStream();
		out = c.openOutputStream();
		
		command(null, "220");
		command("HELO smssend", "250");
		// AUTH LOGIN runs only when a login is set. The login and password go base64-encoded, and
		// the server must end the exchange with 235.
		if (AppStorage.getSmtpLogin().length() > 0)
		{
			command("AUTH LOGIN", "334");
			command(base64(AppStorage.getSmtpLogin()), "334");
			command(base64(AppStorage.getSmtpPassword()), "235");
		}
		command("MAIL FROM:<" + from + ">", "250");
		command("RCPT TO:<" + to + ">", "250");
		command("DATA", "354");
		
		StringBuffer data = new StringBuffer("From: ").append(from)
			.append("\r\nTo: ").append(to)
			.append("\r\nSubject: ").append(profile[5])
			.append("\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8")
			.append("\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
		
		// строки тела, начинающиеся с точки, получают вторую точку
		boolean lineStart = true;
		// A body line that starts with a dot gets a second dot so the server does not read it as
		// the end mark. Each LF is sent as CRLF.
		for (int i = 0; i < piece.length(); i++)
		{
			char ch = piece.charAt(i);
			if (lineStart && ch == '.')
				data.append('.');
			if (ch == '\n')
				data.append('\r');
			data.append(ch);
			lineStart = ch == '\n';
		}
		// command appends the closing CRLF, so the data ends with CRLF, dot, CRLF, the SMTP
		// end-of-data mark.
		command(data.append("\r\n.").toString(), "250");
		command("QUIT", "221");
		closeSender();
	}
	
	private void sendHttp(String[] profile, String prefix, String phone, String piece) throws IOException
	{
		boolean win = profile[8].equals("1");
		boolean get = profile[12].equals("1");
		// The prefix and phone are filled into the template first. Then :text: is replaced with
		// the piece, URL-encoded from its bytes in the chosen charset.
		String data = replace(fill(profile[7], prefix, phone), ":text:", urlEncode(getBytes(piece, win)));
		
		// GET puts the encoded data after '?' in the URL and sends no body. POST sends the data as
		// a form body whose Content-Length is its byte count.
		HttpConnection c = (HttpConnection) open(get ? profile[6] + "?" + data : profile[6]);
		c.setRequestMethod(get ? HttpConnection.GET : HttpConnection.POST);
		if (profile[11].length() > 0)
			c.setRequestProperty("Referer", profile[11]);
		if (!get)
		{
			byte[] body = getBytes(data, win);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream os = c.openOutputStream();
			os.write(body);
			os.close();
		}
		
		int code = c.getResponseCode();
		if (code != HttpConnection.HTTP_OK)
			throw new IOException("Шлюз ответил кодом " + code);
		
		if (profile[9].length() > 0)
		{
			InputStream is = c.openInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int b;
			while ((b = is.read()) >= 0)
				reply.write(b);
			is.close();
			
			// The reply and the success text are both turned into one char per byte, with the
			// success text encoded in the request's charset, so the search compares raw bytes.
			if (chars(reply.toByteArray()).indexOf(chars(getBytes(profile[9], win))) < 0)
				throw new IOException("Ответ шлюза без \"" + profile[9] + "\"");
		}
		closeSender();
	}
	
	private Connection open(String url) throws IOException
	{
		sender = Connector.open(url);
		// stop may have run while open was blocked. The new connection stays in sender, and the
		// finally block of run closes it.
		if (aborted)
			throw new IOException("Отправка прервана");
		return sender;
	}
	
	private void closeSender()
	{
		// The field is cleared before closing, so a later call finds null and does nothing.
		Connection c = sender;
		sender = null;
		if (c != null)
			try
			{
				c.close();
			}
			catch (IOException e) 
			{}
	}
	
	// команда SMTP (null - только ответ); ответ должен начинаться с кода expected
	private void command(String line, String expected) throws IOException
	{
		if (line != null)
		{
			out.write((line + "\r\n").getBytes("UTF-8"));
			out.flush();
		}
		
		String reply;
		do
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// Reads one line up to LF and drops CR. End of stream before LF is an error.
			while ((b = in.read()) != '\n')
			{
				if (b < 0)
					throw new IOException("SMTP сервер закрыл соединение");
				if (b != '\r')
					bytes.write(b);
			}
			reply = new String(bytes.toByteArray(), "UTF-8");
		}
		while (reply.length() > 3 && reply.charAt(3) == '-');
		
		if (!reply.startsWith(expected))
			throw new IOException("SMTP: " + reply);
	}
	
	// :prefix: и :phone: заменяются префиксом и остатком номера
	private static String fill(String template, String prefix, String phone)
	{
		return replace(replace(template, ":prefix:", prefix), ":phone:", phone);
	}
	
	private static String replace(String text, String key, String value)
	{
		StringBuffer result = new StringBuffer();
		int i = 0;
		int j;
		// Replaces every occurrence. The search resumes after each inserted value, so a value that
		// contains the key is not replaced again.
		while ((j = text.indexOf(key, i)) >= 0)
		{
			result.append(text.substring(i, j)).append(value);
			i = j + key.length();
		}
		return result.append(text.substring(i)).toString();
	}
	
	// байты текста в windows-1251 или UTF-8
	private static byte[] getBytes(String text, boolean win) throws IOException
	{
		if (!win)
			return text.getBytes("UTF-8");
		
		byte[] result = new byte[text.length()];
		for (int i = 0; i < result.length; i++)
		{
			char c = text.charAt(i);
			// 'А' through 'я' map in order onto 0xC0 and up, Ё and ё get their own codes, and any
			// other non-ASCII char becomes '?'. Example: 'Д' is 'А'+4, giving 0xC4.
			result[i] = (byte) (c < 128 ? c : c >= 'А' && c <= 'я' ? c - 'А' + 0xC0 
					: c == 'Ё' ? 0xA8 : c == 'ё' ? 0xB8 : '?');
		}
		return result;
	}
	
	// каждый байт как символ, для поиска одних байтов в других
	private static String chars(byte[] bytes)
	{
		StringBuffer result = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++)
			result.append((char) (bytes[i] & 0xFF));
		return result.toString();
	}
	
	private static String urlEncode(byte[] bytes)
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			// Letters, digits and -_.* are kept, a space becomes '+', and every other byte becomes
			// '%' plus two upper-case hex digits. Example: ',' is 0x2C, giving %2C.
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0)
				result.append((char) b);
			else
			if (b == ' ')
				result.append('+');
			else
				result.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
		}
		return result.toString();
	}
	
	private static String base64(String text) throws IOException
	{
		byte[] b = text.getBytes("UTF-8");
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < b.length; i += 3)
		{
			int n = (b[i] & 0xFF) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xFF) << 8 : 0) 
					| (i + 2 < b.length ? b[i + 2] & 0xFF : 0);
			for (int k = 0; k < 4; k++)
				result.append(i + k - 1 < b.length ? BASE64.charAt(n >> (18 - 6 * k) & 63) : '=');
		}
		return result.toString();
	}
}

/*
 * Drives the message box and the settings form through the midlet's command handler, then checks
 * what survives a restart. Each test begins with start, which clears the static settings and
 * launches on empty record stores. restart shows which values really came back from storage.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MessageBoxTest extends EmulatorTestCase
{
	@Test
	public void firstStartAsksSettingsAndSecondStartKeepsThem()
	{
		start();
		Form form = shown(Form.class);
		assertEquals("Настройки", form.getTitle());
		settings("sig", "5", "me@example.org", "127.0.0.1:2525", "user", "secret");
		// A fresh message is expected to be a newline followed by the signature.
		assertEquals("\nsig", midlet.mainForm.getString());

		restart();
		// Once settings exist, the second start opens the message box directly instead of the
		// settings form.
		assertSame(midlet.mainForm, shown(TextBox.class));
		assertEquals("\nsig", midlet.mainForm.getString());
		assertEquals("sig", AppStorage.getSignature());
		assertEquals(5, AppStorage.maxPhones);
		assertEquals("me@example.org", AppStorage.getEmail());
		assertEquals("127.0.0.1:2525", AppStorage.getSmtpHost());
		assertEquals("user", AppStorage.getSmtpLogin());
		assertEquals("secret", AppStorage.getSmtpPassword());
	}

	@Test
	public void cancelKeepsSettingsAndEmptyPhoneCountIsZero()
	{
		start();
		settings("sig", "7", null, null, null, null);
		Form form = openSettings();
		((TextField) form.get(0)).setString("other");
		((TextField) form.get(1)).setString("9");
		// Cancel must leave the earlier values in place even though other values were typed.
		midlet.commandAction(SMSSend.cancelCommand, form);
		assertSame(midlet.mainForm, shown(TextBox.class));
		assertEquals("sig", AppStorage.getSignature());
		assertEquals(7, AppStorage.maxPhones);

		// An empty phone limit is read as 0.
		settings(null, "", null, null, null, null);
		assertEquals(0, AppStorage.maxPhones);
	}

	@Test
	public void titleCountsTheMessagesTheTextNeeds()
	{
		start();
		String max = "/" + midlet.mainForm.getMaxSize() + "-";
		midlet.mainForm.setString("a".repeat(160));
		// A timer task updates the title, so each check waits. 160 ASCII characters fit one SMS,
		// 71 Cyrillic characters need two parts of 70, and an empty text still shows 1.
		waitFor(() -> midlet.mainForm.getTitle().equals("160" + max + "1 СМС"));
		midlet.mainForm.setString("я".repeat(71));
		waitFor(() -> midlet.mainForm.getTitle().equals("71" + max + "2 СМС"));
		midlet.mainForm.setString("");
		waitFor(() -> midlet.mainForm.getTitle().equals("0" + max + "1 СМС"));
	}

	@Test
	public void translitTurnsRussianLettersLatin()
	{
		start();
		midlet.mainForm.setString("Щука и Ёж, 7!");
		midlet.commandAction(SMSSend.translitCommand, midlet.mainForm);
		// Щ becomes Sch, Ё becomes E and ж becomes zh. The comma, the digit and the exclamation
		// mark are kept.
		assertEquals("Schuka i Ezh, 7!", midlet.mainForm.getString());
	}

	@Test
	public void infoShowsItsAlert()
	{
		start();
		midlet.commandAction(SMSSend.infoCommand, midlet.mainForm);
		assertEquals("Информация", shown(Alert.class).getTitle());
	}

	@Test
	public void exitKeepsOnlyAnUnsentMessage()
	{
		start();
		settings("sig", null, null, null, null, null);
		midlet.mainForm.setString("hello");
		restart();
		assertEquals("hello", midlet.mainForm.getString());

		midlet.mainForm.setString("sig");
		restart();
		assertEquals("\nsig", midlet.mainForm.getString());

		midlet.mainForm.setString("");
		restart();
		assertEquals("\nsig", midlet.mainForm.getString());
	}
}

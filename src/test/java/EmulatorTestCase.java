import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs SMSSend in MicroEmulator, headless, on in-memory record stores.
public abstract class EmulatorTestCase
{
	protected SMSSend midlet;

	static
	{
		System.setProperty("java.awt.headless", "true");
	}

	// a first start, on empty record stores
	protected void start()
	{
		clearStatics();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SMSSend"});
		midlet = (SMSSend) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display.getCurrent() != null);
	}

	// Выход, so that the next start does not end this SMSSend over its record stores
	@After
	public void exit()
	{
		if (midlet != null)
			midlet.commandAction(SMSSend.exitCommand, midlet.mainForm);
	}

	// Выход, then a new start on the same record stores, with nothing left in memory
	protected void restart()
	{
		exit();
		clearStatics();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = (SMSSend) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> midlet.display.getCurrent() != null);
	}

	private static void clearStatics()
	{
		AppStorage.needSetup = true;
		AppStorage.maxPhones = 20;
		AppStorage.setSignature("");
		AppStorage.setUnsentMsg("");
		AppStorage.setEmail("");
		AppStorage.setSmtpHost("");
		AppStorage.setSmtpLogin("");
		AppStorage.setSmtpPassword("");
	}

	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	// waits until the display shows a screen of that class, and returns it
	@SuppressWarnings("unchecked")
	protected <T extends Displayable> T shown(Class<T> type)
	{
		waitFor(() -> type.isInstance(midlet.display.getCurrent()));
		return (T) midlet.display.getCurrent();
	}

	// one of SMSSend's private fields
	protected Object field(String name) throws Exception
	{
		Field f = SMSSend.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(midlet);
	}

	protected Form openSettings()
	{
		Displayable before = midlet.display.getCurrent();
		midlet.commandAction(SMSSend.settingsCommand, before);
		waitFor(() -> midlet.display.getCurrent() != before && midlet.display.getCurrent() instanceof Form);
		return (Form) midlet.display.getCurrent();
	}

	// opens Settings, types the six values (null: as it was) and presses OK
	protected void settings(String signature, String maxPhones, String email, String smtp, String login,
			String password)
	{
		Form form = openSettings();
		String[] values = {signature, maxPhones, email, smtp, null, login, password};
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				((TextField) form.get(i)).setString(values[i]);
		midlet.commandAction(SMSSend.okCommand, form);
		shown(TextBox.class);
	}

	protected static String[] profile(int index)
	{
		return (String[]) AppStorage.profiles.elementAt(index);
	}

	// types a number in the phone list, checks the stored numbers at these places and sends
	protected SendForm startSend(String number, int... checked) throws Exception
	{
		midlet.commandAction(SMSSend.sendCommand, midlet.mainForm);
		PhoneList phones = shown(PhoneList.class);
		((TextField) phones.get(0)).setString(number);
		for (int i : checked)
			((ChoiceGroup) phones.get(2)).setSelectedIndex(i, true);
		midlet.commandAction(SMSSend.sendCommand, phones);
		return (SendForm) field("sendForm");
	}

	// the same, and waits for the send to end
	protected SendForm send(String number, int... checked) throws Exception
	{
		SendForm form = startSend(number, checked);
		waitFor(() -> form.worker == null);
		return form;
	}

	// the reason a send failed, once its error alert shows
	protected String error(SendForm form)
	{
		String message = form.statusItem.getText();
		waitFor(() -> midlet.display.getCurrent() instanceof Alert
				&& message.equals(((Alert) midlet.display.getCurrent()).getString()));
		return message;
	}
}

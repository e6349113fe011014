/*
 * Checks how the phone screen builds the selected numbers and how typed numbers are stored across
 * sends and restarts.
 */
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PhoneListTest extends EmulatorTestCase
{
	@Test
	public void typedAndCheckedNumbersAreSentAndTheTypedOneIsStoredFirst() throws Exception
	{
		start();
		// no profile takes these numbers: the sends fail, and the numbers are stored all the same
		send("111");
		send("222");

		midlet.commandAction(SMSSend.sendCommand, midlet.mainForm);
		PhoneList phones = shown(PhoneList.class);
		((TextField) phones.get(0)).setString("333");
		((TextField) phones.get(1)).setString("Вася");
		((ChoiceGroup) phones.get(2)).setSelectedIndex(1, true);
		// Item 1 is 111, the older stored number, because each new number goes first. It is joined
		// after the typed number with the separator.
		assertEquals("333;111", midlet.getSelectedPhones());
		midlet.commandAction(SMSSend.sendCommand, phones);

		restart();
		assertEquals(3, AppStorage.phoneCount);
		assertArrayEquals(new String[] {"333", "222", "111"}, 
				Arrays.copyOf(AppStorage.phoneNumbers, 3));
		assertEquals("Вася", AppStorage.contactNames[0]);
	}

	@Test
	public void theOldestNumberFallsOffAndNothingChosenGivesNoNumber() throws Exception
	{
		start();
		settings(null, "2", null, null, null, null);
		send("111");
		send("222");
		send("333");
		// With a limit of 2, the third number pushes 111 out.
		assertEquals(2, AppStorage.phoneCount);
		assertArrayEquals(new String[] {"333", "222"}, Arrays.copyOf(AppStorage.phoneNumbers, 2));

		midlet.commandAction(SMSSend.sendCommand, midlet.mainForm);
		shown(PhoneList.class);
		// The phone screen reopens with an empty field and no checks, so nothing is selected.
		assertEquals("", midlet.getSelectedPhones());
	}
}

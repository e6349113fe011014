/*
 * Edits profiles through the profile list and edit form, then restarts to check what was stored.
 * profiles() fires the profiles command and reads the private profileForm field by reflection.
 * edit selects a row, fires the list's select command, and waits until the screen title equals
 * that profile's name, which is the title the edit form gets.
 */
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ProfileFormTest extends EmulatorTestCase
{
	private ProfileForm profiles() throws Exception
	{
		midlet.commandAction(SMSSend.profilesCommand, midlet.mainForm);
		return (ProfileForm) field("profileForm");
	}

	private Form edit(ProfileForm profiles, int index)
	{
		profiles.form.setSelectedIndex(index, true);
		profiles.commandAction(List.SELECT_COMMAND, profiles.form);
		waitFor(() -> profile(index)[0].equals(midlet.display.getCurrent().getTitle()));
		return (Form) midlet.display.getCurrent();
	}

	// the two new prefixes lead the table, ahead of "7" and "#"
	private static void assertPrefixesOfProfile3()
	{
		assertEquals(9, AppStorage.prefixCount);
		assertEquals(new HashSet<String>(Arrays.asList("7916", "7903")),
				new HashSet<String>(Arrays.asList(AppStorage.prefixes[0], AppStorage.prefixes[1])));
		// Both new prefixes, typed as one field split at '#', must point to profile 3.
		assertEquals(3, AppStorage.prefixProfiles[0]);
		assertEquals(3, AppStorage.prefixProfiles[1]);
	}

	@Test
	public void renamedProfileWithPrefixesIsSavedAndReloaded() throws Exception
	{
		start();
		ProfileForm profiles = profiles();
		Form form = edit(profiles, 3);
		((TextField) form.get(0)).setString("Мой");
		((TextField) form.get(1)).setString("7916#7903");
		profiles.commandAction(SMSSend.okCommand, form);
		assertSame(profiles.form, shown(List.class));
		assertEquals("Мой", profiles.form.getString(3));
		assertPrefixesOfProfile3();

		restart();
		assertEquals("Мой", profile(3)[0]);
		assertPrefixesOfProfile3();
	}

	@Test
	public void uncheckedFlagStaysAndBackKeepsTheProfile() throws Exception
	{
		start();
		ProfileForm profiles = profiles();
		Form form = edit(profiles, 0);
		((ChoiceGroup) form.get(8)).setSelectedIndex(0, false);
		profiles.commandAction(SMSSend.okCommand, form);
		restart();
		assertEquals("0", profile(0)[8]);
		assertEquals("1", profile(0)[3]);

		profiles = profiles();
		form = edit(profiles, 0);
		assertFalse(((ChoiceGroup) form.get(8)).isSelected(0));
		((TextField) form.get(2)).setString("10");
		// Back from the edit form discards the typed length, so the stored value stays 300.
		profiles.commandAction(SMSSend.backCommand, form);
		assertSame(profiles.form, shown(List.class));
		assertEquals("300", profile(0)[2]);

		// Back from the list returns to the main message box.
		profiles.commandAction(SMSSend.backCommand, profiles.form);
		assertSame(midlet.mainForm, shown(TextBox.class));
	}
}

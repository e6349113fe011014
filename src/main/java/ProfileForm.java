/*
 * Lets the user rename and edit the profiles in AppStorage.profiles. A list shows each profile's
 * field 0; choosing a row builds an edit form with one item per label, and OK copies the items
 * back. profile is the same array object held in the vector, so writing into it changes the stored
 * profile before saveOptions persists it. The profile and items fields carry the edited state from
 * edit to commandAction, and the static midlet must be set before any command arrives.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// редактор интернет-профилей: список профилей и форма одного профиля
public class ProfileForm implements CommandListener 
{
	public static SMSSend midlet;
	
	// подписи 13 полей профиля
	private static final String[] LABELS = 
	{
		"Название", "Префиксы", "Длина сообщения", "Через WAP", "Адрес e-mail", "Тема письма", 
		"URL", "Данные запроса", "Win-кодировка", "Ответ при успехе", "Транслит", "Referer", 
		"GET-запрос"
	};
	
	public  List     form;			// список профилей
	private Item[]   items;
	private String[] profile;		// редактируемый профиль
	
	public ProfileForm()
	{
		form = new List("Профили", Choice.IMPLICIT);
		
		for (int i = 0; i < AppStorage.profiles.size(); i++)
			form.append(((String[]) AppStorage.profiles.elementAt(i))[0], null);
		
		form.addCommand(SMSSend.backCommand);
		form.setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if (d == form)
		{
			if (c == List.SELECT_COMMAND)
				edit(form.getSelectedIndex());
			else
			if (c == SMSSend.backCommand)
				midlet.display.setCurrent(midlet.mainForm);
		}
		else
		{
			// Any screen other than the list is taken as the edit form. OK writes the items back
			// in label order, with checkboxes as "1" or "0", and renames the list row at the
			// still-selected index. Back discards the edits.
			if (c == SMSSend.okCommand)
			{
				for (int i = 0; i < items.length; i++)
					if (items[i] instanceof TextField)
						profile[i] = ((TextField) items[i]).getString();
					else
						profile[i] = ((ChoiceGroup) items[i]).isSelected(0) ? "1" : "0";
				
				AppStorage.saveOptions();
				form.set(form.getSelectedIndex(), profile[0], null);
			}
			
			midlet.display.setCurrent(form);
		}
	}
	
	// форма полей профиля: флаги 3, 8, 10, 12 - галочки, длина - число
	private void edit(int index)
	{
		profile = (String[]) AppStorage.profiles.elementAt(index);
		Form editForm = new Form(profile[0]);
		items = new Item[LABELS.length];
		
		for (int i = 0; i < LABELS.length; i++)
		{
			// Indexes 3, 8, 10 and 12 hold flags compared with "1" and become single checkboxes.
			// Every other field becomes a text field whose size is at least the current value's
			// length, so a longer value is not cut. Field 2 accepts digits only.
			if (i == 3 || i == 8 || i == 10 || i == 12)
			{
				ChoiceGroup flag = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { LABELS[i] }, null);
				flag.setSelectedIndex(0, profile[i].equals("1"));
				items[i] = flag;
			}
			else
				items[i] = new TextField(LABELS[i], profile[i], Math.max(255, profile[i].length()), 
						i == 2 ? TextField.NUMERIC : TextField.ANY);
			
			editForm.append(items[i]);
		}
		
		editForm.addCommand(SMSSend.okCommand);
		editForm.addCommand(SMSSend.backCommand);
		editForm.setCommandListener(this);
		midlet.display.setCurrent(editForm);
	}
}

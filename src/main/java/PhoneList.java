/*
 * Builds the phone choice screen from a field for a new number, a field for a name, and a
 * multiple-choice group whose items match the stored numbers and names in AppStorage one for one,
 * by index. getSelected reads the typed number and the checked items. refresh puts a new typed
 * number at the front of the shared arrays. Both refresh and reset rebuild the group, which clears
 * every check, so a selection must be read before either is called.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// выбор телефонов: новый номер и сохраненные номера
public class PhoneList extends Form 
{
	// разделитель номеров в строке getSelected
	public static final String SEPARATOR = ";";
	
	private TextField   fPhone;
	private TextField   fName;
	private ChoiceGroup phones;
	
	public PhoneList()
	{
		super("Телефоны");
		
		fPhone = new TextField("Новый номер", "", 20, TextField.PHONENUMBER);
		fName  = new TextField("Имя", "", 55, TextField.ANY);
		phones = new ChoiceGroup("Сохраненные", Choice.MULTIPLE);
		
		append(fPhone);
		append(fName);
		append(phones);
		
		fillPhones();
	}
	
	// введенный номер и отмеченные сохраненные номера через SEPARATOR
	public String getSelected()
	{
		StringBuffer result = new StringBuffer(fPhone.getString().trim());
		
		for (int i = 0; i < phones.size(); i++)
			if (phones.isSelected(i))
			{
				if (result.length() > 0)
					result.append(SEPARATOR);
				// Item i was built by fillPhones from phoneNumbers[i], so the index maps straight
				// to the stored number. The separator is skipped while nothing has been added yet,
				// so an empty typed field gives no leading ';'.
				result.append(AppStorage.phoneNumbers[i]);
			}
		
		return result.toString();
	}
	
	// очистка полей, отметки снимаются
	public void reset()
	{
		fPhone.setString("");
		fName.setString("");
		fillPhones();
	}
	
	// новый номер сохраняется первым, самый старый вытесняется
	public void refresh()
	{
		String number = fPhone.getString().trim();
		
		int limit = Math.min(AppStorage.maxPhones, AppStorage.phoneNumbers.length);
		// An empty number, a limit of 0 or a number already stored leaves the arrays unchanged. A
		// duplicate is not moved to the front.
		if (number.length() > 0 && limit > 0 && !isStored(number))
		{
			// Keeps at most limit-1 old entries, and names shift together with numbers. Example:
			// limit 2, stored 222 and 111, new 333 gives count 1, so only 222 shifts to slot 1,
			// 111 is dropped, and the arrays hold 333, 222.
			int count = Math.min(AppStorage.phoneCount, limit - 1);
			
			System.arraycopy(AppStorage.phoneNumbers, 0, AppStorage.phoneNumbers, 1, count);
			System.arraycopy(AppStorage.contactNames, 0, AppStorage.contactNames, 1, count);
			
			AppStorage.phoneNumbers[0] = number;
			AppStorage.contactNames[0] = fName.getString().trim();
			AppStorage.phoneCount = count + 1;
		}
		
		fillPhones();
	}
	
	private boolean isStored(String number)
	{
		for (int i = 0; i < AppStorage.phoneCount; i++)
			if (AppStorage.phoneNumbers[i].equals(number))
				return true;
		
		return false;
	}
	
	private void fillPhones()
	{
		phones.deleteAll();
		
		for (int i = 0; i < AppStorage.phoneCount; i++)
		{
			String name = AppStorage.contactNames[i];
			phones.append(name.length() > 0 ? name + " " + AppStorage.phoneNumbers[i] 
					: AppStorage.phoneNumbers[i], null);
		}
	}
}

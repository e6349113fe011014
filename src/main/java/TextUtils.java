// преобразования текста: число из настроек, транслитерация
public final class TextUtils 
{
	private static final String RUSSIAN = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
	private static final String UPPER_RUSSIAN = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
	
	// латинские буквы для каждой русской, в порядке RUSSIAN
	private static final String[] LATIN = 
	{
		"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "j", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "h", "c", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"
	};
	
	// число из поля настроек; пустое, нечитаемое или отрицательное дает 0
	public static final int parseCount(String text)
	{
		try
		{
			int count = Integer.parseInt(text.trim());
			return count < 0 ? 0 : count;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	// русские буквы заменяются латинскими, остальные символы не меняются
	public static final String transliterate(String text)
	{
		StringBuffer result = new StringBuffer(text.length());
		
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int k = RUSSIAN.indexOf(c);
			
			if (k >= 0)
				result.append(LATIN[k]);
			else
			if ((k = UPPER_RUSSIAN.indexOf(c)) >= 0)
			{
				String latin = LATIN[k];
				if (latin.length() > 0)
					result.append(latin.substring(0, 1).toUpperCase()).append(latin.substring(1));
			}
			else
				result.append(c);
		}
		
		return result.toString();
	}
}

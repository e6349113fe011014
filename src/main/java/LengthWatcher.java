import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

// показывает в заголовке длину сообщения и число СМС, нужных для него
public class LengthWatcher extends TimerTask 
{
	private TextBox box;
	private int     maxSize;
	private int     length = -1;	// длина при последней проверке
	
	public LengthWatcher(TextBox box, int maxSize)
	{
		this.box = box;
		this.maxSize = maxSize;
	}
	
	public void run()
	{
		String text = box.getString();
		if (text.length() == length)
			return;
		
		length = text.length();
		
		// 160 символов в СМС, если все они 7-битные, иначе 70
		int partSize = 160;
		for (int i = 0; i < length; i++)
			if (text.charAt(i) > 127)
			{
				partSize = 70;
				break;
			}
		
		int count = (length + partSize - 1) / partSize;
		box.setTitle(length + "/" + maxSize + "-" + (count > 0 ? count : 1) + " СМС");
	}
}

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// класс программы, главное окно
public class SMSSend extends MIDlet implements CommandListener 
{
	public  String    savedText = "";
	public  Display   display   = Display.getDisplay(this);
	
	// рабочие окна, переключаются по мере надобности
	public  TextBox   mainForm;

	public 	static final Command sendCommand  	   = new Command("Послать", Command.OK,     0);
	public 	static final Command translitCommand   = new Command("Транслит", Command.SCREEN, 1);
	public 	static final Command profilesCommand   = new Command("Профили", Command.SCREEN, 2);
	public 	static final Command settingsCommand   = new Command("Настройки", Command.SCREEN, 3);
	public 	static final Command infoCommand 	   = new Command("Информация", Command.SCREEN, 4);
	public	static final Command exitCommand       = new Command("Выход",   Command.BACK,   5);
	public	static final Command exitCommandAlt    = new Command("Выход",   Command.SCREEN, 0);
	public	static final Command backCommand       = new Command("Назад",   Command.BACK,   1);
	public	static final Command okCommand         = new Command("OK",      Command.SCREEN, 0);
	public	static final Command cancelCommand     = new Command("Отмена",  Command.BACK,   1);
	    	
    private PhoneList phonebook;			// список телефонных номеров
    private Form 	  settingsForm;			// настройки
    private ProfileForm profileForm;		// редактор интернет-профилей
	private SendForm  sendForm;				// форма отсылки сообщений    

    private Timer timer;					// таймер проверки длины сообщения
    									
    private TextField   fSignature;
    private TextField   fMaxPhones;   
    private TextField   fEmail;        
    private TextField   fSmtpHost;  
    private TextField   fLogin;  
    private TextField   fPass;  
    
    private int maxSize;
    
    // конструктор
    public SMSSend() 
    {
    	// These back-references must be set before any SendForm or ProfileForm is built.
    	SendForm.midlet = this;
    	ProfileForm.midlet = this;
    	
    	// загрузка данных из постоянной памяти
    	AppStorage.loadOptions();
        AppStorage.loadPhonebook(); 
        
        // если нет профилей, создается набор по умолчанию
        if (AppStorage.profiles.size() == 0)            
        	AppStorage.addDefaultProfiles();
        
        // формирование основной формы
        phonebook = new PhoneList();
        sendForm  = null;

        String smsText = AppStorage.getUnsentMsg();
        int length = smsText.length();
                
        // With no kept message the box starts with the signature after an empty first line, e.g.
        // signature "sig" gives "\nsig".
        if (length == 0)
        {
            smsText = AppStorage.getSignature();
            if (smsText.length() > 0)
            	smsText = '\n' + smsText;
        }
        // 9999 is only requested; the device may grant less, so the real limit is read back with
        // getMaxSize.
        mainForm = new TextBox(null, smsText, 9999, TextField.ANY);
        mainForm.addCommand(sendCommand);
        mainForm.addCommand(translitCommand);
        
        mainForm.addCommand(settingsCommand);
        mainForm.addCommand(profilesCommand);
        mainForm.addCommand(infoCommand);
        mainForm.addCommand(exitCommand);
        
        phonebook.addCommand(sendCommand);
        phonebook.addCommand(backCommand);
                
        mainForm.setCommandListener(this);
        phonebook.setCommandListener(this);
        
        maxSize = mainForm.getMaxSize();
        // The count uses the restored message length, so it starts at 0 when only the signature
        // was inserted.
        mainForm.setTitle(length + "/" + maxSize + "-1 СМС");
        
        if (AppStorage.needSetup) // первый запуск
        	showSettings();
        else
        	display.setCurrent(mainForm);
	}

    // запуск программы
    public final void startApp() 
    {
        // A new timer is created on each start, as pauseApp and destroyApp cancel the last one, and
        // checks the length every 100 ms after a 100 ms delay.
        timer = new Timer();      
        // проверка длины сообщения каждые 100 мсек
        timer.schedule(new LengthWatcher(mainForm, maxSize), 100L, 100L); 
    }

    public final void pauseApp() 
    {
        timer.cancel();
    }

    // завершение программы
    public final void destroyApp(boolean destroy) 
    {
        // сохранение введенного смс на время выхода, если оно непустое и бывает изменено
        String t = getInputText();
        // The text is stored only if it is not empty, not equal to savedText and not the signature
        // alone, bare or after the empty first line that a new box puts before it; otherwise the
        // stored message is cleared so the next start shows the signature again.
        if (!(t.equals(savedText) ||
              t.equals(AppStorage.getSignature()) ||
              t.equals('\n' + AppStorage.getSignature()) ||
              t.length() == 0))             
        	AppStorage.setUnsentMsg(t);
        else
        	AppStorage.setUnsentMsg("");

        // The unsent message is written into the PHONEBOOK record, so setUnsentMsg above must run
        // before savePhonebook.
        AppStorage.savePhonebook();
        
        if (sendForm != null)
        	sendForm.stop();
        if (timer != null)
        	timer.cancel();
    }

    // обработчик комманд   
    public final void commandAction(Command c, Displayable d) 
    {
    	// Every exception raised while handling a command is shown in an error alert here.
    	try {
	        // notifyDestroyed does not call destroyApp, so it is called here to save the message
	        // and phonebook first.
	        if (c == exitCommandAlt || c == exitCommand)
	        {
				destroyApp(false);
			    notifyDestroyed();
	        }
	        else
	        if (c == settingsCommand)
	        {
	        	showSettings();
	        }
	        else
	        if (c.getCommandType() == Command.OK && d == mainForm)            
	        {
	        	phonebook.reset();
	            display.setCurrent(phonebook);
	        }
	        else
	        if (c == profilesCommand)
	        {
	        	// A new form is built each time so it reflects the current profiles.
	        	profileForm = new ProfileForm();
	        	display.setCurrent(profileForm.form);
	        }
	        else
	        if (c == okCommand)      // сохранение настроек, переход к основной форме
	        {
	            AppStorage.setSignature(fSignature.getString());

	            // Lowering the limit trims phoneCount, so savePhonebook writes no more pairs than
	            // the new limit; the arrays keep their length until the next loadPhonebook.
	            AppStorage.maxPhones = TextUtils.parseCount(fMaxPhones.getString());
	            if (AppStorage.maxPhones < AppStorage.phoneCount)
	            	AppStorage.phoneCount = AppStorage.maxPhones;            
	  
	            AppStorage.setEmail(fEmail.getString().trim());            
	            AppStorage.setSmtpHost(fSmtpHost.getString().trim());  
	            AppStorage.setSmtpLogin(fLogin.getString());
	            AppStorage.setSmtpPassword(fPass.getString());

	            AppStorage.saveOptions();
	            
	            // An empty box, as on the first start, gets the signature after an empty first line.
	            if (getInputText().length() == 0 && AppStorage.getSignature().length() > 0)
	            	mainForm.setString('\n' + AppStorage.getSignature());
	            
	            display.setCurrent(mainForm);
	            settingsForm = null;
	        }
	        else
	        if (c == translitCommand)
	        {
	        	mainForm.setString(TextUtils.transliterate(mainForm.getString()));
	        }
	        else
	        if (c == backCommand)
	        {
	            if (d == phonebook)     // возврат из списка телефонов
	            {
	                display.setCurrent(mainForm);
	            }
	            else
	            if (sendForm != null && d == sendForm)      // возврат из формы отсылки
	            {
	            	// With neither sender nor worker present nothing is being sent and Back leaves
	            	// the form; otherwise Back aborts the send and stays on the form to show the
	            	// status.
	            	if (sendForm.sender == null && sendForm.worker == null)
	            	{
	            		display.setCurrent(mainForm);
	            		sendForm = null;
	            	}
	            	else
	            	{
	            		sendForm.aborted = true;
	            		sendForm.stop();
	            		sendForm.statusItem.setLabel(null);
	            		sendForm.statusItem.setText("Отправка прервана");
	            	}
	            }
	        }
	        else
	        if (c == sendCommand)    // выбор телефонов, отсылка
	        {
	            if (d == phonebook)
	            {
					startSend();
					// Lets other threads run before the phone list is refreshed.
					Thread.yield();
	                phonebook.refresh();
	            }
	            else                // возврат из списка телефонов
	                display.setCurrent(phonebook);
	        }
	        else
	        if (c == cancelCommand) // отмена в настройках, переход к основной форме
	        {
	            display.setCurrent(mainForm);
	        }
	        else
	        if (c == infoCommand) // информация
	        {
	        	showInfo();
	        }
    	}
    	catch (Exception e)
    	{
    		showError(e.toString());
    	}
    }    

    public final String getSelectedPhones()
    {
        return phonebook.getSelected();
    }
    
    public final String getInputText()
    {
        return mainForm.getString();
    }
    
    // окно настроек
    private void showSettings()
    {
    	settingsForm = new Form("Настройки");

    	fSignature = new TextField("Подпись", AppStorage.getSignature(), 
                55, TextField.ANY);
    	// Three numeric digits keep the entry between 0 and 999.
    	fMaxPhones = new TextField("Хранить телефонов", String.valueOf(AppStorage.maxPhones), 
                3, TextField.NUMERIC);

        fEmail 	      = new TextField("Ваш E-Mail", AppStorage.getEmail(), 
                255, TextField.EMAILADDR);
        
        fSmtpHost = new TextField("SMTP сервер", AppStorage.getSmtpHost(), 
                255, TextField.URL);
        
        StringItem t = new StringItem(null, "Аутентификация SMTP:");
        fLogin  = new TextField("Логин", AppStorage.getSmtpLogin(), 
                55, TextField.URL);

        fPass   = new TextField("Пароль", AppStorage.getSmtpPassword(), 
                55, TextField.PASSWORD);

        settingsForm.append(fSignature);
        settingsForm.append(fMaxPhones);
        settingsForm.append(fEmail);
        settingsForm.append(fSmtpHost);
        settingsForm.append(t);
        settingsForm.append(fLogin);
        settingsForm.append(fPass);

        settingsForm.addCommand(okCommand);
        settingsForm.addCommand(cancelCommand);
        settingsForm.setCommandListener(this);
        
        display.setCurrent(settingsForm);
    }       
    
    public final void showError(String message)
    {
    	Alert a = new Alert("Ошибка");
    	a.setType(AlertType.ERROR);
    	a.setString(message);
    	// The alert stays until the user dismisses it.
    	a.setTimeout(Alert.FOREVER);
    	display.setCurrent(a);
    }
    
    // запуск процесса отсылки сообщений
    private void startSend()
    {
    	savedText = "";
    	sendForm = new SendForm(getSelectedPhones(), getInputText());    	
    }
    
    public final void showInfo()
    {
    	// Выводит сообщение в виде информации программы:
        Alert a = new Alert("Информация");
    	a.setString("Перед работой с программой, в настройках профиля siemens-club надо снять галочку с Win-кодировки.");
    	a.setTimeout(Alert.FOREVER);
    	display.setCurrent(a);
    }
}

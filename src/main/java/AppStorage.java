/*
 * Keeps the program's settings and phonebook in the static fields below and saves them between
 * sessions in two MIDP record stores, "OPTIONS" and "PHONEBOOK". Each store holds one record of
 * DataOutputStream data: a UTF key followed by its value, read back pair by pair until end of
 * data. loadOptions must run before anything uses profiles, because it creates that Vector.
 * saveOptions and addDefaultProfiles rebuild the prefix table from field 1 of each 13-field
 * profile, splitting on '#' and sorting by descending length. loadPhonebook sizes its arrays from
 * maxPhones, so it has to follow loadOptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// класс для хранения параметров программы между сессиями работы
public final class AppStorage 
{
	/**
	 * The setters turn null into "", so these fields are never null when saveOptions or
	 * savePhonebook passes them to writeUTF.
	 */
	private static String unsentMsg = "";
    private static String signature = "";
	private static String email     = "";       
	private static String smtpHost  = "";  
	private static String smtpLogin = "";
	private static String smtpPassword = "";
	
	public static int maxPhones = 20;	// максимальное число сохраняемых номеров
	public static int phoneCount = 0;   // текущее число
	
    // информация о профилях
    public static  int[]	 	       	prefixProfiles;
    /**
     * Number of entries in use in prefixes and prefixProfiles; addPrefixes starts a new table when
     * this is 0, so callers reset it before rebuilding.
     */
    public static  int 			       	prefixCount = 0;
    /**
     * Sized to maxPhones by loadPhonebook; only the first phoneCount entries are in use, and
     * number i goes with contactNames[i].
     */
    public static  String[]	 	   	    phoneNumbers;
    public static  String[]	 	   	    contactNames;
    /**
     * Each element is a String[] of 13 profile fields; field 1 holds that profile's prefixes
     * separated by '#'.
     */
    public static  Vector    profiles;
    
    /**
     * Parallel to prefixProfiles: prefixes[i] came from the profile at index prefixProfiles[i] in
     * profiles.
     */
    public static  String[]	 	    	prefixes;
	
	// признак того, что надо сделать настройки (первый запуск)
	public static boolean needSetup = true;
	
    /**
     * Reads the first record of "OPTIONS" as key/value pairs; each key decides the type and number
     * of values that follow it, and the loop ends at end of data.
     */
    public static final void loadOptions()
    {
        // Created before the store is opened, so profiles is an empty Vector rather than null when
        // there is no store.
        profiles = new Vector();
        
    	try 
    	{
            // With false, a missing store throws RecordStoreException, which the outer catch
            // swallows, leaving needSetup true as on a first start.
            RecordStore store = RecordStore.openRecordStore("OPTIONS", false);
            try
            {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                // Only the first record is read; saveOptions always leaves exactly one.
                if (re.hasNextElement()) 
                {
                    byte []buf = store.getRecord(re.nextRecordId());
                    DataInputStream is = new DataInputStream(
                                         new ByteArrayInputStream(buf));  
                    
                    String name;
                    
                    // This loop ends only when EOFException is thrown at the end of the buffer.
                    while (true)
                    { 
                    	try
                    	{
                    		if ((name = is.readUTF()).equals("Signature"))
        	                    setSignature(is.readUTF());
        	                else
        	                	if (name.equals("MaxPhones"))
        	                	{
        		                    maxPhones = is.readInt();
        	                	}
        	                else
        	                	if (name.equals("E-Mail"))
        	                    setEmail(is.readUTF());
        	                else
        	                	if (name.equals("SMTP"))
        	                    setSmtpHost(is.readUTF());
        	                else
        	                	if (name.equals("SMTPLogin"))
        	                    setSmtpLogin(is.readUTF());
        	                else
        	                	if (name.equals("SMTPPass"))
        	                    setSmtpPassword(is.readUTF());
        	                else
        	                	if (name.equals("Profiles"))
        	                	{
        		                    // pc is the number of profiles and fc the number of fields in
        		                    // each; saveOptions always writes 13 for fc.
        		                    int pc = is.readInt();
        		                    int fc = is.readInt();

        		                    int k;
        		                    for (int i = 0; i < pc; i++)
        		                    {
        		                        // A profile is added only when the stored field count is
        		                        // 13.
        		                        if (fc == 13) // число полей в профиле
        		                        {         		                    		
        		                        	String[] p = new String[fc];

        		                            for (k = 0; k < fc; k++)
        		                                p[k] = is.readUTF();

        		                            profiles.addElement(p);
        		                        }
        		                    }
       		                    	
        		                    // The prefix table follows the profiles; it was sorted before
        		                    // saving, so it is loaded as it is without sorting again.
        		                    k = is.readInt();
        		                    prefixes = new String[k];
        		                    prefixProfiles = new int[k];
        		                    
        		                    for (int i = 0; i < k; i++)
        		                    {        		                        
        		                    	prefixes[i] = is.readUTF();
        		                        prefixProfiles[i] = is.readInt();
        		                    }
        		                    
       		                    	prefixCount = k;        		                    		                    	
        	                	}    
                    	}
                    	catch (EOFException e) 
                    	{
                            // Reaching the end of the record means every key was read, so the
                            // settings screen is not needed on this start.
                            is.close();
                            needSetup = false;
                            break;
                    	}
                    	catch (Exception e) 
                    	{}                    
                    }
                }
            }
            catch (Exception e) 
            {}
            
            // The inner catch swallows every error, so this close runs whether or not parsing
            // finished.
            store.closeRecordStore();
    	}
    	catch (RecordStoreException rse) 
    	{}
    }

    /**
     * Writes the settings in the key/value layout that loadOptions reads, rebuilding the prefix
     * table from the profiles on the way, and then replaces the stored record.
     */
    public static final void saveOptions() 
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);

        try
        {
            os.writeUTF("Signature");
            os.writeUTF(getSignature());
        	
            os.writeUTF("MaxPhones");
            os.writeInt(maxPhones);
            
            os.writeUTF("E-Mail");
            os.writeUTF(getEmail());
            
            os.writeUTF("SMTP");
            os.writeUTF(getSmtpHost());
            
            os.writeUTF("SMTPLogin");
            os.writeUTF(getSmtpLogin());

            os.writeUTF("SMTPPass");
            os.writeUTF(getSmtpPassword());

            os.writeUTF("Profiles");
            // Exactly 13 fields are written per profile; a profile array with fewer entries
            // throws, and the outer catch then drops the whole save.
            int fc = 13;
            int pc = profiles.size();
            
            // сколько профилей и переменных в каждом профиле
            os.writeInt(pc);	
            os.writeInt(fc);	
            
            // Reset so that addPrefixes builds the table again from the current profiles instead
            // of adding to the old one.
            prefixCount = 0;
            String[] p;
            
            for (int i = 0; i < pc; i++)
            { 
            	p = (String[]) profiles.elementAt(i);
            	for (int k = 0; k < fc; k++)
            		os.writeUTF(p[k]);
            	
            	// Field 1 "7#12" gives prefixes "7" and "12", both mapped to profile index i.
            	addPrefixes(p[1], i);
            }            
            
            // Skipped for an empty table, where sortPrefixes(0, -1) would read prefixes[0], which
            // does not exist.
            if (prefixCount > 0)
            	sortPrefixes(0, prefixCount - 1);
            	
            os.writeInt(prefixCount);

            for (int i = 0; i < prefixCount; i++)
            {
            	os.writeUTF(prefixes[i]);
                os.writeInt(prefixProfiles[i]);
            }

            os.close();           

            byte []b = bs.toByteArray();
            
            // Deleting and then creating the store leaves exactly one record, the one loadOptions
            // reads first; on the first save there is nothing to delete and the exception is
            // ignored.
            try { RecordStore.deleteRecordStore("OPTIONS"); }
            catch (RecordStoreException rse) 
            {}

            try
            {
                RecordStore store = RecordStore.openRecordStore("OPTIONS", true);
                try 
                {
                   store.addRecord(b, 0, b.length);
                } 
                finally
                {
                   // The finally block closes the store even when addRecord fails.
                   store.closeRecordStore();
                }
            } 
            catch (RecordStoreException rse) 
            {}
        }
        catch (Exception e) 
        {}        
    }

    // загрузка телефонной книги
    public static final void loadPhonebook() 
    {
    	// The arrays take the current maxPhones, so the value loaded by loadOptions, which the
    	// SMSSend constructor calls first, sets the capacity.
    	phoneCount = 0;
    	phoneNumbers = new String[maxPhones];
    	contactNames = new String[maxPhones];

    	try 
    	{
            RecordStore store = RecordStore.openRecordStore("PHONEBOOK", false);
            try
            {
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                if (re.hasNextElement()) 
                {
                    byte []buf = store.getRecord(re.nextRecordId());
                    DataInputStream is = new DataInputStream(
                                        new ByteArrayInputStream(buf));
                    
                    String name;
                    while (true)
                    { 
                    	try
                    	{
                    		// Record layout: "UnsentMsg" and the text, then "Phonebook" followed
                    		// by number/name pairs up to the end of the data.
                    		if ((name = is.readUTF()).equals("UnsentMsg"))       
        	                    setUnsentMsg(is.readUTF());
        	                else
        	                if (name.equals("Phonebook"))       
        	                {    	                	
			                    // At most maxPhones pairs are kept, even if the record holds more.
			                    while (phoneCount < maxPhones)
			                    {
			                    	phoneNumbers[phoneCount] = is.readUTF();
			                    	contactNames[phoneCount] = is.readUTF();
                                    // The count rises only after both the number and the name of a
                                    // pair have been read.
                                    phoneCount++;    
			                    }        	                	
        	                }
                    	}
                    	catch (EOFException e)    
                    	{
                            is.close();
                            break;
                    	}
                    	catch (Exception e) 
                    	{}         	                	
                    }    
                }
            }
            catch (Exception e) 
            {}
            
            store.closeRecordStore();            
    	}
    	catch (RecordStoreException rse) 
    	{}
    }        
    
    /**
     * Writes the same layout that loadPhonebook reads, with only the first phoneCount entries,
     * then replaces the stored record the same way saveOptions does.
     */
    public static final void savePhonebook() 
    {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);

        try
        {
            os.writeUTF("UnsentMsg");
            os.writeUTF(getUnsentMsg());

            os.writeUTF("Phonebook");      
            for (int i = 0; i < phoneCount; i++)
            {
            	os.writeUTF(phoneNumbers[i]);
            	os.writeUTF(contactNames[i]);
            }
            
            os.close();           

            byte b[] = bs.toByteArray();
            
            try { RecordStore.deleteRecordStore("PHONEBOOK"); }
            catch (RecordStoreException rse) 
            {}

            try
            {
                RecordStore store = RecordStore.openRecordStore("PHONEBOOK", true);
                try 
                {
                   store.addRecord(b, 0, b.length);
                } 
                finally
                {
                   store.closeRecordStore();
                }
            } 
            catch (RecordStoreException rse) 
            {}
        }
        catch (Exception e) 
        {}        
    }
    
	public static final String getSignature()
	{
		return signature;
	}
	
	public static final void setSignature(String _signature)
	{
		// null is stored as "", and the same rule holds for every setter below.
		signature = _signature == null ? "" : _signature;
	}
	
	public static final String getUnsentMsg()
	{
		return unsentMsg;
	}
	
	public static final void setUnsentMsg(String _unsentMsg)
	{
		unsentMsg = _unsentMsg == null ? "" : _unsentMsg;
	}
	
	public static final String getEmail()
	{
		return email;
	}
	
	public static final void setEmail(String _email)
	{
		email = _email == null ? "" : _email;
	}
	
	public static final String getSmtpHost()
	{
		return smtpHost;
	}
	
	public static final void setSmtpHost(String _smtpHost)
	{
		smtpHost = _smtpHost == null ? "" : _smtpHost;
	}
	
	public static final String getSmtpLogin()
	{
		return smtpLogin;
	}
	
	public static final void setSmtpLogin(String _smtpLogin)
	{
		smtpLogin = _smtpLogin == null ? "" : _smtpLogin;
	}
	
	public static final String getSmtpPassword()
	{
		return smtpPassword;
	}
	
	public static final void setSmtpPassword(String _smtpPassword)
	{
		smtpPassword = _smtpPassword == null ? "" : _smtpPassword;
	}
	
    // сортировка префиксов по убыванию длины
    public static final void sortPrefixes(int L, int R) 
    {
        // Quicksort on the inclusive range [L, R] ordered by descending string length, swapping
        // prefixProfiles together with prefixes so each prefix keeps its profile; for example "7",
        // "345", "12" with profiles 0, 1, 2 become "345", "12", "7" with 1, 2, 0.
        int i = L,j = R;

        // The pivot element has the pivot length itself, so both scans below stop at it or earlier
        // and never leave [L, R].
        String x = prefixes[(L + R)/2];
        int y;
        
        int count_x = x.length();
        
        while (true) 
        {
            for (; prefixes[i].length() >  count_x; i++);
            for (; prefixes[j].length() <  count_x; j--);

            if (i <= j) 
            {
                x = prefixes[i];
                y = prefixProfiles[i];

               	prefixes[i] = prefixes[j];
                // Moving i and j past the swapped pair makes sure each pass makes progress.
                prefixProfiles[i++] = prefixProfiles[j];

               	prefixes[j] = x;
                prefixProfiles[j--] = y;
            }

            if (i > j)
                break;
        }
        
        // Each side is sorted only when it holds two or more elements.
        if (j > L) 
            sortPrefixes(L, j);
        
        if (i < R)
            sortPrefixes(i, R);
    }   
	
    /**
     * Splits text at each occurrence of br and drops empty pieces; "7#12" gives j = 1, then "7", i
     * = 2, no further match, then "12", so the result is {"7", "12"}.
     */
    public static final String[] splitString(String text, String br)
    {
        Vector result = new Vector();
        int i = 0;
        int j = 0;
        int n = text.length();

        while (i < n &&	(j = text.indexOf(br, i)) > 0)
        {
            if (i < j)
                result.addElement(text.substring(i,j));
            // Stepping one past j treats br as one character long, which holds for the "#" used by
            // addPrefixes.
            i = j + 1;
        }
        
        if (i < n)
            result.addElement(text.substring(i));

        String[] arrResult = new String[result.size()];
        result.copyInto(arrResult);

        return arrResult;
    }
    
    /**
     * Adds the prefixes split from a profile's field 1 to the table, each mapped to profile index
     * pi; prefixCount must be 0 when a rebuild starts.
     */
    private static void addPrefixes(String prefix, int pi)
    {
        String[] arrPref;
        if (prefixCount == 0)
        {
            // When the count is 0, any old arrays are replaced whatever their length.
            prefixes = splitString(prefix, "#");
            prefixCount = prefixes.length;

            prefixProfiles = new int[prefixCount];
            for (int j = 0; j < prefixCount; j++)
            	prefixProfiles[j] = pi;
        }
        else
        {
         	// splitString always returns an array, so growing depends only on its length; with 2
         	// entries and "12#34", the table grows to 4, and entries 2 and 3 map to pi.
         	if ((arrPref = splitString(prefix, "#")) != null && arrPref.length != 0)   
         	{
        		int k = prefixCount;
        		prefixCount += arrPref.length;

        		String[] temp = prefixes;
        		int[] temp2 = prefixProfiles;
        		
        		prefixes = new String[prefixCount];
        		prefixProfiles = new int[prefixCount];
        		
        		System.arraycopy(temp, 0, prefixes, 0, k);
        		System.arraycopy(arrPref, 0, prefixes, k, arrPref.length);
        		
                System.arraycopy(temp2, 0, prefixProfiles, 0, k);
                
        		for (int j = k; j < prefixCount; j++)
                	prefixProfiles[j] = pi;
         	}            
        }        
    }   
    
    // задание профилей по умолчанию
    public static final void addDefaultProfiles()
    {
    	// Eight default profiles of 13 fields each, in the layout that saveOptions writes.
    	String[][] profileList = 
    	{
    		{
    			"Siemens-club", "7#", "300", "1",
    			":prefix::phone:@sms", "", "http://wap.siemens-club.ru/", 
    			"mod=mod_smsmail&send=1&num=:phone:&mailtext=VENEVCHAT>+:text:&opsos=bee&go/?mod=smsmail ", 
   			    "1", "", "0", "", "0"
    		},

    		{
    			"1", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		},

    		{
    			"2", "#", "600", "0",
    			":prefix::phone:@sms", "*", "", "", "0", "", "0", "", "0"
    		},

    		{
    			"3", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		},

    		{
    			"4", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		},

    		{
    			"5", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		},

    		{
    			"6", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		},
    		
    		{
    			"7", "#", "600", "0",
    			":prefix::phone:@sms", "", "", "", "0", "", "0", "", "0"
    		}
    	};	
    		
	   	// The indices passed to addPrefixes are positions in profileList, so they match positions
	   	// in profiles only when the Vector was empty before this call.
	   	prefixCount = 0;
	   	
	   	for (int i = 0; i < profileList.length; i++)
	   	{
    		profiles.addElement(profileList[i]);
    		addPrefixes(profileList[i][1], i);
	   	}
   	
        // Sorted the same way as in saveOptions, so the table has the order it will have after
        // saving and loading.
        if (prefixCount > 0)
        	sortPrefixes(0, prefixCount - 1);
    }
}

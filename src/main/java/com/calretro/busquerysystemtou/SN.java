/*
 * Manages a per-serial code file under Config.rootPath. generateSNFile writes a random UUID joined
 * with the serial and the month-day, and getSN reads that file's first line back. checkSNValid
 * compares a code's last two characters with encodeSerial of a fixed word. Errors give null or
 * false.
 */
package com.calretro.busquerysystemtou;

import com.calretro.busquery.util.FileUtil;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

public class SN {
	public static String snFile = Config.rootPath + "/bqe";
	/**
	 * Read once when the class loads, so getToday keeps reporting that month and day for the life
	 * of the process.
	 */
	static final  Calendar calendar = Calendar.getInstance();
	public static String getSN(String serial)
	{
		try{
			if(!(new File(snFile + serial).exists()))
				return null;
			else
			{
				String[] content = FileUtil.readLine(snFile + serial);
				if(content == null || content.length < 1)
					return null;
				else
					return content[0];
			}
		}catch(Exception e){}
		
		return null;
	}
	
	public static String getToday()
	{
		// Calendar.MONTH is zero-based, hence the +1; for example March 5 gives "0305".
		return String.format("%02d", calendar.get(Calendar.MONTH)+1) + String.format("%02d", calendar.get(Calendar.DATE));
	}
	
	public static String encodeSerial(String serial)
	{
		int n = 0;
		for(int i=0;i < serial.length();i++)
		{
			// XOR of all char codes; e.g. "ab" is 0x61^0x62 = 0x03, formatted "03"; an empty
			// serial gives "00".
			n = n ^ ((int)serial.charAt(i));
		}
		return String.format("%02x", n);
	}
	
	public static String generateSNFile(String serial)
	{
		String sn = null;
		try{
			sn = UUID.randomUUID().toString();
			sn = sn + "-"+ serial + "-"+getToday();
			FileUtil.writeFile(snFile + serial, sn);
		}catch(Exception e){}
		return sn;
	}
	
	public static boolean checkSNValid(String sn)
	{
		if(sn == null) return false;
		
		if(sn.length() < 2) return false;
		
		try
		{
			String code = sn.substring(sn.length()-2);
			if(code.equals(encodeSerial("test")))
				return true;
		}catch(Exception e){}
		
		return false;
	}
	
	public static void main(String [] args)
	{
		String serial = "aab-098";
		System.out.println(encodeSerial(serial));
	}
}

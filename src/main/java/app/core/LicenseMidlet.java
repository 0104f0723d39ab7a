/*
 * Device-bound activation support for the game MIDlet. activate shows a request code built from
 * the IMEI hash, seed and letter offset, blocks polling until commandAction records OK or Cancel,
 * then checks the typed 10-digit reply against the IMEI hash. checkFirmware sets errorMessage, and
 * takeError hands it out once. Subclasses supply texts, locale and the letter offset.
 */
package app.core;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public abstract class LicenseMidlet
    extends MIDlet
    implements CommandListener
{

	public final boolean checkFirmware() {
		if(System.getProperty("com.siemens.IMEI")==null) {
			errorMessage="Your firmware is too old! ( <50 )";
			return false;
		}
		return true;	
	}

/**
 * XORs all characters, keeps the low 8 bits and folds the two nibbles into one hex digit; for
 * example "AB" gives 0x41^0x42=0x03, then 0^3, so "3".
 */
private String checksum(String s) {
 int c=0;
 for(int i=0;i<s.length();i++) c^=s.charAt(i);
 c=c&255;
 c=(c&15)^(c>>4);
 return Integer.toHexString(c).toUpperCase();
}

	public boolean activate(int slot) {
		// Only slots 1 and 6 need the dialog; every other slot returns true at once.
		if(slot==1 || slot==6) {
			Display display=Display.getDisplay(this);
			Displayable old=display.getCurrent();		
			try {
				String imei_str=Integer.toHexString(System.getProperty("com.siemens.IMEI").hashCode() );
				String ss2="";
				// Left-pads the hex hash with zeros to 8 digits.
				for(int i=imei_str.length();i<8;i++) ss2+="0";
				ss2=seed+ss2+imei_str+(char)('A'+getLetterOffset());
				ss2=ss2.toUpperCase();
				ss2=ss2+checksum(ss2);
				Alert a=new Alert(getText(33),getText(34)+ss2+getText(35),null,null);
                
				TextBox tb=new TextBox(getText(36),"",10,TextField.NUMERIC);
				tb.addCommand(new Command(getText(37), Command.OK, 1));
				tb.addCommand(new Command(getText(22), Command.CANCEL, 2));
				tb.setCommandListener(this);
				choice=0;
				display.setCurrent(a,tb);

		        try {
	                // Blocks the calling thread until commandAction sets choice.
	                do { Thread.currentThread().sleep(250); } while(choice==0);
		        } catch(Exception e) { return false; }
				if(choice==1) {
					// verify reply
					String s=tb.getString();

					String ss="";
					if(s.length()!=10) return false;
					for(int i=0;i<5;i++) {
						// Interleaves digits from the front and back; for example "0123456789"
						// becomes "0918273645".
						ss+=s.substring(i,i+1)+s.substring(9-i,10-i);
					}

					int y=-100408068+(byte)(seed.charAt(0))*(byte)(seed.charAt(1));

					long tt=Long.parseLong(ss);
					int hh = (int)tt;
					hh^=y;
					hh+=257438;
					if(hh==System.getProperty("com.siemens.IMEI").hashCode()) {
						Alert ale=new Alert(getText(33),getText(38),null,null);
						display.setCurrent(ale,old);
						return true;
					}
				}
			} catch(Exception e) { }
			// Cancel, a wrong reply or any exception restores the previous screen and returns
			// false.
			display.setCurrent(old);
			return false;
		}
		return true;
	}

    public int timeKey() {
        return (int)(System.currentTimeMillis()/1000)^0x49660823;
    }


	public abstract int getLetterOffset();


	public abstract String getText(int i);
	
	private int choice = 0;
	public String serial = null;
	public String seed = null;
	private String errorMessage = null;

	/**
	 * Returns the pending error and clears it, so each error is reported once.
	 */
	public String takeError() {
		String s=errorMessage;
		errorMessage=null;
		return s;
	}

	public abstract int getLocale();


	public boolean hasExtraCommand() { return false; }
	
	public final boolean isAllowed(int slot) {
		return true;
	}
	
	private int state = 0;

	public CodeDialog dialog;
	/**
	 * Maps by command type, so any OK-type command sets choice 1 and any CANCEL-type command sets
	 * choice 2.
	 */
	public void commandAction(Command c, Displayable d) {

		if(c.getCommandType()==Command.OK) choice=1;
		else
		if(c.getCommandType()==Command.CANCEL) choice=2;
	}

}

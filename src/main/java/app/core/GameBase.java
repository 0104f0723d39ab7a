/*
 * Base MIDlet that at construction loads localized strings and one persisted record, then serves
 * slot unlocking, key/value settings and a trial counter. The constructor picks the language from
 * the locale, reads the matching string resource into strings, and loadState rebuilds flags, the
 * CodeDialog state and settings from a single XOR-masked record. saveState writes the same data
 * back by deleting and recreating the store. unlockSlot gates LicenseMidlet.activate and persists
 * the flag, checkTrial and consumeTrial keep the remaining count in the "hs" setting, and
 * initialize must be called afterwards to build the alert and check license and firmware.
 */
package app.core;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

public abstract class GameBase
    extends LicenseMidlet
    implements Runnable, CommandListener
{
	// copyright
	private final int rev = 1;
	public final int version = rev;
	public final int minValue = 0;
	public final int debugMode = 0;
	public final String copyright = "\u00A9 2002\nExample Games\n\nwww.games.example\n\nVersion: ";
	/**
	 * Record store holding a single record; loadState reads only the first one.
	 */
	private final String storeName = "DataHS2002";

	// unlock flags
	public byte[] flags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public int slotCount=flags.length;
	Alert alert;
	public Command exitCommand;
	Vector strings;
	Hashtable settings;
	public boolean active=true;
	public boolean soundOn=true, vibrationOn=true, musicOn=true;
	public boolean enabled=true;

	public Display display;
	public boolean valid=true;
	boolean saveFailed=false;
	
	private String xorKey;
	
	public GameBase() {
		strings=new Vector();
		settings=new Hashtable();
		try {
			xorKey="Afgh6Sg";
			
			String locale=System.getProperty("microedition.locale");
			// German locales select language 1 and all others 0; the number picks the string
			// resource file below.
			if(locale!=null && locale.toLowerCase().startsWith("de")) setLanguage(1); 
			else setLanguage(0);
		
			try {
				java.io.InputStreamReader r=new java.io.InputStreamReader(getClass().getResourceAsStream("/StringResources"+language+".ini"));			
				String s;
				do {
					s=ResourceReader.readLine(r);
					// Reading stops at the first empty line; each line loses its first five
					// characters and backslashes become carriage returns. getText indexes this
					// list, so line order fixes text ids, and a missing resource leaves the list
					// empty.
					if(s.length()>0) strings.addElement(s.substring(5).replace('\\','\r'));
				} while(s.length()>0);
				r.close();
			} catch(Exception e) { }
			// Must follow the string loading, because the CodeDialog built in loadState calls
			// getText.
			loadState();

			// add trial hit settings

			String ss=(String)getSetting("hs");
			// Restores the trial counter; an unparsable value gives 0, so the next checkTrial asks
			// for activation.
			if(ss!=null) {
				try {
					remaining=Integer.parseInt(ss);
				} catch(NumberFormatException e) {
					remaining=0;
				}
			}
			
			System.gc();
		} catch(Exception e) {
		}
	}


	// check whether the slot is used
	public boolean isSlotUsed(int a) {
		// Indexes at or past slotCount return false instead of throwing.
		if(a>=slotCount) return false;
		return flags[a]==1;
	}
	
	// -------- activation part
	
	// unlock slot a for use (saved if a>0)
	public boolean unlockSlot(int a) {
		if(a>=slotCount) return false;

		if((timeKey()!=this.timeCode()) && (timeKey()!=this.timeCode())) return false;

		// Slot 0 is unlocked only in memory; higher slots are saved at once.
		if(activate(a)) {
			flags[a]=1;
			if(a>0) {
				saveState();
			}
			return true;
		}
		return false;
	}

	public void putSetting(String key,String value,boolean save) {
		settings.put(key,value);
		if(save) saveState();
	}

	public String getSetting(String key) {
		return (String)settings.get(key);
	}

	// ---------- consumable hits
	int remaining;

	// ---------- load/save records
	private final void loadState() {
		// Any read failure, an empty store or a stored IMEI different from the device's sets
		// flush, which clears all flags and writes a fresh record; a device without the IMEI
		// property keeps the stored flags.
		boolean flush=true;
		dialog=new CodeDialog(this);

		javax.microedition.rms.RecordStore rs=null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);				
			javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);

			if(re.numRecords()>0) {
				// Layout: IMEI as UTF, flag bytes, dialog string, fresh, code, then name/value UTF
				// pairs ended by an empty name, the same order saveState writes.
				byte[] b=re.nextRecord();
				xorBuffer(b);
				java.io.DataInputStream dis=new java.io.DataInputStream(new java.io.ByteArrayInputStream(b));
				// IMEI check
				String imei=dis.readUTF();
				String my_imei=System.getProperty("com.siemens.IMEI");

				if(my_imei==null) flush=false;
				else flush=!imei.equals(my_imei);

				// SLOTS:
				dis.readFully(flags);
			
				// dialog
				dialog.parseState(dis.readUTF());
				dialog.fresh=dis.readBoolean();
				dialog.code=dis.readUTF();

				// load all sub-values
				int j=0;
				do {
					String name=dis.readUTF();
					j=name.length();
					if(j>0) {
						String value=dis.readUTF();
						settings.put(name, value);
					}
				} while(j>0);
			}
			else {
				flush=true;
			}
			rs.closeRecordStore();
		}
		catch(Exception e) {
			flush=true;
			// closed here too, else saveState cannot delete the store and adds a second record
			try { rs.closeRecordStore(); } catch(Exception e2) { }
		}

		if(flush) {
			// Only the flags are cleared; settings and dialog values already read stay in memory
			// and are saved again.
			for(int i=0;i<slotCount;i++) flags[i]=0;
			saveState();
		}
	}

	/**
	 * Deleting first means the addRecord below leaves exactly one record; any failure sets
	 * saveFailed, which initialize reports.
	 */
	public void saveState() {
		try { 
			// recreate binary record
			javax.microedition.rms.RecordStore.deleteRecordStore(storeName);
		}
		catch(Exception e) { }

		javax.microedition.rms.RecordStore rs=null;
		try {
			rs = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
			java.io.ByteArrayOutputStream bos=new java.io.ByteArrayOutputStream();
			java.io.DataOutputStream dos=new java.io.DataOutputStream(bos);

			// IMEI
			String imei=System.getProperty("com.siemens.IMEI");
			if(imei==null) dos.writeUTF(""); else dos.writeUTF(imei);
			
			// SLOTS
			dos.write(flags);
			
			// DIALOG
			dos.writeUTF(dialog.serialize());
			dos.writeBoolean(dialog.fresh);
			dos.writeUTF(dialog.code);

			// UNLIMITED SETTINGS
			if(!settings.isEmpty()) {
				// Pairs each name with its value by walking both enumerations of the same
				// unchanged table in step.
				java.util.Enumeration e1=settings.keys();
				java.util.Enumeration e2=settings.elements();
				while(e1.hasMoreElements()) {
					String s=(String)e1.nextElement();
					dos.writeUTF(s);
					dos.writeUTF((String)e2.nextElement());
				}
			}
			// end mark
			dos.writeUTF("");

			byte[] bb=bos.toByteArray();
			xorBuffer(bb);
			
			rs.addRecord(bb,0,bb.length);
			rs.closeRecordStore();
		} catch(Exception e) {
			saveFailed=true;
			try { rs.closeRecordStore(); } catch(Exception e2) { }
		}
	}
	
	/**
	 * Each byte is XORed with a key byte and with the low bits of its index, so applying it twice
	 * restores the data; the same call masks before saving and unmasks after loading.
	 */
	private final void xorBuffer(byte[] b) {
		byte[] bb=xorKey.getBytes();
		for(int i=0;i<b.length;i++) {
			b[i]^=bb[i%bb.length]^i;
		}
	}

	// --------- helper for trial hits	
	boolean checkTrial() {
		// A nonzero count passes at once; at zero, unlocking slot 0 grants 10 uses and saves them.
		if(remaining!=0) return true;
		if(!unlockSlot(0)) return false;
		remaining=10;
		putSetting("hs",remaining+"",true);					
		return true;
	}
	
	void consumeTrial() {
		remaining--;
		// Not saved here; recordAndVerify saves right after.
		putSetting("hs",remaining+"",false);					
	}
	
	// ----------- properties & methods
	private int language=0;
	
	public final CodeDialog getDialog() {
		return dialog;
	}

	public final void setLanguage(int a) {
		if(language>1) return;
		language=a;
	}

	public final int getLocale() {
		return language;
	}

	public final void setSerial(String s) {
		serial = s;
	}

	public final boolean needsPrompt() {
		return true;
	}


	public void showMessage(String s) {
		alert.setString(s);
		Display.getDisplay(this).setCurrent(alert);
	}

	public int timeCode() {
		return (int)(System.currentTimeMillis()/1000)^0x49660823;
	}
	
	public String getText(int i) {
		return (String)strings.elementAt(i);
	}

	/**
	 * Returns false and shows a form with the exit command when the license check fails, the
	 * firmware check fails or the last save failed, in that order of precedence; the firmware's
	 * own error text replaces the generic one.
	 */
	public boolean initialize() {
		display=Display.getDisplay(this);

		alert = new Alert(getText(25), "", null, null);
		alert.setTimeout(60000);

		String infoErr=null;

		if(!checkLicense()) {
			infoErr=getText(15)+" "+getText(17);
		}
		else if(!checkFirmware()) {
			if((infoErr=takeError())==null) infoErr=getText(16)+" "+getText(17);
		}
		else {
			if(saveFailed) infoErr=getText(26);
		}
		// Created in every case, so the command exists whether or not the error form is shown.
		exitCommand = new Command(getText(9),Command.OK, 10);
		if(infoErr!=null) {
			Form form=new Form(getText(14));
			form.append(infoErr);
			form.setCommandListener(this);
			form.addCommand(exitCommand);

			display.setCurrent(form);
			return false;
		}
		return true;					
	}

	public abstract boolean checkLicense();

	public abstract void run();
	
	public String getVersion() { return "1.0"; }
}

/*
 * Collects an unlock code from the user in a text box and keeps a small ranked table of key/level
 * entries plus a few counters that GameBase persists. recordAndVerify drives the flow: it raises
 * the level, blocks in showAndWait until commandAction sets result, files the code through
 * addEntry, optionally runs the trial check on the owner, then asks the owner to save. serialize
 * and parseState turn the counters and table into a semicolon-separated string and back, and
 * GameBase stores that string inside its record.
 */
package app.core;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** Desc:
 the code dialog class with saving/loading state
 */
// ---------------------=== CODE DIALOG ===-------------------------
public class CodeDialog implements CommandListener {
		/**
		 * Capacity of the entry table; the arrays are sized from it when created, so a later
		 * change only affects arrays made by the next reset.
		 */
		public static int maxEntries=5;

		GameBase owner;
		Display display;
		private TextBox codeBox;
		public String code;
		public int maxUses;
		public int entryCount;
		public long timestamp;
		public String[] entryKeys=new String[maxEntries];
		public int[] entryValues=new int[maxEntries];
		public int limit=0;
		public int level=0;
		/**
		 * Cleared when raiseLevel raises the level, set again after a submit or an allowed trial;
		 * GameBase saves and restores it separately from serialize.
		 */
		public boolean fresh=true;
	
		private Command extraCommand = null, submitCommand = null, cancelCommand = null;

	    /**
	     * 0 while waiting, 1 for the extra command, 2 for submit, 3 for cancel; commandAction
	     * writes it and showAndWait polls it.
	     */
	    private int result=0;
			
		public CodeDialog(GameBase owner) {
			this.owner=owner;
			display=Display.getDisplay(owner);
			code="";
			// Input is capped at 12 characters; filterCode later strips anything the EMAILADDR
			// constraint still lets through.
			codeBox=new TextBox(owner.getText(18),(code!=null)?code:"",12,TextField.EMAILADDR);

			// create the (optional) trial command
			if(owner.hasExtraCommand()) {
				extraCommand=new Command(owner.getText(20), Command.SCREEN, 1);
				codeBox.addCommand(extraCommand);
			}

			submitCommand=new Command(owner.getText(21), Command.SCREEN, 1);
			cancelCommand=new Command(owner.getText(22), Command.CANCEL, 1);
			
			codeBox.addCommand(submitCommand);
			codeBox.addCommand(cancelCommand);
			codeBox.setCommandListener(this);
			// Starts with an empty table stamped with the current time; loadState overwrites these
			// through parseState when a record exists.
			reset();
		}

		public void reset() {
			entryKeys=new String[maxEntries];
			entryValues=new int[maxEntries];
			entryCount=0;
			timestamp=System.currentTimeMillis();
			maxUses=0;
		}

		/**
		 * Fields 0 to 4 are timestamp in seconds, maxUses, entryCount, level and limit, then
		 * key/value pairs from index 5. Example "10;0;1;3;0;abc;3;" gives 10000 ms and one entry
		 * abc=3; the trailing ';' adds an empty element that is never read.
		 */
		public void parseState(String s) {
			Vector v=new Vector();
			int i=0;
			while((i=s.indexOf(";"))>-1) {
				v.addElement(s.substring(0,i));
				s=s.substring(i+1);
			}
			v.addElement(s);
			// The cast to long comes before the multiply so seconds turn back into milliseconds
			// without int overflow.
			timestamp=(long)Integer.parseInt((String)v.elementAt(0))*1000;
			maxUses=Integer.parseInt((String)v.elementAt(1));
			entryCount=Integer.parseInt((String)v.elementAt(2));
			level=Integer.parseInt((String)v.elementAt(3));
			limit=Integer.parseInt((String)v.elementAt(4));

			// A missing or unparsable pair, or a count past the array size, cuts entryCount down
			// to the pairs read so far.
			for(i=0;i<entryCount;i++) try {
				entryKeys[i]=(String)v.elementAt(5+i*2);
				entryValues[i]=Integer.parseInt((String)v.elementAt(5+i*2+1));
			} catch(Exception e) { entryCount=i; break; }
		}
	
		/**
		 * Only raises; an equal or lower level leaves level and fresh untouched and returns false.
		 */
		public final boolean raiseLevel(int level) {
			if(level>this.level) {
				this.level=level;
				fresh=false;
				return true;
			}
			return false;
		}

		/**
		 * Blocks the calling thread in 250 ms sleeps until commandAction sets result, so it has to
		 * run on a thread other than the one delivering commands. Returns true for submit or the
		 * extra command, false for cancel or an interrupted wait.
		 */
		protected boolean showAndWait(final Alert al) {
			result=0;
			if(al!=null) display.setCurrent(al,codeBox);
			else display.setCurrent(codeBox);
			
	        try {
    	        while(result==0) { Thread.currentThread().sleep(250); }
	        } catch(Exception e) { return false; }
			if(result>2) return false;		
			return true;
		}

		public void commandAction(Command c, Displayable d) {
			if(c==extraCommand || c==submitCommand) {
				code=filterCode(codeBox.getString());
				// Codes shorter than 3 characters after filtering only show a notice; result stays
				// 0, so the waiting loop keeps going.
				if(code.length()<3) {
					display.setCurrent(new Alert("Info",owner.getText(23),null,null));
				} else {
					if(c==submitCommand) result=2;
					else result=1;
				}
			}
			else if(c==cancelCommand) result=3;
		}
		
		/**
		 * Keeps ASCII digits and letters plus three lowercase umlauts; for example "ab-c 1"
		 * becomes "abc1".
		 */
		private String filterCode(String s) {
			String clean="";
			for(int i=0;i<s.length();i++) {
				char ch=s.charAt(i);
				if( (ch>='0' && ch<='9') || (ch>='A' && ch<='Z') || (ch>='a' && ch<='z') || (ch=='ä') || (ch=='ö') || (ch=='ü') ) clean+=ch;
			}
			return clean;
		}
		
		/**
		 * Returns false on cancel or a failed trial check; otherwise returns the value of allowed,
		 * which stays true unless the trial path asks isAllowed.
		 */
		public final boolean recordAndVerify(int level) {
			boolean allowed=true;
			raiseLevel(level);
			if(owner.needsPrompt()) {
				if(!showAndWait(null)) return false;
			}
			// Discards any stale error so the takeError below only sees one raised during
			// isAllowed.
			owner.takeError(); // clear error

			// record & verify unlock code
			addEntry(level,code);
			if(result==2) fresh=true; // registered under the submitted name

			// The trial path runs only when the owner offers the extra command and the user picked
			// it.
			if((owner.hasExtraCommand()) && (result==1)) {
				if(!owner.checkTrial()) return false;

				allowed=owner.isAllowed(level);
				// but check for error
				String err=owner.takeError();
				if(err==null) {
					if(allowed) {
						fresh=true;
						owner.consumeTrial();
					}
					else {
						err=owner.getText(24);
					}
				}

				// Shows either the owner's own error or text 24 when the level was not allowed.
				if(err!=null) owner.showMessage(err);
			}
			
			// this also saves the entered code
			owner.saveState();
			return allowed;
		}

		/**
		 * Keeps entries sorted by value, highest first; a new value goes before the first strictly
		 * smaller one, so equal values keep the older entry first. Example: [9,5,3] plus 5 gives
		 * i=2 and [9,5,5,3]. When full, an entry that would land last is refused; otherwise the
		 * last entry drops off.
		 */
		public boolean addEntry(final int value, final String key) {
			key.replace(';','-');
			int i;
			// search insertion point while keeping the sort order
			
			for(i=0;i<entryCount;i++) {
				if(value>entryValues[i]) break;
			}
			if(entryCount>=maxEntries && i==entryCount) return false;
			
			if(entryCount<maxEntries) entryCount++;
			for(int j=entryCount-1;j>i;j--) {
				entryKeys[j]=entryKeys[j-1];
				entryValues[j]=entryValues[j-1];
			}
			entryValues[i]=value;
			entryKeys[i]=key;
			return true;
		}
	
		/**
		 * Writes the layout parseState reads, with the timestamp truncated to whole seconds and
		 * every field followed by ';'.
		 */
		public String serialize() {
			String x=(timestamp/1000)+";"+maxUses+";"+entryCount+";"+level+";"+limit+";";		
			for(int i=0;i<entryCount;i++) {
				x+=entryKeys[i]+";"+entryValues[i]+";";
			}
			return x;
		}
	}

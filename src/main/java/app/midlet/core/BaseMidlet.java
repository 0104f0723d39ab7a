package app.midlet.core;

import com.siemens.mp.game.ExtendedImage;

import app.core.GameBase;
import app.core.ResourceReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/***************************************************************
 * Generic MIDLET method used to run a game.
 * It drives the intro, menu, hiscore, help and about screens and
 * the game stage created by the subclass.
 * Supported platforms are the SL4x family and the M50 / MT50.
 */


public abstract class BaseMidlet extends	GameBase {
	// states
	public static final int STATE_INTRO=0;
	public static final int STATE_MENU=1;
	public static final int STATE_GAME=2;
	public static final int STATE_HELP=3;
	public static final int STATE_HISCORE=4;
	public static final int STATE_ABOUT=5;
	public static final int STATE_OPTIONS=6;
	/**
	 * Shares the value 0 with STATE_INTRO, so switching to STATE_NONE shows the intro screen.
	 */
	public static final int STATE_NONE=0;
	
	Command newGameCommand;
	Command playCommand;
	Command menuCommand;
	Command hiscoreCommand;
	Command soundOnCommand;
	Command soundOffCommand;
	Command vibrationOnCommand;
	Command vibrationOffCommand;
	Command musicOnCommand;
	Command musicOffCommand;

	Command helpCommand;
	Command okCommand;
	Command optionsCommand;
	Command aboutCommand;
	Command cancelCommand;
	Command []menuCommands;


	int currentState;
	/**
	 * Target of returnToLast; switchState overwrites it with the state being left.
	 */
	int lastState=STATE_MENU;
	int soundIndex;
	int vibrationIndex;
	int musicIndex;
	int pendingState;
	BaseGameCanvas stage;
	MenuCarousel menu;
	HiscoreScreen hiscoreScreen;
	SplashScreen intro;
	Form helpForm;
	Form aboutForm;
	
	Thread worker;
	boolean refreshPending=false;
	boolean firstRun=true;
	boolean alternateBack=false;
	boolean noHiscoreScreen=false;
	
	
	Image screenBuffer;
	Image frameImage;
	ExtendedImage extendedImage;
	
	/**
	 * Built once and reused on later calls, so the size is fixed by the first canvas passed in.
	 */
	public Image getScreenBuffer(Canvas parentCanvas)	{ //8 bit aligned
        if(screenBuffer==null){
            // Rounds the width down to a multiple of 8 and then adds 8, e.g. 101 gives 96+8=104.
            // An aligned width still grows: 96 gives 104.
            int width=(parentCanvas.getWidth()&(~7))+8;
            int height=parentCanvas.getHeight();
            screenBuffer=Image.createImage(width,height);
        }
        return screenBuffer;
    }
	
	/**
	 * The frame image and its ExtendedImage wrapper are built once; each call re-reads the
	 * resource into the same buffer.
	 */
	public Image getFrameImage(Canvas parentCanvas,String resourceName) { // return null on failure
		// Same 8-aligned width as getScreenBuffer, e.g. 101 gives 104.
		int width=(parentCanvas.getWidth()&(~7))+8;
		int height=parentCanvas.getHeight();
        // create the frame only once
    	if(frameImage==null){
    		frameImage=Image.createImage(width,height);
    		extendedImage=new ExtendedImage(frameImage);
    	}
    	// copy the image
    	if(!ResourceLoader.readRawInto(this,extendedImage,resourceName,width,height))
    		return null;
    	return frameImage;
	}		
	
		public abstract BaseGameCanvas createStage();
		
		public void setRefreshPending(){refreshPending=true;}
		public void enableAlternateBack(){alternateBack=true;}
		public void setNoHiscoreScreen(boolean yes){noHiscoreScreen=yes;}
		/** Soft-key commands drive the screens of this midlet. */
		public boolean usesCommands(){return true;}
		
		public int getLetterOffset(){
			String platform=System.getProperty("microedition.platform");
			// Any platform string starting with "SL4" counts as type 0.
			if(platform.startsWith("SL4"))
				return 0; // SL45 type
			if(platform.equals("M50")||platform.equals("MT50"))
				return 1; // M50 type
			return -1; // unrecognized phone
		}
		
		/**
		 * checks if the available game resources are valid for this phone...
		 * @return true if the title image matches the detected platform
		 */
		public boolean checkLicense(){
			// check the platform...
			int platformType=getLetterOffset();
			if(platformType<0) // not a supported platform ?
				return false;
			/// then check the title file size...
			byte title[]=ResourceReader.loadRaw(this,"/img/title.raw");
			// check if the file has the correct size
			if(platformType==0&&(title.length/13)!=80) // mismatch ?
				return false;
			if(platformType==1&&(title.length/13)!=64)
				return false;
			return true;
		}
		
		public BaseGameCanvas getStage(){
			return stage;
		}
		
		public void createCommands(){
			// One slot each for new game or menu, hiscores, help, sound, vibration, music, about and
			// exit. The hiscores slot is dropped when noHiscoreScreen is set.
			int commandSize=8;
			if(noHiscoreScreen)
				commandSize--;
			menuCommands=new Command[commandSize];
			int commandPos=0;
			soundOnCommand=new Command(getText(3),Command.SCREEN,3);
			soundOffCommand=new Command(getText(4),Command.SCREEN,2);
			vibrationOnCommand=new Command(getText(5),Command.SCREEN,5);
			vibrationOffCommand=new Command(getText(6),Command.SCREEN,4);			
			musicOnCommand=new Command(getText(7),Command.SCREEN,7);
			musicOffCommand=new Command(getText(8),Command.SCREEN,6);

			// populate the commands
			menuCommands[commandPos++]=alternateBack?menuCommand:newGameCommand;
			if(!noHiscoreScreen)
				menuCommands[commandPos++]=hiscoreCommand;
			menuCommands[commandPos++]=helpCommand;
			// These indices let the setters swap the on and off commands in place. With the hiscore
			// screen present they are 2, 3 and 4; without it they are 1, 2 and 3.
			soundIndex=commandPos;
			// Starts with the off command; setSoundEnabled replaces it to match the current state.
			menuCommands[commandPos++]=soundOffCommand;
			vibrationIndex=commandPos;
			menuCommands[commandPos++]=vibrationOffCommand;
			musicIndex=commandPos;
			menuCommands[commandPos++]=musicOffCommand;
			menuCommands[commandPos++]=aboutCommand;
			menuCommands[commandPos++]=super.exitCommand;
			// create the menu
			menu=new MenuCarousel(this,menuCommands);
		}
		
		public void initMenu(){
			menu.setCommand(0, newGameCommand);
			dialog.raiseLevel(stage.getScore());
			// Entered before lastState is set below, so the value switchState stores is replaced.
			switchState(noHiscoreScreen?STATE_MENU:STATE_HISCORE); // switch to the hiscore screen, if there is one	
			
		    // return to the menu when one exists
			if(menu!=null)
		        lastState=STATE_MENU;
			else
				lastState=STATE_NONE;
		}
		
		public void onScreenEntered(Displayable next){
			// no-op by default
		}
		
		public void onScreenChanged(Displayable next){
			// no-op by default
		}		
		
		public void loadSettings(){
			// opsies lesen or initialisieren
			if(firstRun){
				String options = getSetting("cfg");
				if (options != null) {
					// The record holds one '0' or '1' per setting, in sound, vibration, music
					// order, as destroyApp writes it. Any other character means off.
					setSoundEnabled(options.charAt(0) == '1');
					setVibrationEnabled(options.charAt(1) == '1');
					setMusicEnabled(options.charAt(2) == '1');					
				}
				firstRun = false;
			}else{
				setSoundEnabled(soundOn);
				setVibrationEnabled(vibrationOn);
				setMusicEnabled(musicOn);
			}
		}
		
		public void returnToLast(){
			switchState(lastState);
		}
		
		public void switchState(int newState) {
			this.menu.stop();
			if((newState==STATE_MENU) && (this.menu==null))
				return;
			// Saved before currentState changes, so returnToLast goes back to the screen being
			// left.
			this.lastState=this.currentState;
			BaseGameCanvas currentStage=this.getStage();
			currentStage.stop();
			this.intro.stop();
			if (hiscoreScreen != null)
				this.hiscoreScreen.stop();
			// STATE_OPTIONS has no case below, so it updates currentState but leaves the display
			// unchanged.
			this.currentState = newState;
			switch (newState) {
			case STATE_INTRO:
				this.display.setCurrent(intro);
				intro.start();
				break;
			case STATE_MENU:
				this.display.setCurrent(menu);
				menu.start();
				break;
			case STATE_GAME:
				menu.setCommand(0, playCommand);
				this.display.setCurrent(currentStage);
				onScreenEntered(currentStage);
				currentStage.start();
				break;
			case STATE_HISCORE:
	        	this.display.setCurrent(hiscoreScreen);
	        	hiscoreScreen.start();
				break;
			case STATE_ABOUT:
	        	this.display.setCurrent(aboutForm);
	        	break;
			case STATE_HELP:
	        	this.display.setCurrent(helpForm);
	        	break;
	        }
		}
		
		public void run() {
			// Runs on the worker thread started by commandAction.
			stage.newGame(menu);
			switchState(STATE_GAME);
			// Clearing worker lets a later back or menu command start a new thread. While it is
			// set, those commands are ignored.
			this.worker = null;
		}

		/***************************************************************
		 * Evento Change ( menu )
		 * 
		 */
		public void commandAction(Command c, Displayable d) {
			if (c == exitCommand) {
				destroyApp(false);
				notifyDestroyed();
			}else if ((c==newGameCommand||c==menuCommand) && this.worker==null) {
				menu.stop(); //stop the menu
				// dispara el proceso en otro thread
				worker = new Thread(this);
				worker.start();
			}else if(c==playCommand)
				switchState(BaseMidlet.STATE_GAME);
			else if(c==okCommand||c==cancelCommand){
				if(this.menu instanceof Displayable)
					switchState(BaseMidlet.STATE_MENU);
				else
					returnToLast();
			}else if(c==optionsCommand){
				switchState(BaseMidlet.STATE_OPTIONS);
			}else if(c==hiscoreCommand){
				switchState(BaseMidlet.STATE_HISCORE);
			}else if(c==aboutCommand){
				switchState(BaseMidlet.STATE_ABOUT);
			}else if(c==helpCommand){
				switchState(BaseMidlet.STATE_HELP);
			}else if(c==soundOnCommand){
				setSoundEnabled(true);
			}else if(c==soundOffCommand){
				setSoundEnabled(false);
			}else if(c==vibrationOnCommand){
				setVibrationEnabled(true);
			}else if(c==vibrationOffCommand){
				setVibrationEnabled(false);
			}else if(c==musicOnCommand){
				setMusicEnabled(true);
			}else if(c==musicOffCommand){
				setMusicEnabled(false);
			}
			super.commandAction(c,d);
		}
		
		void setSoundEnabled(boolean on){
			super.soundOn=on;
			// The menu offers the opposite action, so enabling sound shows the "off" command.
			menu.setCommand(soundIndex,on?soundOffCommand:soundOnCommand);	
		}
		
		void setVibrationEnabled(boolean on){
			super.vibrationOn=on;
			menu.setCommand(vibrationIndex,on?vibrationOffCommand:vibrationOnCommand);
		}
		
		void setMusicEnabled(boolean on){
			super.musicOn=on;
			if(on){
				menu.setCommand(musicIndex,musicOffCommand);
				stage.setLight(true);
			}else{
				menu.setCommand(musicIndex,musicOnCommand);
				stage.setLight(false);
			}			
		}
		
		
		/***************************************************************
		 * startApp
		 */
		public void startApp() {
			// A stage that already exists means the app is resuming after pauseApp, so the screen
			// shown at the pause is restored instead of rebuilding; it keeps its own lastState.
			if(stage!=null){
				int last=this.lastState;
				switchState(this.currentState);
				this.lastState=last;
				return;
			}
			// this is the entry point of this program...
			if(!initialize()){
				return;
			}
			newGameCommand=new Command(getText(31),Command.SCREEN,0);			
			menuCommand=new Command(getText(13),Command.SCREEN,0);
			playCommand=new Command(getText(0),Command.SCREEN,0);
			hiscoreCommand=new Command(getText(1),Command.SCREEN,1);
			helpCommand=new Command(getText(2),Command.SCREEN,8);
			aboutCommand=new Command(getText(10),Command.OK,9);
			okCommand=new Command("OK",Command.OK,0);
			
			// Must come before createCommands and switchState, which both use the stage.
			stage=createStage(); // create the stage

			intro = new SplashScreen(this);
			if(!noHiscoreScreen)
				hiscoreScreen= new HiscoreScreen(this);

			helpForm=new Form(getText(2));
			helpForm.append(getText(32));
			helpForm.setCommandListener(this);
			helpForm.addCommand(okCommand);
			aboutForm=new Form(getText(10));
			aboutForm.append("\u00A9 2002\nSample Studio\n\nwww.sample-studio.example\n\nVersion: "+this.getVersion());
			aboutForm.setCommandListener(this);
			aboutForm.addCommand(okCommand);
			
			// Runs after the shared commands above exist, because the menu array refers to them;
			// the setters need the menu built here.
			createCommands();			
            if(refreshPending)
            	menu.requestRelease();
            intro.setCommand(okCommand);			
			onScreenEntered(this.stage);
            // Switching to the intro records the initial state 0 as lastState.
            switchState(STATE_INTRO);
		}

		/***************************************************************
		 * destroyApp
		 */
		public void destroyApp(boolean unconditional) {
			if (intro != null)
				intro.stop();
			if (hiscoreScreen != null)
				hiscoreScreen.stop();
			if(menu!=null)
				menu.stop();
			if(stage!=null)
				stage.stop();
			if(getStage()!=null)
				getStage().stop();
			// The settings are saved in the same order that loadSettings reads them.
			display.setCurrent(null);
			// guardar el state
			String options = (soundOn ? "1" : "0");
			options += (vibrationOn ? "1" : "0");
			options += (musicOn ? "1" : "0");
			putSetting("cfg", options, true);
		}

		public void pauseApp() {
			// Settings are therefore also saved every time the app is paused.
			destroyApp(false);
		}

}

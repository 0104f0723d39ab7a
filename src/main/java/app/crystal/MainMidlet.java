package app.crystal;

import app.midlet.core.BaseGameCanvas;
import app.midlet.core.BaseMidlet;

/***************************************************************
 * Concrete MIDlet of the game.
 * It is configured with a title code and a key, and creates the game canvas.
 *
 */


public class MainMidlet extends BaseMidlet {
		
		public MainMidlet(){
			seed="AE";			
			setSerial("01B220FB");
		}
				
		/**
		 * Appended to the text of the about form.
		 */
		public String getVersion(){return "1.1";}
		
		/**
		 * Called once from startApp, on the first start only.
		 */
		public BaseGameCanvas createStage(){
			return new GameCanvas(this);
		}		
}

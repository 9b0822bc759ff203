/*
 * Shows a TitleCanvas full screen as soon as the MIDlet is constructed and publishes the MIDlet in
 * the static instance, through which setCanvas switches screens. destroyApp clears the display and
 * exits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
   
	static GameMIDlet instance;	
	private Canvas canvas;
	public GameMIDlet(){
		setCanvas(new TitleCanvas());
		instance=this;
	}
 
	public void pauseApp(){
	}

	public void startApp(){
	}

	public void destroyApp(boolean unconditional){
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	public final void setCanvas(Canvas canvas){
		if (this.canvas != canvas){
			this.canvas = canvas;
		}
		Display.getDisplay(this).setCurrent(this.canvas);
		canvas.setFullScreenMode(true);	
	}
}

/*
 * Draws image regions with mirroring and rotation onto GameCanvas.graphics, and runs a bar-wipe
 * screen transition. Sprite data is loaded once per slot into resources. The wipe is driven by
 * calling startWipe, then paintWipe once per frame until isWipeDone returns true, then stopWipe.
 * Those methods share the bar widths and position state held in the static fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ScreenEffects{
	
	// layout[4] is the full width, layout[5] the full height, layout[8] the horizontal middle
	public static int[] layout = new int[14];

	static int screenWidth;
	static int screenHeight;
	
	private static DataInputStream resourceStream;
	static Image[] images;
	static SpriteData[] resources;

	private static boolean wipeActive;
	private static boolean fadeIn;
	private static int wipeTick;
	private static int wipeStep;
	private static byte[] bars;
	private static int wipeStartX;
	private static int wipeEndX;
	private static int wipeDelta;
	private static int barSpacing;
	private static int barMaxWidth = 12;
	private static int barMargin = 6;
	private static int barCountLong = 20;
	private static int barCountShort = 10;
	private static int fillColor = 0;

	/**
	 * Loads only when the slot is empty, so repeated calls for the same index do no work after the
	 * first success. The stream is closed and cleared after each load.
	 */
	public static void loadResource(String filePath, int index){
		try {
			if (resources[index] == null) {
				resourceStream = new DataInputStream(new String().getClass().getResourceAsStream(filePath));
				resources[index] = new SpriteData();
				resources[index].load(resourceStream);
			}
			
			if (resourceStream != null){
				resourceStream.close();
				resourceStream = null;
			}
			
		} catch (Exception error) {
			error.printStackTrace();
			// A slot that failed to load stays empty, so a later call loads it again.
			resources[index] = null;
		}
	}
	
	// Draws a region of an image, applying the mirror bit (1) and rotation bits (4, 8, 0x10) of flipFlags;
	// mirrored also mirrors the placement around screenX.
	static void drawTile(int screenX, int screenY, int offsetX, int offsetY, int bmpX, int bmpY, int bmpW, int bmpH, int flipFlags, int imageIndex, boolean mirrored){

		int transform = Sprite.TRANS_NONE;
		int rotation;
		int drawW = bmpW;
		boolean flipX = ( ( flipFlags & 1 ) != 0 );
		if ( mirrored ) flipX = !flipX;
		if ( flipX ) transform = Sprite.TRANS_MIRROR;
		if ( ( flipFlags & 4 ) != 0 ) {
			// A mirrored draw reverses the turn direction, so flag bit 4 gives 90 normally and 270
			// when mirrored, and bit 0x10 gives the opposite.
			rotation = mirrored ? 270 : 90;
		}
		else if ( ( flipFlags & 8 ) != 0 ) {
			rotation = 180;
		}
		else if ( ( flipFlags & 0x10 ) != 0 ) {
			rotation = mirrored ? 90 : 270;
		}
		else {
			rotation = 0;
		}
		
		if ( rotation != 0 ) {
			switch ( rotation ) {
				case 90: {
					
					// A quarter turn swaps the sides, so the drawn width is the source height.
					drawW = bmpH;
					transform = ( ( transform == Sprite.TRANS_MIRROR ) ? 
							Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90 );
					break;
				}
				case 180: {
					transform = ( ( transform == Sprite.TRANS_MIRROR ) ? 
							Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180 );
					break;
				}
				case 270: {
					drawW = bmpH;
					transform = ( ( transform == Sprite.TRANS_MIRROR ) ? 
							Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270 );
					break;
				}
				default : {break;}
			}
		}
		int bmpOffX;
		
		if (mirrored){
			// The drawing ends offsetX left of screenX: screenX 100, offsetX 10 and drawW 16 give
			// 74, spanning 74 to 90.
			bmpOffX = screenX - (offsetX + drawW);
		}
		else{
			bmpOffX = screenX + offsetX;
		}
		int bmpOffY = screenY + offsetY;

		// The clip is reset to the full screen first because clipRect only narrows the current
		// clip.
		GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
		if (transform == Sprite.TRANS_NONE) {
			// The unrotated path clips to the target rectangle and draws the whole image shifted
			// by the region's origin, so only the region shows.
			GameCanvas.graphics.clipRect(bmpOffX, bmpOffY, bmpW, bmpH);
			GameCanvas.graphics.drawImage(images[imageIndex], bmpOffX - bmpX, bmpOffY - bmpY, Graphics.TOP | Graphics.LEFT);
		}
		else{
			GameCanvas.graphics.drawRegion(images[imageIndex], bmpX, bmpY, bmpW, bmpH, transform, bmpOffX, bmpOffY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Type 0 lays bars rightward from the left margin, and type 1 leftward from the right edge.
	 * Type 2 spreads them outward both ways from the middle, and type 3 closes them inward from
	 * both edges. Types 0 and 1 set wipeEndX to -1, which tells paintWipe to draw a single set of
	 * bars.
	 */
	public static final void startWipe(int type, boolean isFadeIn, int colorTop, int colorBottom) {
		wipeActive = true;
		wipeTick = 0;
		wipeStep = 2;
		fadeIn = isFadeIn;
		fillColor = 0; 

		switch (type) {
			case 0:
				bars = new byte[barCountLong];
				wipeStartX = barMargin;
				wipeEndX = -1;
				barSpacing = barMaxWidth;
				break;
			case 1:
				bars = new byte[barCountLong];
				wipeStartX = layout[4] - barMargin;
				wipeEndX = -1;
				barSpacing = -barMaxWidth;
				break;
			case 2:
				bars = new byte[barCountShort];
				wipeStartX = layout[8] - barMargin;
				wipeEndX = layout[8] + barMargin;
				barSpacing = barMaxWidth;
				break;
			case 3:
				bars = new byte[barCountShort];
				wipeStartX = barMargin;
				wipeEndX = layout[4] - barMargin;
				barSpacing = -barMaxWidth;
				break;
		}

		// A fade-in starts every bar at the full width of 12 and shrinks it by 2 per frame, while
		// a fade-out grows the bars from 0.
		if (fadeIn) {
			
			for (int i = 0; i < bars.length; i++) { bars[i] = (byte)barMaxWidth; }
			wipeDelta = -2;
		}
		else{
			
			for (int i = 0; i < bars.length; i++) { bars[i] = 0; }
			wipeDelta = 2;
		}
	} 

	/**
	 * Each call changes bars 0 through wipeTick, and wipeTick grows by 2 per call, so the change
	 * ripples outward. With 20 bars, the last bar first changes on the 11th call and reaches its
	 * limit on the 16th.
	 */
	public static final void paintWipe(Graphics g) {
		if ( !wipeActive ) return;
		if ( !isWipeDone() ) {
			
			for (int i=wipeTick; i>=0; --i) {
				if (i <= bars.length-1) {
					
					// Widths are clamped to the range 0 to 12.
					bars[i] = (byte)Math.max(0, Math.min(barMaxWidth, bars[i] + wipeDelta));
				}
			}
			
			g.setColor(fillColor);
			for (int i=0; i<bars.length; ++i) {
				
				if (wipeEndX > 0) {
					
					// Subtracting half the width centres each bar on its position.
					g.fillRect(
							wipeStartX - barSpacing * i - (bars[i] >> 1), 
							0, 
							bars[i], 
							layout[5]
					);
					
					g.fillRect(
							wipeEndX + barSpacing * i - (bars[i] >> 1), 
							0, 
							bars[i], 
							layout[5]
					);
				}
				else {
					
					g.fillRect(
							wipeStartX + barSpacing * i - (bars[i] >> 1), 
							0, 
							bars[i], 
							layout[5]);
				}
			}
			
			wipeTick += wipeStep;
			g.setClip(0, 0, layout[4], layout[5]);
		} else if (!fadeIn) {
			
			// Once a fade-out is done, the whole screen stays covered in the graphics' current
			// colour, while a finished fade-in draws nothing.
			g.fillRect(0, 0, layout[4], layout[5]);
		}
	} 

	public static final boolean isWipeDone() {
		if (wipeActive){
			// Only the last bar is checked because it starts changing last and every bar moves by
			// the same step. When no wipe is active, the method reports done.
			return (wipeDelta < 0 && bars[bars.length - 1] <= 0)
					|| (wipeDelta > 0 && bars[bars.length - 1] >= barMaxWidth);
		}
		else{
			return true;
		}
	} 

	/**
	 * Releases the bars, so startWipe must run again before paintWipe draws anything.
	 */
	public static final void stopWipe() {
		wipeActive = false;
		bars = null;
	} 
}

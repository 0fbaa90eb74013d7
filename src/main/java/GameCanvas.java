/*
 * Runs the game loop and key input for the solitaire table on a full-screen canvas, and caches its
 * images. The loop runs on its own thread and paints synchronously, then calls table.tick. It
 * keeps going until quit is set, after which the MIDlet is destroyed. While paused by hideNotify
 * it only sleeps. Key codes pass through getGameAction before reaching table.onKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static App app;

	public static int screenWidth,
					  screenHeight;

	public static int softKeyHeight = 0;

	/**
	 * Indexed by image number, so callers must pass 0 to 20 to ensureImage, tileImage and
	 * drawImage; only releaseImage checks the range.
	 */
	public static Image[] images = new Image[21];

	public static boolean paused = false;

	public static SolitaireScreen table;

	public GameCanvas(App app) {
		setFullScreenMode(true);
		GameCanvas.app = app;
		screenWidth = getWidth();
		softKeyHeight = SolitaireScreen.font.getHeight();
		screenHeight = getHeight();
		table = new SolitaireScreen(this, app);
	}

	public final void paint(Graphics g) {
		if (table != null) {
			table.paint(g);
		}
	}

	public long frameStart; 

	public static boolean quit = false;

	public final void run() {
		quit = false;
		while (!quit) {
			frameStart = System.currentTimeMillis();
			if (!paused) {
				repaint();
				// serviceRepaints waits until paint finishes, so each frame is drawn before tick
				// changes the state.
				serviceRepaints();
				if (table != null) {
					table.tick();		
				}
				// A frame under 80 ms only yields once; there is no wait to fill the frame, and
				// the 10 ms sleep below runs even while paused.
				if ((frameStart + 80) > System.currentTimeMillis()) {
					Thread.yield();
				}
			} 
			try {
				Thread.sleep(10L);
			} catch (Exception ex) {
			}
			Thread.yield();
		}

		app.notifyDestroyed();
	}

	public final int getGameAction(int key) {
		int action = 0;
		// soft keys are passed through unchanged
		if (key == -6 || key == -7) {
			return key;
		}

		action = super.getGameAction(key);
			
		switch (key) {
		case Canvas.KEY_NUM2:
			action = Canvas.UP;
			break;
		case Canvas.KEY_NUM4:
			action = Canvas.LEFT;
			break;
		case Canvas.KEY_NUM6:
			action = Canvas.RIGHT;
			break;
		case Canvas.KEY_NUM8:
			action = Canvas.DOWN;
			break;
		case Canvas.KEY_POUND:
			action = Canvas.KEY_POUND;
			break;
		case Canvas.KEY_STAR:
			action = Canvas.KEY_STAR;
			break;
		case Canvas.KEY_NUM5:
			action = Canvas.FIRE;
			break;
		// Corner keys are cleared to 0 so that the check below returns their raw code.
		case Canvas.KEY_NUM1: case Canvas.KEY_NUM3: case Canvas.KEY_NUM7: case Canvas.KEY_NUM9:
			action = 0;
			break;
		}
			
		// Keys without an action fall back to the raw code, e.g. KEY_NUM1 returns 49.
		if (action == 0) {
			action = key;
		}

		return action;
	}

	public final void keyPressed(int key) {
		key = getGameAction(key);
		
		if (table != null) {
			table.onKey(key);
		}
	}

	public final void keyReleased(int key) {
		
	}
	
	public static final void ensureImage(int image) {
		if (images[image] == null) {
			images[image] = app.loadImage(image); 
		}
	}

	public static final void releaseImage(int image) {
		if (image >= 0 && image < images.length) {
			// Dropping the reference makes the next draw of this number reload the image.
			images[image] = null;
		}
	}

	public static final void tileImage(Graphics g, int image) {
		// A negative number draws no background.
		if (image < 0) {
			return;
		}
		if (images[image] == null) {
			images[image] = app.loadImage(image); 
		}
		if (images[image] == null) {
			return;
		}
		int w = images[image].getWidth(),
			h = images[image].getHeight();
		// Tiles from the origin in steps of the image size; the last row and column may be cut off
		// by the screen edge.
		for (int y=0; y<screenHeight; y+=h) {
			for (int x=0; x<screenWidth; x+= w) {
				g.drawImage(images[image], x, y, SolitaireScreen.anchor);
			}
		}
	}

	public static final void drawImage(Graphics g, int x, int y, int image, boolean centerX, boolean centerY) {
		if (images[image] == null) {
			images[image] = app.loadImage(image); 
		}

		if (images[image] == null) {
			return;
		}
		if (centerX) {
			// Centering overrides the given x, e.g. a screen 176 wide and an image 40 wide give x
			// = 68.
			x = (screenWidth - images[image].getWidth()) / 2;
		}
		if (centerY) {
			y = (screenHeight - images[image].getHeight()) / 2;
		}
		g.drawImage(images[image], x, y, SolitaireScreen.anchor);
	}

	public final void hideNotify() {
		paused = true;
	}

	public final void showNotify() {
		paused = false;
	}
}

/*
 * Starts the game as a MIDlet: the constructor records the singleton and builds the full-screen
 * canvas. It runs the canvas loop on a new thread and shows the canvas, then loads a three-byte
 * save from record store "a". getSaveData allocates the buffer once and fills it through loadSave,
 * and storeSave writes it back to record 1. Commands are turned into soft key presses on the
 * canvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class App extends MIDlet implements CommandListener {

	/**
	 * Set by the constructor; readResource reaches getClass through it, so an App must exist
	 * before readResource is called.
	 */
	public static App instance;

	public static GameCanvas canvas;

	public static byte[] saveData = null;

	public Display display;

	private RecordStore recordStore = null;
	
	public App() {
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas(this);
		canvas.setCommandListener(this);
		(new Thread(canvas)).start();
		display.setCurrent(canvas);
		getSaveData();
	}

	public final void startApp() {
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final Image loadImage(int image) {
		Image img = null;
		try {
			// Image number 7 loads "/7.png"; any failure returns null, which callers check.
			img = Image.createImage("/" + image + ".png");
		} catch (Exception e) {
			img = null;
		}
		return img;
	}

	public final byte[] getSaveData() {
		if (saveData == null) {
			// Allocated before loadSave because loadSave copies into it; when the store cannot be
			// read the bytes stay zero.
			saveData = new byte[3];
			loadSave(); 
		}
		return saveData;
	}

	public final void loadSave() {
		if (recordStore == null) {			
			try {
				recordStore = RecordStore.openRecordStore("a", true);
			} catch (Exception e) {
				recordStore = null;
			}
		}

		if (recordStore == null) {
			return;
		}

		try {
			byte[] temp = null;
			if (recordStore.getNumRecords() == 0) {
				// An empty store gets the current buffer as its first record, so later storeSave
				// calls can overwrite record 1.
				storeSave();
			} else {
				if ((temp = recordStore.getRecord(1)) != null) {
					// A record of any other length is ignored and the buffer keeps its current
					// values.
					if (temp.length == 3) {
						for (int i=0; i<temp.length; ++i) {
							saveData[i] = temp[i];
						}
					}
				}
			}
		} catch (Exception e) {
		} 
	}

	public final void storeSave() {
		if (recordStore == null) {
			return;
		}

		try {
			if (saveData != null) {
				// Only record 1 is used: it is overwritten if present, otherwise added as the
				// first record.
				if (recordStore.getNumRecords() > 0) {
					recordStore.setRecord(1, saveData, 0, saveData.length);
				} else {
					recordStore.addRecord(saveData, 0, saveData.length);
				}
			}
		} catch (RecordStoreException e) {
			
		}
	}

	public static final byte[] readResource(String res) throws Exception {
		// Makes the name absolute from the JAR root, e.g. "map.bin" becomes "/map.bin".
		if (res.charAt(0) != '/') {
			res = "/" + res;
		}
		InputStream in = instance.getClass().getResourceAsStream(res);
		int chunk = 0;
		byte buff[] = new byte[1024];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		// Copies 1024-byte chunks until read returns -1.
		while (chunk >= 0) {
			chunk = in.read(buff, 0, buff.length);
			if (chunk > 0) {
				stream.write(buff, 0, chunk);
			}
		}

		in.close();

		return stream.toByteArray();
	}

	public final void commandAction(Command c, Displayable d) {
		if (canvas == null || SolitaireScreen.commands == null) {
			return;
		}
		if (c != null) {
			if (c.getLabel().length() < 2) {
				return;
			}
		}
		// commands are forwarded to the canvas as left/right soft key presses
		if (c == SolitaireScreen.commands[0]) {
			// getGameAction returns -6 and -7 unchanged, so onKey receives these codes as they
			// are.
			canvas.keyPressed(-6);
		} else if (c == SolitaireScreen.commands[1]) {
			canvas.keyPressed(-7);
		}
	}
}

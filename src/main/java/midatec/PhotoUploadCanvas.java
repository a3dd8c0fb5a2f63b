/*
 * Shows a scaled preview of a photo centred on a white canvas, with an option list docked to the
 * bottom edge. The constructor loads the preview, records the hash of the thumbnail selected at
 * that moment, and shows itself only if the capture canvas has not stopped. Key presses go to the
 * option list. The Select and Cancel commands, and selectOption, all act through commandAction. It
 * either returns to MidaTec.canvas or, on Cancel, first removes the photo with the recorded hash.
 */
package midatec;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midatec.ui.OptionList;

public final class PhotoUploadCanvas extends Canvas implements CommandListener {
	
	private OptionList optionList;
	
	/** "Select" command */
    private Command selectCommand = null;
    
    /** "Cancel" command */
    private Command cancelCommand = null;
    
    private String[] optionLabels;
    
    /** The preview image */
    private Image previewImage;
    
    private int canvasHeight;
    
    private int canvasWidth;
    private int index;
    private int photoHash = -1;
    
    
    PhotoUploadCanvas(CaptureCanvas capture, CachedFile photo) {
		// Set canvas header
		setTitle("Яндекс.Фотки");
		
		// Creation of commands
        selectCommand = new Command("Выбрать", Command.ITEM, 0);
        cancelCommand = new Command("Отмена", Command.CANCEL, 0);
		optionLabels = new String[] {"Да, загрузить", "Загрузить потом", "Дополнительно..."};
		
		optionList = new OptionList(this, optionLabels);
		
		addCommand(selectCommand);
        addCommand(cancelCommand);
		
		canvasWidth = MidaTec.screenWidth;
       	canvasHeight = MidaTec.screenHeight;		
		// Docks the list to the bottom: y is the canvas height minus the list height plus one, so
		// a 320-pixel canvas and a 60-pixel list give y = 261.
		optionList.setY(canvasHeight - optionList.getHeight() + 1);
		
		// Load the scaled preview image
		previewImage = MidaTec.loadImage(null, photo, canvasWidth, canvasHeight, 0, 0);
		
		// Later actions use this hash rather than the list index, so Cancel can still find the
		// photo through indexOfHash even if the thumbnail order changes.
		photoHash = ThumbnailList.hashAt(ThumbnailList.getSelectedIndex());
		
		setCommandListener(this);
		
        // If the capture has already stopped, the canvas is built but never put on screen.
        if (!capture.isStopped()) {
		    MainCanvas.display.setCurrent(this);
		    repaint();
        }
	}


	protected final void keyPressed(int keyCode) {
		
		int keyCommand = 0;
		
        try {
            // getGameAction throws for keys that have no game action; keyCommand then stays 0, and
            // the raw keyCode is still passed on.
            keyCommand = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Key has no game action, ignore it
        }

        // optionList is set to null on Cancel, so a key event that arrives late is ignored.
        if (optionList != null) {
        	optionList.handleKey(keyCode, keyCommand);
        }
		
        repaint();
	}
	
	
	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		// The size is read again on every paint, so the layout follows the real canvas rather than
		// the MidaTec screen size used at construction.
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		
		if (previewImage != null) {
			// Centres the image by halving the free space with a shift: a 240-wide canvas and a
			// 200-wide image give x = 20. An image larger than the canvas gets a negative offset
			// and is cropped evenly on both sides.
			int previewImageX = (canvasWidth - previewImage.getWidth()) >> 1;
			int previewImageY = (canvasHeight - previewImage.getHeight()) >> 1;
			g.drawImage(previewImage, previewImageX, previewImageY, Graphics.TOP | Graphics.LEFT);
		} else {
			// When loadImage returned null, the file icon is drawn centred in its place.
			Image waitImage = FileBrowser2.loadFileIcon();
			int imgX = (canvasWidth - waitImage.getWidth()) >> 1;
	    	int imgY = (canvasHeight - waitImage.getHeight()) >> 1;
	    	g.drawImage(waitImage, imgX, imgY, Graphics.TOP | Graphics.LEFT);
	    }
		optionList.paint(g);		

	}
	
	protected final void sizeChanged(int width, int height) {
		// Docks the list again with the same formula the constructor uses.
		optionList.setY(height - optionList.getHeight() + 1);
		canvasWidth = width;
		canvasHeight = height;
		repaint();
	}
	
	public final void commandAction(Command c, Displayable d) {   
		
		index = optionList.getSelectedIndex();        
        
        if (c == selectCommand) {
			// Option 1 ("upload later") falls to default and just returns to the main canvas.
			// Option 0 returns there only if tryUpload says so. Option 2 leaves the editor on
			// screen.
			boolean canvasNeedDestroy = true;
			switch (index) {
				case 0:
					canvasNeedDestroy = MidaTec.canvas.tryUpload(photoHash);
					break;
				case 2:
					MainCanvas.editPhoto(photoHash, false);
					canvasNeedDestroy = false;
					break;
				default:
					break;
			}
			if (canvasNeedDestroy) {
				previewImage = null;
				MainCanvas.display.setCurrent(MidaTec.canvas);
			}
			
		} else if (c == cancelCommand) {
			int photoIdx;
			// The photo is removed only if its hash is still in the thumbnail list; -1 means it is
			// already gone.
			if ((photoIdx = ThumbnailList.indexOfHash(photoHash)) != -1) {
				MainCanvas.instance.removeAndRefresh(photoIdx);
			}
			// Releases the preview and the list before leaving, so they can be garbage-collected.
			previewImage = null;
			optionList = null;
			MainCanvas.display.setCurrent(MidaTec.canvas);
		}
	}
	
	/**
	 * Runs the same path as the Select command.
	 */
	public final void selectOption(int selIndex) {
		index = selIndex;
		commandAction(selectCommand, this);
	}
}

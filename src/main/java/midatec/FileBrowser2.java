/*
 * Shows the current folder as a scrolling two-by-two grid in which folders, the parent entry and
 * image files appear as icons or thumbnails. refresh filters the listing from the FileBrowser and
 * moves folders ahead of files. It then hands names and flags to an ImageLoader, which runs on its
 * own low-priority thread and supplies names, flags and thumbnails to paint. Key presses only
 * record an action and a timestamp. A separate repeat thread polls every 50 ms, moves the
 * selection under the shared lock, slides the visible window through updateWindow and repaints.
 * Back stops both threads and returns to the main canvas.
 */
package midatec;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midatec.ui.ScrollBar;

public final class FileBrowser2 extends Canvas implements Runnable, CommandListener, Cancellable, UploadStrings
{
    /**
     * The grid is COLUMNS by ROWS cells. The code assumes two columns throughout, using & 1 for
     * the column and >> 1 for the row.
     */
    private static final byte COLUMNS = 2;
    private static final byte ROWS = 2;
    /**
     * Gap in pixels between a cell edge and its thumbnail box, on each side.
     */
    private static final byte BOX_MARGIN = 3;

    /**
     * Bit values for keyAction and heldAction; only one is set at a time.
     */
    private static final int ACTION_UP    = 1 << 0;
    private static final int ACTION_DOWN  = 1 << 1;
    private static final int ACTION_LEFT  = 1 << 2;
    private static final int ACTION_RIGHT = 1 << 3;

    private FileBrowser folderReader;
    private Image upIcon, folderIcon;
    /**
     * Static and shared by all instances, so loadFileIcon reads the resource only while it is
     * still unset.
     */
    private static Image fileIcon;
    /**
     * Holds the filtered entry list and the thumbnails; read by paint and the repeat thread under
     * lock.
     */
    private ImageLoader grid;
    
    private int headerHeight;
    private int innerWidth;
    private int innerHeight;
    private int cellWidth;
    private int cellHeight;
    private int gridLeft;
    private int gridTop;
    private int thumbWidth;
    private int thumbHeight;
    private int contentLeft;
    private int contentTop;
    /**
     * Top-left corner of the thumbnail box for each of the four on-screen cells, in reading order:
     * 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
     */
    private int[] cellXs;
    private int[] cellYs;
    /**
     * Selected entry, as an index into the whole list, not into the visible window.
     */
    private int index;
    /**
     * Index of the last entry; -1 for an empty list.
     */
    private int maxIndex;
    /**
     * First and last entry indices on screen. paint takes (index - firstVisible) & 1 as the
     * column, so firstVisible must sit at the start of a row.
     */
    private int firstVisible;
    private int lastVisible;
    private boolean scrollBarVisible;
    private int scrollY;
    private int listTop;
    private int listHeight;
    private int topOffset;
    private int scrollStep;
    private int scrollBase;
    private int scrollStart;
    
    /**
     * Action of the key being held. While it is nonzero, keyPressed ignores further presses until
     * the key is released.
     */
    private byte keyAction = 0;
    private byte heldAction = 0;
    /**
     * Static, like repeatThread, so it is shared by all instances.
     */
    private static boolean keyDown;
    private Command okCommand = null;
    private Command backCommand = null;

    private static int screenWidth;
    private static int screenHeight;
    
    /**
     * Guards index, the visible window and the loader's list across the repeat thread, paint,
     * refresh and selectEntry.
     */
    private Object lock = new Object();

    /**
     * The repeat thread may make the next move once keyPressTime + repeatInterval has passed; zero
     * means no move is pending.
     */
    private long keyPressTime;
    /**
     * With these values the first move comes at once, the second about 1250 ms later and later
     * ones every 250 ms, each rounded up to the 50 ms poll.
     */
    private int repeatDelay = 1000;
    private int repeatInterval = 250;
    private boolean firstRepeat = true;
    
    private int lastKeyCode = 0;

    /**
     * The one live repeat thread. run exits once this no longer refers to it.
     */
    private static volatile Thread repeatThread = null;

    FileBrowser2(boolean force)
    {
        // If the file system cannot be opened, an alert is shown over the main canvas and
        // construction stops early, leaving this canvas without commands, layout or loader thread.
        try
        {
            folderReader = new FileBrowser();
        }
        catch(SecurityException e)
        {
            new AlertController(MainCanvas.display, MainCanvas.instance,
                    "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!",
                    "\u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d.",
                    null, "\u041e\u0442\u043c\u0435\u043d\u0430", 0);
            return;
        }
        catch(IOException e)
        {
            new AlertController(MainCanvas.display, MainCanvas.instance,
                    "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435.",
                    null, "\u041e\u0442\u043c\u0435\u043d\u0430", 0);
            return;
        }
        catch(Throwable e)
        {
            new AlertController(MainCanvas.display, MainCanvas.instance,
                    "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0444\u0430\u0439\u043b\u043e\u0432\u043e\u0439 \u0441\u0438\u0441\u0442\u0435\u043c\u0435.",
                    null, "\u041e\u0442\u043c\u0435\u043d\u0430", 0);
            return;
        }
        if(folderReader == null) return;

        setTitle("\u042f\u043d\u0434\u0435\u043a\u0441.\u0424\u043e\u0442\u043a\u0438");
        
        // The screen size is copied into statics that every init pass reads.
        screenWidth = MidaTec.screenWidth;
        screenHeight = MidaTec.screenHeight;
        
        okCommand = new Command("\u0412\u044b\u0431\u0440\u0430\u0442\u044c", Command.OK, 0);
        backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 1);
        
        try
        {
            upIcon = Image.createImage("/folder_up.png");
        }
        catch(IOException e)
        {
            upIcon = null;
        }
        
        try
        {
            folderIcon = Image.createImage("/folder.png");
        }
        catch(IOException e)
        {
            folderIcon = null;
        }
        
        new ScrollBar();
        
        fileIcon = loadFileIcon();
            
        scrollBarVisible = false;
        
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);

        // init runs before the loader exists, so its setSize call is skipped here, and the loader
        // is built with the thumbnail size init computed.
        init();
        
        grid = new ImageLoader(this, thumbWidth, thumbHeight);
        Thread t = new Thread(grid);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

        // refresh(false) reads the first listing. It also reruns init, which resets the selection
        // and starts a new repeat thread.
        refresh(false);
    }
    
    /**
     * Returns the shared icon if it is already set, otherwise reads the resource anew; null if the
     * resource cannot be read.
     */
    public static Image loadFileIcon()
    {
        try
        {
            if(fileIcon != null) return fileIcon;
            return Image.createImage("/file.png");
        }
        catch(IOException e) {}
        return null;
    }
    
    /**
     * The repeat thread is stopped and joined before the lock is taken, since that thread may be
     * waiting on the lock; joining while holding it would block both threads.
     */
    public final void close()
    {
        stopRepeatThread();

        if(grid != null) synchronized(lock)
        {
            grid.stop();
        }
        
        System.gc();
    }
    
    /**
     * Computes the layout from the screen size and scroll-bar visibility, and resets the selection
     * and window to the first cell. Example: a 176 x 208 screen with a 12-pixel font and no bar
     * gives headerHeight 13, cells of 87 x 96 and thumbnail boxes of 81 x 90. With the bar, cells
     * are 81 wide.
     */
    private void init()
    {
        headerHeight = BitmapFont.getHeight() + 1;
        
        innerWidth = screenWidth - 2;
        // Room on the right for the scroll bar.
        if(scrollBarVisible) innerWidth -= 12;
        innerHeight = screenHeight - headerHeight - 2;
        
        cellWidth = innerWidth >> 1;
        cellHeight = innerHeight >> 1;
        
        gridLeft = 1;
        gridTop = headerHeight + 1;
        thumbWidth = cellWidth - 2 * BOX_MARGIN;
        thumbHeight = cellHeight - 2 * BOX_MARGIN;
        contentLeft = gridLeft + BOX_MARGIN;
        contentTop = gridTop + BOX_MARGIN;
        
        index = 0;
        firstVisible = 0;
        lastVisible = COLUMNS * ROWS - 1;
        
        // Scroll metrics: rowStep is half the height below the header. For a 208-pixel screen and
        // a 13-pixel header, rowStep is 97, scrollBase is 3 * 97 - 208 - 1 = 82, and scrollStart
        // at firstVisible 0 is -(82 - 97) = 15.
        topOffset = headerHeight;
        scrollY = 0;
        listTop = topOffset + 10;
        listHeight = screenHeight - 2 * (listTop + 1) + 2 + topOffset;
        int rowStep = (screenHeight - headerHeight) >> 1;
        scrollBase = rowStep - screenHeight + 2 * rowStep - 1;
        scrollStart = -(scrollBase + (firstVisible - 1) * rowStep);
        
        if(grid != null) grid.setSize(cellWidth - 2 * BOX_MARGIN, cellHeight - 2 * BOX_MARGIN);

        // Only one repeat thread may exist: the old one ends as soon as it sees it is replaced.
        // It is not joined here, since refresh calls init under the lock the old one may wait for.
        Thread t = repeatThread = new Thread(this);
        t.start();
    }

    /**
     * Slides the visible window after index has changed. oldIndex < 0 means the move wrapped from
     * the start to the end, and > 0 means it wrapped from the end to the start. 0 means an
     * ordinary move, which may shift the window by one row of COLUMNS entries.
     */
    private void updateWindow(int oldIndex, boolean evenCount)
    {
        // Wrapped backwards, so the window is placed at the end of the list. 8 entries (maxIndex
        // 7) give 4..7, 7 entries (maxIndex 6) give 4..6, and 3 entries clamp firstVisible to 0.
        if(oldIndex < 0)
        {
            if(evenCount)
            {
                // For an even entry count the last four entries fill the window.
                // For an odd count the window starts one column later so the last row is not
                // split.
                firstVisible = maxIndex - COLUMNS * ROWS + 1;
                if(firstVisible < 0) firstVisible = 0;
                lastVisible = maxIndex;
                if(lastVisible > maxIndex) lastVisible = maxIndex;
            }
            else
            {
                firstVisible = maxIndex - COLUMNS * ROWS + COLUMNS;
                if(firstVisible < 0) firstVisible = 0;
                lastVisible = maxIndex;
                if(lastVisible > maxIndex) lastVisible = maxIndex;
            }
        }
        else if(oldIndex > 0)
        {
            firstVisible = 0;
            lastVisible = COLUMNS * ROWS - 1;
            if(lastVisible > maxIndex) lastVisible = maxIndex;
        }
        else if(index > lastVisible) 
        {
            firstVisible += COLUMNS;
            lastVisible += COLUMNS;
            if(index > maxIndex)
            {
                firstVisible = maxIndex - COLUMNS * ROWS + 1;
                if(firstVisible < 0)
                {
                    firstVisible = 0;
                    lastVisible = COLUMNS * ROWS - 1;
                }
                else
                {   
                    lastVisible = maxIndex;
                    if(lastVisible > maxIndex) lastVisible = maxIndex;
                }
            }
            else if(lastVisible > maxIndex)
            {
                lastVisible = maxIndex;
                if(lastVisible > maxIndex) lastVisible = maxIndex;
            }                
        }
        else if(index < firstVisible) 
        {
            firstVisible -= COLUMNS;
            lastVisible = firstVisible + COLUMNS * ROWS - 1;
            if(firstVisible < 0)
            {
                firstVisible = 0;
                lastVisible = COLUMNS * ROWS - 1;
                if(lastVisible > maxIndex) lastVisible = maxIndex;
            }
        }
        
        // scrollY maps scrollStart onto a track of listHeight pixels minus the thumb length
        // scrollStep, and is clamped so the thumb ends inside the track.
        int rowStep = (screenHeight - headerHeight) >> 1;
        scrollStart = -(scrollBase + (firstVisible - 1) * rowStep);

        if(firstVisible != 0) 
            scrollY = -scrollStart * (listHeight - scrollStep - 1) / (scrollBase + rowStep * (maxIndex - COLUMNS * ROWS));
        else
            scrollY = 0;
            
        if(scrollY > listHeight - scrollStep - 1) scrollY = listHeight - scrollStep - 1;
        
        grid.setRange(firstVisible, lastVisible);
    }

    /**
     * Only records the action; the repeat thread makes the move. Setting keyPressTime repeatDelay
     * in the past makes the first move happen on the next poll.
     */
    protected final void keyPressed(int code)
    {
        if(keyAction != 0) return;
        lastKeyCode = code;
        keyDown = true;
        int gametype;
        try
        {
            // getGameAction throws IllegalArgumentException for codes that are not valid keys;
            // such codes map to no action.
            gametype = getGameAction(code);
        }
        catch(IllegalArgumentException e)
        {
            gametype = 0;
        }
        keyPressTime = System.currentTimeMillis() - repeatDelay;
        if(gametype == Canvas.UP) keyAction = ACTION_UP;
        else if(gametype == Canvas.DOWN) keyAction = ACTION_DOWN;
        else if(gametype == Canvas.LEFT) keyAction = ACTION_LEFT;
        else if(gametype == Canvas.RIGHT) keyAction = ACTION_RIGHT;
        else if(gametype == Canvas.FIRE || code == Canvas.KEY_NUM5)
        {
            openSelected();
            keyPressTime = 0;
        }
        heldAction = keyAction;
    }
    
    /**
     * Hiding the canvas counts as releasing the last key, so a held key stops repeating while
     * another screen is shown.
     */
    public final void hideNotify()
    {
        if(lastKeyCode != 0) keyReleased(lastKeyCode);
    }
    
    /**
     * Clears all held-key state whatever code is released. firstRepeat is re-armed, so the next
     * hold waits repeatDelay again.
     */
    protected final void keyReleased(int code)
    {
        keyDown = false;
        keyAction = 0;
        heldAction = 0;
        keyPressTime = 0;
        firstRepeat = true;
    }

    /**
     * Clearing the field first makes the running thread leave its loop; the join then waits for it
     * to end.
     */
    private static void stopRepeatThread()
    {
        Thread t = repeatThread;
        repeatThread = null;
        if(t != null) try
        {
            t.join();
        }
        catch(Exception e){}
    }
    
    /**
     * Polls every 50 ms while it is still the registered repeat thread, and applies one move
     * whenever a move is due.
     */
    public final void run()
    {
        int oldIndex;
        boolean evenCount;
        while(repeatThread == Thread.currentThread())
        {
            try
            {
                Thread.sleep(50);
            }
            catch(Exception e) {}
            // Moves under the lock that paint and refresh hold, so they never see half a move.
            if(keyPressTime != 0 && keyPressTime + repeatInterval <= System.currentTimeMillis()) synchronized(lock)
            {
                // Rechecked under the lock, because init may have started a replacement while this
                // thread waited.
                if(repeatThread != Thread.currentThread()) break;
                evenCount = false;
                int l = grid.getSize();
                oldIndex = 0;
                // The parity of the entry count decides how vertical moves wrap
                // past the last row.
                if((l & 1) == 0) evenCount = true;
                // Up moves two entries back. With an even count it wraps modulo the size; with 8
                // entries, 1 goes to 7. With an odd count the last row has only a left cell, so
                // with 7 entries, 0 goes to 6 and 1 goes to 5.
                if(heldAction == ACTION_UP)
                {
                	oldIndex = 0;
	                index -= 2;
	        	    if(index < 0) oldIndex = -1;
	                if(evenCount)
	                {
		                if(index < 0) 
		                {
		                    index += grid.getSize();
		                }	            
	                }
	                else
	                {
	                	if(index == -2)
	                	{
	                    	index = grid.getSize() - 1;
	                	}
	                	else if(index == -1)
	                	{
	                    	index = grid.getSize() - 2;
	                	}
	                }
	                updateWindow(oldIndex, evenCount);
	                repaint();
                }
                else if(heldAction == ACTION_DOWN)
                {
                	oldIndex = 0;
	                index += 2;
	        	    if(index > grid.getSize() - 1) oldIndex = 1;
	                if(evenCount)
	                {
		                if(index > grid.getSize() - 1) 
		                {
		                    index -= grid.getSize();
		                }		            
	                }
	                else
	                {
	                	if(index == grid.getSize() + 1)
	                	{
	                    	index = 0;
	                	}
	                	else if(index == grid.getSize())
	                	{
	                    	index = 1;
	                	}
	                }
	                updateWindow(oldIndex, evenCount);
	                repaint();
                }
                else if(heldAction == ACTION_LEFT)
                {
	                oldIndex = 0;
	                index--;
	                if(index < 0) 
	                {
	                    index += grid.getSize();
	                    oldIndex = -1;
	                }
	                updateWindow(oldIndex, evenCount);
                    repaint();
                }
                else if(heldAction == ACTION_RIGHT)
                {
	                oldIndex = 0;
	                index++;
	                if(index > grid.getSize() - 1) 
	                {
	                    index -= grid.getSize();
	                    oldIndex = 1;
	                }            
	                updateWindow(oldIndex, evenCount);
                    repaint();
                }
                // While the key is held the next move is scheduled: the first repeat adds
                // repeatDelay, and later ones follow every repeatInterval. After release,
                // keyPressTime 0 stops further moves.
                if(keyDown)
                {
                    keyPressTime = System.currentTimeMillis();
                    if(firstRepeat)
                    {
                        keyPressTime += repeatDelay;
                        firstRepeat = false;
                    }
                }
                else keyPressTime = 0;
            }
        }
    }
    
    /**
     * Used by FIRE, the 5 key, OK and screen commands.
     */
    private void openSelected()
    {
        new BackgroundTask(2, this);
    }

    /**
     * Reads the selected name before taking the lock, then empties the loader and asks
     * folderReader to change into that entry. If it refuses, a warning alert is shown over this
     * canvas, with text chosen by whether the name ends with ".." or "/".
     */
    protected final void selectEntry()
    {
        String path = grid.getName(index);
        synchronized(lock)
        {
            grid.clear();
            if(!folderReader.changeDirectory(path, false))
            {
                String msg;
                if(path.endsWith("..") || path.endsWith("/"))
                    msg = "\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u043f\u0435\u0440\u0435\u0439\u0442\u0438 \u0432 \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044e.";
                else
                    msg = "\u041d\u0435\u043b\u044c\u0437\u044f \u0432\u044b\u0431\u0438\u0440\u0430\u0442\u044c \u043a\u043e\u0440\u043d\u0435\u0432\u0443\u044e \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044e.";
                new AlertController(MainCanvas.display, this,
                        "\u041f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0436\u0434\u0435\u043d\u0438\u0435!", msg,
                        "OK", null, 0);
            }
        }
    }

    /**
     * Marks the photo view as cancelled and shows this canvas again without rereading the folder.
     */
    public final void cancel()
    {
        PhotoViewCanvas.cancelled = true;
        refresh(true);
    }
    
    public final void redraw()
    {
        refresh(true);
    }
    
    /**
     * Rereads the folder, which also resets the selection to the first entry.
     */
    public final void reload()
    {
        refresh(false);
    }
    
    /**
     * Case-insensitive suffix test for .jpg, .jpeg, .png, .bmp and .gif.
     */
    public static boolean isImageName(String path)
    {
        String lpath = path.toLowerCase();
        if(!lpath.endsWith(".jpg") && !lpath.endsWith(".jpeg") && !lpath.endsWith(".png") && !lpath.endsWith(".bmp") && !lpath.endsWith(".gif"))
            return false;
        
        return true;
    }
    
    /**
     * With keepList false, rereads the folder, keeps only folders, the parent entry and image
     * names, reorders them and reloads the loader. Either way it resets the loader's range, makes
     * this canvas current and repaints.
     */
    private void refresh(boolean keepList)
    {
        synchronized(lock)
        {
            if(!keepList)
            {
                String[] names = folderReader.getNames();
                byte[] flags = folderReader.getTypes();
                int imageCount = 0;
                // Rejected entries get a null name and flag -1 in the arrays from folderReader,
                // and the compaction loop below skips them.
                for(int i = 0; i < names.length; i++)
                {
                    if(names[i].endsWith("..") || names[i].endsWith("/") || isImageName(names[i]))
                        imageCount++;
                    else
                    {
                        names[i] = null;
                        flags[i] = -1;
                    }
                }
                String[] newNames = new String[imageCount];
                byte[] newFlags = new byte[imageCount];
                int j = 0;
                for(int i = 0; i < names.length; i++)
                {
                    if(names[i] != null)
                    {
                        newNames[j] = names[i];
                        newFlags[j] = flags[i];
                        j++;
                    }
                }
                flags = newFlags;
                names = newNames;
                
                maxIndex = names.length - 1;
                // More than four entries need the scroll bar, and init reruns so the cells leave
                // room for it. maxIndex is at least 4 in this branch, so the scrollStep division
                // is never by zero.
                if(maxIndex >= COLUMNS * ROWS)
                {
                    scrollBarVisible = true;
                    init();
                    scrollStep = (listHeight * screenHeight / (maxIndex * cellHeight));
                }
                else
                {
                    scrollBarVisible = false;
                    init();
                    scrollStep = 0;
                    scrollStart = 0;
                }
                firstVisible = 0;
                if(maxIndex < COLUMNS * ROWS - 1) lastVisible = maxIndex;
                else lastVisible = COLUMNS * ROWS - 1;

                cellXs = new int[COLUMNS * ROWS];
                cellYs = new int[COLUMNS * ROWS];
                // Cells are one full cell apart, since 2 * BOX_MARGIN + thumbWidth equals
                // cellWidth. With 87 x 96 cells, cell 3 sits at (4 + 87, 17 + 96).
                for(int i = 0; i < COLUMNS * ROWS; i++)
                {
                    cellXs[i] = contentLeft + (i & 1) * (2 * BOX_MARGIN + thumbWidth);
                    cellYs[i] = contentTop + (i >> 1) * (2 * BOX_MARGIN + thumbHeight);
                }
                
                // Move folders ahead of the files, leaving the first entry in place
                boolean afterFolder = true;

                // j still holds the entry count from the copy loop, so no folder moves until the
                // first file sets j to its own position. Each later folder is then shifted back to
                // j and j advances. Example: [.., a/, x.jpg, b/, y.png] becomes [.., a/, b/,
                // x.jpg, y.png].
                for(int s = 1; s < names.length; s++)
                {
                    if(names[s].endsWith("/"))
                    {
                        if(s > j)
                        {
                            String temp = names[s];
                            byte tmp = flags[s];
                            for(int k = s; k > j; k--)
                            {
                                names[k] = names[k - 1];
                                flags[k] = flags[k - 1];
                            }
                            names[j] = temp;
                            flags[j] = tmp;
                            j++;
                        }
                        else
                        {
                            afterFolder = true;
                        }
                    }
                    else
                    {
                        if(afterFolder) j = s;
                        afterFolder = false;
                    }
                }
                
                grid.load(FileBrowser.getCurrentPath(), names, flags);
            }
            grid.setRange(firstVisible, lastVisible);
        }
        MainCanvas.display.setCurrent(this);
        this.repaint();
    }
    
    public final void paint(Graphics g)
    {
        synchronized(lock)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xcccccc);
            g.fillRect(0, 0, getWidth(), headerHeight);
            
            // HEADER
            
            String name = grid.getName(index);
            int maxWidth = getWidth() - 2;
            
            try
            {
	        	// A name too wide for the header is cut character by character until the next one
	        	// would reach the width left after "...", and then "..." is appended.
	        	if(BitmapFont.stringWidth(name) >= maxWidth)
	            {
	        		String str = "";
		            maxWidth -= BitmapFont.stringWidth("...");
		            int strWidth = 0;
		            int i = 0;
		            StringBuffer sb = new StringBuffer();
		            do
		            {
		            	str = String.valueOf(name.charAt(i++));
		            	int charWidth = BitmapFont.stringWidth(str);
		            	if(strWidth + charWidth >= maxWidth) break;
		            	strWidth += charWidth;
		            	sb.append(str);
		            }
		            while(true);
		            sb.append("...");
		            name = sb.toString();
	            }
	            BitmapFont.drawText(g, name, 2, 0, 0);
            }
            catch(OutOfMemoryError e) {}
            
            // The frame goes at column (index - firstVisible) & 1 and row (index - firstVisible)
            // >> 1; index 5 with firstVisible 4 gives the top-right cell.
            int x = gridLeft + cellWidth * ((index - firstVisible) & 1);
            int y = gridTop + cellHeight * ((index - firstVisible) >> 1);
            g.setColor(0xffffff);
            g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
            g.setColor(0x608bd0);
            g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
            
            // GRID
            
            Image icon;
            for(int i = firstVisible; i <= lastVisible; i++)
            {
                // Until a thumbnail exists, flag 0 entries show the up icon or the folder icon,
                // chosen by a trailing "..", and other entries show the file icon.
                if(grid.getImage(i) == null)
                {
                    if(grid.getFlag(i) == 0)
                    {
                        if(grid.getName(i).endsWith(".."))
                        {
                            icon = upIcon;
                        }
                        else
                        {
                            icon = folderIcon;
                        }
                    }
                    else icon = fileIcon;
                }
                else
                {
                    icon = grid.getImage(i);
                }
                // Each icon is centred in its thumbnail box; a 40-pixel-wide icon in an 81-pixel
                // box is offset by (81 - 40) >> 1 = 20.
                g.drawImage(icon, cellXs[i - firstVisible] + ((thumbWidth - icon.getWidth()) >> 1), cellYs[i - firstVisible] + ((thumbHeight - icon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            if(scrollBarVisible)
            {
                // The count is rounded up to even, so a half-filled last row counts as a full row:
                // 7 entries are passed as 8.
                ScrollBar.drawScrollBar(g, getWidth(), headerHeight, getHeight() - headerHeight, 4, (grid.getSize() + (grid.getSize() & 1)), firstVisible);
            }
        }
    }

    /**
     * OK and any SCREEN-type command open the selection. Back stops both threads, shows the main
     * canvas and clears MainCanvas.addPhotoScreen.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == okCommand || c.getCommandType() == Command.SCREEN) openSelected();
        else if(c == backCommand)
        {
            close();
            MainCanvas.display.setCurrent(MidaTec.canvas);
            MainCanvas.addPhotoScreen = null;
        }
    }
}

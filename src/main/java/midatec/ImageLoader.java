/*
 * Loads thumbnails for the visible range of a list on a worker thread that runs run(). load
 * installs the name and flag arrays and allocates a matching image array, and setRange, called
 * from the UI, rebuilds the queue of indexes to fetch. The worker drains the queue, loading each
 * image through PhotoStore and MidaTec and repainting the canvas. One lock guards the queue and
 * the arrays, and the worker holds it except while waiting, so load must precede setRange, and
 * stop ends the worker.
 */
package midatec;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Loads the images of the currently visible range in a background thread.
 */
public final class ImageLoader implements Runnable {
    /**
     * Parallel arrays indexed by list position; images is reallocated by load to the length of
     * names.
     */
    private volatile Image[] images;
    private volatile String[] names;
    private volatile byte[] flags;
    private int width;
    private int height;
    private Canvas canvas;
    private int rangeStart;
    private int rangeEnd;
    private Object lock = new Object();
    /**
     * Set by clear so that the next setRange rebuilds the queue even if the range has not changed;
     * no shown code sets it back to false.
     */
    private volatile boolean reset = false;
    private String baseUrl;
    private Vector queue = new Vector();
    private boolean stopped = false;
    /**
     * True while the worker is draining the queue, false while it is idle or after it has stopped.
     */
    private volatile boolean busy;

    public ImageLoader(final Canvas c, final int width, final int height) {
        this.width = width;
        this.height = height;
        canvas = c;
    }

    public final int getSize() {
        return names == null ? 0 : names.length;
    }

    public final String getName(final int i) {
        return names == null || i < 0 || i >= names.length ? "" : names[i];
    }

    public final byte getFlag(final int i) {
        return names == null || i < 0 || i >= names.length ? 1 : flags[i];
    }

    public final void run() {
        // The whole loop holds the lock, and wait(500) and wait(100) are the only points where
        // setRange, load and stop can get in, so they block while an image is loading.
        synchronized(lock) {
        for(;;) {
	            if(queue.size()==0) {
	            	try {
	            		lock.wait(500);
	            	} catch(InterruptedException ie){}
	            	
	            	if(stopped) {
	            		busy = false;
	            		return;
	            	}
	            	
	            	continue;
	            }
	            
            	busy = true;
            	// Only the first queued index is processed; it leaves the queue through
            	// removeFromQueue once its load has finished.
            	while(queue.size() > 0) {
            		final int idx = ((Integer)queue.firstElement()).intValue();
            		
            		if(names[idx].endsWith("/")) continue;
            		if(names[idx].endsWith("..")) continue;
            		
		            if(!FileBrowser2.isImageName(names[idx])) continue;
		            
		            for(;;) {
		            	boolean memoryFull = false;
		            	
		                try {
		                	final CachedFile mf = PhotoStore.loadPhoto(baseUrl + names[idx], names[idx], true);
		                	images[idx] = MidaTec.loadImage(null, mf, 0, 0, width, height);
		                	            	
		                    // loadImage may report a memory shortage by returning null with
		                    // MidaTec.outOfMemory set, instead of throwing OutOfMemoryError.
		                    if(images[idx] == null && MidaTec.outOfMemory) {
		                    	memoryFull = true;
		                    }
		                }
		                catch(OutOfMemoryError oome) {
		                	memoryFull = true;
		                }
		                catch(Throwable t) {
		                	break;
		                }
		                
		                // stop may have run during the load, so the loop checks stopped before
		                // repainting or touching the queue.
		                if(stopped) {
		                	busy = false;
		                	return;
		                }
		                
		                if(canvas != null)
		                	canvas.repaint();
		                
		                // After a memory shortage the load is retried only if trimCache freed an
		                // image; otherwise this image is given up.
		                if(memoryFull && trimCache()) {
		                	continue;
		                }
		                break;
		            }
		            
		            removeFromQueue(idx);
		            
		            try {
		            	// The short wait releases the lock between images so that setRange can
		            	// reshape the queue mid-drain.
		            	lock.wait(100);
		            } catch(Exception e) {}
            	}
            	
            	busy = false;
        }
        }
    }

    private void removeFromQueue(final int idx) {
    	synchronized(lock) {
        	for(int i=0; i<queue.size(); ++i) {
        		if(((Integer)queue.elementAt(i)).intValue()==idx) {
        			queue.removeElementAt(i);
        			break;
        		}
        	}
        }
    }
    
    public final void setRange(final int start, final int end) {
        // This shortcut skips the lock when the visible range is unchanged, unless clear has set
        // reset.
        if(!reset && rangeStart == start && rangeEnd == end) return;
        
        synchronized(lock) {
	        rangeStart = start;
	        rangeEnd = end;
	        
	        // An empty queue is filled with every index in the range that is not flagged 0 and not
	        // yet loaded; an OutOfMemoryError while queuing just skips that index.
	        if(queue.size()==0) {
	        	for(int i=start; i<=end; ++i) {
	        	    if(flags[i]==0) continue;
	        	    if(images[i] != null) continue;
	        	    
	                   try {
	                	   queue.addElement(new Integer(i));
	                   } catch(OutOfMemoryError oome) {}
	            }
	        	            
	        }
	        else {	        	
	        	// Example: queue [3, 4, 9] with range 4..6 drops 3 and 9 (the --i keeps the scan
	        	// correct after each removal), then adds 5 and 6, giving [4, 5, 6].
	        	for(int i=0; i<queue.size(); ++i) {
	        		final int idx = ((Integer)queue.elementAt(i)).intValue();
	        		
	        		if(!(idx >= start && idx <= end)) {
	        			queue.removeElementAt(i);
	        			--i;
	        		}
	        	}

	        	for(int i=start; i<=end; ++i) {
	        	    boolean enqueued = false;
	        	    
	        	    for(int z=0; z<queue.size(); ++z) {
	        	        if(((Integer)queue.elementAt(z)).intValue()==i) {
	        	            enqueued = true;
	        	        }
	        	    }
	        	    
	        	    if(!enqueued) {
                       if(flags[i]==0) continue;
                       if(images[i] != null) continue;
                       
                       try {
                           queue.addElement(new Integer(i));
                       } catch(OutOfMemoryError oome) {}
	        	    }
	            }
	        }
			// Wakes the worker from wait(500) so that the new queue is processed at once.
			lock.notifyAll();
		}
        
    }

    public final void stop() {
        synchronized(lock) {
        	stopped = true;
        	clear();
        }
    }
    
    public final Image getImage(final int i) {
        return images[i];
    }

    final void clear() {
    	synchronized(lock) {
    		queue.removeAllElements();
    		
	        if(images != null) {
	            for(int i=0; i<images.length; ++i)
	            	images[i] = null;
	        }
	        reset = true;
    	}
        // The collection and the sleep run outside the lock, giving the freed images a chance to
        // be reclaimed before new loads start.
        System.gc();
        
        try {
			Thread.sleep(100);
		} catch(Throwable e) {}
    }

    /**
     * Swaps in a new listing and drops pending work; the previous images are released with the old
     * array.
     */
    final void load(final String baseUrl, final String[] names, final byte[] flags) {
    	synchronized(lock) {
    		queue.removeAllElements();
    		
			images = new Image[names.length];
			this.names = names;
			this.flags = flags;
			this.baseUrl = baseUrl;
			lock.notifyAll();
    	}
    }

    final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Frees the first loaded image outside the visible range, at most one per call, and returns
     * whether one was freed, which decides whether run retries its load.
     */
    private boolean trimCache() {
        boolean freed = false;
        
        for(int i=0; i<images.length; ++i) {
            if(i >= rangeStart && i<= rangeEnd)
            	continue;
            
            if(images[i] != null) {
                images[i] = null;
                freed = true;
                break;
            }
        }
        
        System.gc();
        
        try {
        	Thread.sleep(50);
        } catch(InterruptedException ie){}
        
        return freed;
    }
}

/*
 * Keeps a fixed pool of rendered glyph images keyed by character, colour and style. Each supported
 * character maps through charIndex to its own SlotTable, which maps an (rgb, style) pair to a pool
 * slot. put fills slots in order until the pool is full, then evicts by comparing each slot's
 * pending count against counter divided by the pool size. get returns null on any miss, and the
 * caller is expected to render the glyph and put it.
 */
package midatec;

import javax.microedition.lcdui.Image;

final class ImageCache {

    private static short cacheSize = 64;
    
    private static final ImageEntry[] slots; 
    private static short nextSlot = 0;
    
    private static SlotTable[] indexes;
    
    public static int counter = 0;
    
    static {
    	String imei = "";
    	long memory;
    	
    	try {
    		// When this vendor property exists, the device is treated as having 8 MB (0x800000),
    		// which always yields the largest cache of 512 slots.
    		imei = System.getProperty("com.sonyericsson.imei");
    		memory = 0x800000;
    	} catch(Exception e) {
    		memory = Runtime.getRuntime().totalMemory();
    	}
    	
    	// without the Sony Ericsson property the cache is sized by total memory
    	if(imei == null)
    		memory = Runtime.getRuntime().totalMemory();
    	
    	// Sizing example: with 2 MB (0x200000) of total memory, 0x200000 / 0x80000 = 4, so
    	// cacheSize = 64 * 5 = 320; at or below 0x80000 the default of 64 stays.
    	if(memory>0x400000) cacheSize = 512;
    	else if(memory>0x80000) cacheSize = (short)(64 * (memory / 0x80000 + 1));
    	
    	slots = new ImageEntry[cacheSize];
    	
    	for(int i=0; i<cacheSize; ++i)
    		slots[i] = new ImageEntry();
    	

    	// One table for each character of the three font ranges, plus one for the special
    	// character, matching the indexes produced by charIndex.
    	final int alphabetSize = BitmapFont.endA - BitmapFont.startA + 1
    			+ BitmapFont.endB - BitmapFont.startB + 1
    			+ BitmapFont.endC - BitmapFont.startC + 1 + 1;
    	indexes = new SlotTable[alphabetSize];
    	
    	for(int i=0; i<alphabetSize; ++i) {
    		indexes[i] = new SlotTable();
    	}
    }

    /**
     * Maps the three font ranges onto consecutive indexes: range A starts at 0, B right after A's
     * last index, and C after B's, with the special character last; unmapped characters return -1.
     */
    private static int charIndex(final char symbol) {
        final int offsetB = BitmapFont.endA - BitmapFont.startA + 1;
        final int offsetC = offsetB + BitmapFont.endB - BitmapFont.startB + 1;
        final int offsetSpecial = offsetC + BitmapFont.endC - BitmapFont.startC + 1;

        if(symbol >= BitmapFont.startA && symbol <= BitmapFont.endA)
            return (symbol - BitmapFont.startA);
        
        if(symbol >= BitmapFont.startB && symbol <= BitmapFont.endB)
            return (symbol - BitmapFont.startB) + offsetB;
        
        if(symbol >= BitmapFont.startC && symbol <= BitmapFont.endC)
            return (symbol - BitmapFont.startC) + offsetC;
        
        if(symbol == BitmapFont.specialChar)
            return offsetSpecial;

        return -1;
    }

    public static Image get(final char ch, final int rgb, final byte style) {
    	final int index = charIndex(ch);
    	if(index == -1)
    		return null;
    	
    	final int id = indexes[index].find(rgb, style);
    	if(id == -1) return null;
    	
    	return slots[id].image;
    }

    public static void put(final char ch, final int rgb, final byte style, final Image image) {
    	// While the pool is still filling, the next free slot is taken in order and no eviction
    	// happens.
    	short id = nextSlot;
    	if(nextSlot < cacheSize)
    		++nextSlot;
    	else {
    		id = -1;
    		
    		// cache is full: evict the first slot whose stamp is at or
    		// below the pressure mark
    		final int pressureMark = counter / cacheSize;
    		
    		// Example: with counter = 1000 and cacheSize = 64, the pressure mark is 15, so the
    		// first slot whose table entry has pending of 15 or less is reused and its old mapping
    		// is set to -1.
    		search:
	    		for(short i=0; i<cacheSize; ++i) {
	    			final int index = charIndex(slots[i].character);
	    			
	    			if(pressureMark >= indexes[index].slots[slots[i].type].pending) {
	    				id = i;
	    				indexes[index].slots[slots[i].type].value = -1;
	    				break search;
	    			}
	    		}
    	}

    	// A slot always qualifies: the cached images' use counts add up to at most counter, so
    	// the least used of the cacheSize images is at or below the pressure mark.
    	slots[id].image = image;
    	slots[id].character = ch;
    	
    	final int index = charIndex(ch);
    	// findOrAdd links (rgb, style) to this slot; the entry index it returns is stored as type
    	// so that a later eviction can find and invalidate that mapping. ch must be a mapped
    	// character, because charIndex gives -1 otherwise.
    	slots[id].type = indexes[index].findOrAdd(rgb, style, id);
    }

}

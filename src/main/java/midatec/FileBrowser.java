package midatec;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * A simple file browser.
 *
 */
final class FileBrowser {
	

	
	/**
	 * Static, so the last browsed path survives across browser instances.
	 */
	private static String currentPath = null;
	
	/** The list of entries in the current directory. */
	private Vector entries;
	 
	 
	/**
	 * Creates a FileBrowser.
	 */
	public FileBrowser() throws IOException {

		FileConnection fc = null;
		Enumeration e = null;

		// Creates a new empty entry list
		entries = new Vector();		
		
		// If the currentPath is set, opens the respective directory
		if (!MidaTec.photoDirectory.equals("") && isDirectory(MidaTec.photoDirectory)) {
			if (SettingsForm.isEmpty(currentPath) || !isDirectory(currentPath)) {
				currentPath = MidaTec.photoDirectory;
			}
			
			fc = FileUtil.openConnection(currentPath, Connector.READ);
			e = fc.list();
			// Non-root listings start with a ".." entry so the user can go up.
			entries.addElement(new FileEntry("..", (byte) 0));
		} else {
			e = FileSystemRegistry.listRoots();
			currentPath = "/";
		}
		
		if (e != null) {
			while (e.hasMoreElements()) {
				String fileName = (String)e.nextElement();
				entries.addElement(new FileEntry(fileName, entryTypeOf(fileName)));
			}
		}
		if (fc != null) {
			fc.close();
		}
	}
	
	/**
	 * Any failure, including a security exception, reports false rather than throwing.
	 */
	static boolean isDirectory(String fullName) {
		boolean result = false;
		FileConnection fc = null;
		try {
			fc = FileUtil.openConnection(fullName, Connector.READ);
			if (fc != null) {
				if (fc.exists() && fc.isDirectory()) {
					result = true;
				} else {
					result = false;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (fc != null) {					
					fc.close();
				}
			} catch (Exception e) {}
		}
		
		return result;
	}
	
	/** Get the current path of the file open at file browser 
	 * @return String	 return the path of the file
	 */
	public static String getCurrentPath() {
		return currentPath;
	}
	
	public static byte checkFileApi() {
		// Returns 1 when the file API is present and root listing works. Returns 0 when the
		// listing failed after taking more than 400 ms, which suggests a permission prompt.
		// Returns -1 otherwise.
		boolean fileApiVersion = System.getProperty("microedition.io.file.FileConnection.version") != null;
		Log.printLine("75 propertyExists"+" "+fileApiVersion);		
		boolean success = false;
		if (fileApiVersion) {
			MainCanvas.wasHidden = false;
			final long startTime = System.currentTimeMillis();
			try {
				FileSystemRegistry.listRoots();	
				success = true;
			} catch (Throwable t) {
				
			}
			final long endTime = System.currentTimeMillis();
			final long dispTime = endTime - startTime;
			if (dispTime > 400) {
				MainCanvas.wasHidden = true;
			} 
			if (MainCanvas.wasHidden && !success) {
				return 0;
			}
		}
		return (byte) ((fileApiVersion && success) ? 1 : -1);
	}
	
	
	/**
	 * Computes the type for the file named 'filename'.
	 *
	 * @param filename the name of the file for which a type is desired.
	 * @return         0 for a directory, 1 for a file.
	 */
	private static byte entryTypeOf(String fileName) {
		// Listed directory names end with '/', so the suffix alone decides the type: 0 for a
		// directory, 1 for a file.
		if (fileName.endsWith("/")) {
			return 0;
		} else return 1;
	}
	

	/** 
	 * A name array of all the entries in the current directory.
	 */
	public final String[] getNames() {
		int i = -1;
		String[] names = new String[entries.size()];
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			FileEntry entry = (FileEntry) e.nextElement();
			names[++i] = entry.name;
		}
		return names;
	}
	
	/** 
	 * A type array of all the entries in the current directory.
	 */
	public final byte[] getTypes() {
		int i = -1;
		byte[] types = new byte[entries.size()];
		for (Enumeration e = entries.elements(); e.hasMoreElements();) {
			FileEntry entry = (FileEntry) e.nextElement();
			types[++i] = entry.type;
		}
		return types;
	}
	
	/**
	 * Function used to change the current directory.
	 *
	 * @param directory  String representing the selected file or directory
	 * @param fromSettings true if this operation is invoked from Settings
	 *
	 * @return for a file: true if it was opened (not at the root level);
	 *         for a directory: true if the current path changed.
	 */
	public final boolean changeDirectory(String directory, boolean fromSettings) {		
		
		// Checks whether to open a directory or a file.
		boolean downDir = !directory.endsWith("/") && !directory.equals("..");
		
		// A name that is not a directory opens an image viewer, except at the root, where only
		// roots are listed.
		if (downDir) {
			// Tries to open the file specified by directory parameter
			boolean openImageFile = !currentPath.equals("/");
			if (openImageFile) {
				String fullName = currentPath + directory;
				String filename = directory;
				new PhotoViewCanvas(fullName, filename, false);
			}
			return openImageFile;
		}
		
		String oldPath = currentPath;
		
		try {
			if (currentPath.equals("/")) {
				if (!directory.equals("..")) {
					currentPath = directory;
					reloadEntries();
				}					
			} else {
				if (directory.equals("..")) {
					// Gets the index of the previous slash directory character
					int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
					
					// Sets the current path to parent directory path
					if (i != -1) {
						currentPath = currentPath.substring(0, i + 1);
					} else {
						currentPath = "/"; // At the root level of FC
					}
				} else {
					// Sets the current path to the directory specified by the directory parameter
					currentPath += directory;
				}				
				reloadEntries();
			}
		} catch (Exception e) {
			// On failure the old path is restored, and the list is still repopulated below.
			currentPath = oldPath;
		}
		
		// recreate the scrollList
		if (fromSettings) {
			SettingsForm.fileBrowser.populateList();
		} else {
			MainCanvas.addPhotoScreen.reload();
		}
		
		return ((oldPath == null && currentPath != null) || !oldPath.equals(currentPath));
	}
	
	
	/**
	 * (Re) Populates the list with the entries 
	 * corresponding to the current directory.
	 */
	private void reloadEntries() throws IOException {
		Enumeration e = null;
		FileConnection fc = null;
		// Builds the new list separately so a failed listing leaves the current entries untouched.
		Vector entries = new Vector();
		try {
			if ("/".equals(currentPath)) {
				e = FileSystemRegistry.listRoots();
			} else {
				fc = FileUtil.openConnection(currentPath, Connector.READ);
				e = fc.list();
				entries.addElement(new FileEntry("..", (byte) 0));
			}
			while (e.hasMoreElements()) {
				String fileName = (String) e.nextElement();
				entries.addElement(new FileEntry(fileName, entryTypeOf(fileName)));
			}
			this.entries.removeAllElements();
			this.entries = entries;
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e1) {
				}
			}
		}
	}
}

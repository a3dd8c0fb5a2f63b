/*
 * Lets the user browse the device file system and pick a folder for photos, listing only names
 * ending in "/" or "..". The constructor opens a FileBrowser and populateList builds the list
 * after sorting directory names to the front. commandAction records which command was chosen and
 * hands it to run on a new thread. run is serialized on a class-wide lock and opens the selected
 * directory, stores the current path as MidaTec.photoDirectory and moves on to the screen implied
 * by mode, or returns to the main canvas. The entries array and the list must stay in matching
 * order, since a selection is resolved by index.
 */
package midatec;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class DirectoryBrowser implements Runnable, CommandListener, UploadStrings {
    private FileBrowser fileSystem;
    private String[] entries;
    private Command okCommand = null;
    private Command backCommand = null;
    /**
     * Mode 0 adds a Back command and lets a denied file-system access propagate from the
     * constructor. Modes 5 and 6 choose the screen opened after a folder is picked.
     */
    private int mode;
    private List list;
    /**
     * Written by commandAction and read by run: 0 opens the selected directory, 1 chooses the
     * current one, 2 goes back.
     */
    private int action;
    /**
     * Shared by every instance, so actions from any browser run one at a time.
     */
    private static Object lock;

    static {
        lock = new Object();
    }

    DirectoryBrowser(int mode) {
        this.mode = mode;

        try {
            this.fileSystem = new FileBrowser();
        } catch (SecurityException secEx) {
            // Outside mode 0 a denied access ends in an alert and leaves the object without
            // commands or a list. In mode 0 the caller gets a SecurityException.
            if (mode != 0) {
                MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                        "Доступ к файловой системе запрещен.", null, "Выход", 3);
                return;
            }
            throw new SecurityException();
        } catch (Exception ex) {
            MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                    "Ошибка доступа к файловой системе.<br/>Код ошибки 1.", null, "Выход", 3);
            return;
        } catch (Throwable th) {
            MidaTec.showAlert(MainCanvas.instance, "Ошибка!",
                    "Ошибка доступа к файловой системе.<br/>Код ошибки 2.", null, "Выход", 3);
            return;
        }

        this.okCommand = new Command("OK", Command.ITEM, 1);
        this.backCommand = new Command("Назад", Command.BACK, 2);
        this.populateList();
    }

    // moves entries ending with the suffix in front of the others, keeping their order
    private static int sortEntries(String[] nameArr, byte[] typeArr, int start, String suffix) {
        int srcIndex = nameArr.length;
        int destIndex = srcIndex;
        boolean prevMatched = true;

        int i = 1;
        while (i < srcIndex) {
            if (nameArr[i].endsWith(suffix)) {
                if (i > destIndex) {
                    String tmpName = nameArr[i];
                    byte tmpType = typeArr[i];
                    for (int j = i; j > destIndex; j--) {
                        nameArr[j] = nameArr[j - 1];
                        typeArr[j] = typeArr[j - 1];
                    }
                    nameArr[destIndex] = tmpName;
                    typeArr[destIndex] = tmpType;
                    destIndex++;
                } else {
                    prevMatched = true;
                }
            } else {
                if (prevMatched) {
                    destIndex = i;
                }
                prevMatched = false;
            }
            i++;
        }
        return destIndex;
    }

    public final void populateList() {
        this.list = new List(null, List.IMPLICIT);
        this.entries = fileSystem.getNames();
        byte[] types = fileSystem.getTypes();
        int startIdx = 1;
        // Names ending in "/" follow index 0 directly, so the items appended below are the leading
        // elements of entries, provided entry 0 is shown too, and a list index can be used on
        // entries.
        sortEntries(this.entries, types, startIdx, "/");

        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i].endsWith("..") || this.entries[i].endsWith("/")) {
                this.list.append(this.entries[i], null);
            }
        }

        this.list.addCommand(okCommand);
        if (mode == 0) {
            this.list.addCommand(backCommand);
        }
        this.list.setCommandListener(this);

        String currentPath = FileBrowser.getCurrentPath();
        String shortPath = null;
        if (currentPath == null) {
            shortPath = "";
        } else {
            // A trailing slash is dropped, then the last path component is shown as the title,
            // keeping its leading slash.
            int lastSlash = currentPath.lastIndexOf('/');
            // For "/e:/photos/" this gives "/e:/photos" and the title "/photos". "e:/" becomes
            // "e:", which has no slash left and is shown whole.
            if (lastSlash == currentPath.length() - 1) {
                currentPath = currentPath.substring(0, lastSlash);
            }
            int prevSlash = currentPath.lastIndexOf('/');
            if (prevSlash < 1) {
                shortPath = currentPath;
            } else {
                shortPath = currentPath.substring(prevSlash);
            }
        }
        this.list.setTitle(shortPath);
        MainCanvas.display.setCurrent(this.list);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        // SCREEN is the List's implicit select action, which opens the directory. Work runs off
        // the UI thread.
        if (cmd.getCommandType() == Command.SCREEN) {
            this.action = 0;
        } else if (cmd == this.okCommand) {
            this.action = 1;
        } else if (cmd == this.backCommand && mode == 0) {
            this.action = 2;
        }
        new Thread(this).start();
    }

    public final void run() {
        synchronized (lock) {
            switch (action) {
                case 2:
                    MainCanvas.display.setCurrent(MainCanvas.instance);
                    SettingsForm.fileBrowser = null;
                    break;
                case 0:
                    if (list != null) {
                        // Relies on the list order matching entries, as arranged in populateList.
                        String selected = entries[list.getSelectedIndex()];
                        boolean success = fileSystem.changeDirectory(selected, true);
                        if (!success) {
                            new AlertController(MainCanvas.display, list,
                                    "Предупреждение!",
                                    "Невозможно перейти в директорию.",
                                    "OK", null, 0);
                        }
                    }
                    break;
                case 1:
                    String pathLower = FileBrowser.getCurrentPath().toLowerCase();
                    // Root paths cannot be chosen as the folder; a root has no slash but its last.
                    if (pathLower.equals("/") || pathLower.equals("c:/") || pathLower.equals("e:/")
                            || pathLower.indexOf('/') == pathLower.length() - 1) {
                        new AlertController(MainCanvas.display, list,
                                "Предупреждение!",
                                "Нельзя выбирать корневую директорию.",
                                "OK", null, 0);
                        break;
                    }
                    // The full path, not the short title, is stored and shown in the settings
                    // field.
                    MidaTec.photoDirectory = FileBrowser.getCurrentPath();
                    if (SettingsForm.defaultFolderItem != null) {
                        SettingsForm.defaultFolderItem.setText(MidaTec.photoDirectory);
                    }
                    // Mode 5 builds a CaptureCanvas and mode 6 a FileBrowser2 kept as
                    // MainCanvas.addPhotoScreen. Any other mode returns to the settings screen or,
                    // when there is none, to the main canvas.
                    if (mode == 5) {
                        new CaptureCanvas(MainCanvas.display);
                    } else if (mode == 6) {
                        MainCanvas.addPhotoScreen = new FileBrowser2(false);
                    } else if (MainCanvas.settingsScreen == null) {
                        MainCanvas.display.setCurrent(MainCanvas.instance);
                    } else {
                        MainCanvas.display.setCurrent(MainCanvas.settingsScreen);
                    }
                    SettingsForm.fileBrowser = null;
                    break;
                default:
                    break;
            }
        }
    }
}

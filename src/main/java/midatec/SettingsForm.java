/*
 * Builds the settings form from the current MidaTec fields, shows it at once, and later returns to
 * the screen that was current before. The photo-folder link appears only when fileApiState is 1,
 * the resolution group only when sizeLabels is non-empty, and the auto-update group only when
 * sizeLabels is non-null. Back parses the tags. More than 30 tags opens an AlertDialog whose
 * answer comes back through onResult; otherwise applySettings runs directly. Choose opens a
 * DirectoryBrowser, which is kept in the static fileBrowser.
 */
package midatec;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import midatec.ui.ResultListener;
import midatec.ui.AlertDialog;

/**
 * Settings screen; the values are written back into MidaTec only when Back is confirmed.
 */
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ResultListener {
	
	private Display display;
	
	/** The previous displayable, which was active, just before the switch to the instance of the SettingsForm. */
	private Displayable previousScreen;
	
	/** "Back" command */
    private Command backCommand = null;
    
    private ChoiceGroup yandexRuGroup;
	private ChoiceGroup resolutionGroup;
	private ChoiceGroup accessGroup;
	private ChoiceGroup autoUpdateGroup;
	
	private TextField tagsField;
	
	  /**  "Choose" command */
    private Command chooseCommand = null;
    
    /**
     * Set only when the file API state is 1; otherwise it keeps any earlier value, or null.
     */
    public static volatile StringItem defaultFolderItem;
	
	/**
	 * Replaced each time Choose is used, and still set after the form closes.
	 */
	public static DirectoryBrowser fileBrowser;
	
	
	
	public SettingsForm(Display d) {
        super("Настройки");
        
        final SettingsForm form = this;
        

        // ---- create commands ----
        backCommand = new Command("Назад", Command.BACK, 1);

        form.addCommand(backCommand);
        form.setCommandListener(form);

        // Save a reference to the current display in display field 
        display = d;

        // Save a reference to the current displayable screen, so it can be used when we return.
        previousScreen = display.getCurrent();
		
		yandexRuGroup = new ChoiceGroup("Я.ру", ChoiceGroup.MULTIPLE);
        yandexRuGroup.insert(0, "Загружать на Я.ру", null);
		if (MidaTec.defaultShareToBlog) {
			yandexRuGroup.setSelectedIndex(0, true);
		}
		append(yandexRuGroup);
		// The standard TextField constructor throws if 255 is beyond the device's limit, so the
		// field is rebuilt with a 99-character limit.
		try {
			tagsField = new TextField("Метки по умолчанию:", MidaTec.defaultTags, 255, TextField.ANY);
		}
		catch(Exception e) {
			tagsField = new TextField("Метки по умолчанию:", MidaTec.defaultTags, 99, TextField.ANY);
		}
		append(tagsField);
		
		if (MidaTec.fileApiState == 1) {
			
			if (isEmpty(MidaTec.photoDirectory)) {
				// photoDirectory is read again after this call to pick the label text.
				MainCanvas.hasPhotoDirectory();
			}
			
			final String defaultFolderTxt = isEmpty(MidaTec.photoDirectory) ? "<не выбрано>" : MidaTec.photoDirectory;
		    defaultFolderItem = new StringItem("Сохранять фото в: ", defaultFolderTxt, Item.HYPERLINK);
			defaultFolderItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
			chooseCommand = new Command("Выбрать", Command.SCREEN, 0);
			defaultFolderItem.addCommand(chooseCommand);
			
			defaultFolderItem.setItemCommandListener(this);
			append(defaultFolderItem);
			// A phone that never gives a StringItem focus (MicroEmulator) offers the command on the form.
			addCommand(chooseCommand);
		}
		
		resolutionGroup = new ChoiceGroup("Разрешение съемки:", ChoiceGroup.EXCLUSIVE);
		if (MainCanvas.sizeLabels != null && MainCanvas.sizeLabels.length > 0) {
			for (int i = 0; i < MainCanvas.sizeLabels.length; i++) {
				String opt = CaptureCanvas.formatResolution(i);
				resolutionGroup.append(opt, null);
			}
			// Clamps the stored index to the last label, because setSelectedIndex rejects indexes
			// out of range: with 3 labels and index 5, it becomes 2.
			if (MidaTec.encodingIndex >= MainCanvas.sizeLabels.length) {
				MidaTec.encodingIndex = MainCanvas.sizeLabels.length - 1;
			}
			resolutionGroup.setSelectedIndex(MidaTec.encodingIndex, true);
			append(resolutionGroup);
		}
		
		accessGroup = new ChoiceGroup("Доступ", ChoiceGroup.EXCLUSIVE);
		for (int i = 0; i < UploadStrings.accessLabels.length; i++) {
			accessGroup.insert(i, UploadStrings.accessLabels[i], null);
		}
		for (int i = 0; i < UploadStrings.accessLabels.length; i++) {
			// If defaultAccess matches no value, no explicit selection is made and the exclusive
			// group keeps its default choice.
			if (UploadStrings.accessValues[i].equals(MidaTec.defaultAccess)) {
				accessGroup.setSelectedIndex(i, true);
				break;
			}
		}
		append(accessGroup);
		
		
		autoUpdateGroup = new ChoiceGroup("Автообновление", ChoiceGroup.EXCLUSIVE);
		if (MainCanvas.sizeLabels != null) {
			autoUpdateGroup.append("Да", null);
			autoUpdateGroup.append("Нет", null);
			if (MidaTec.autoUpdate) {
				autoUpdateGroup.setSelectedIndex(0, true);
			} else {
				autoUpdateGroup.setSelectedIndex(1, true);
			}
			append(autoUpdateGroup);
		}

    
		display.setCurrent(this);
	}
	
	public final void commandAction(Command c, Item source) {
		// The browser opens only when the file API is available and the source is the folder item.
		if (MidaTec.fileApiState == 1
	            && source == defaultFolderItem) {

				try {
					fileBrowser = new DirectoryBrowser(0);
				} catch (SecurityException e) {
					/*
					 * No permission to open the directory browser
					 */
					return;
				}
		}
	}
	
	
	public final void commandAction(Command c, Displayable d) {
		if (c == chooseCommand) {
			// The form-level Choose forwards to the item path, with the folder item as the source.
			commandAction(c, defaultFolderItem);
		} else if (c == backCommand) {
			Vector tags = PhotoEditForm.parseTags(tagsField.getString(), false);
			// At most 30 tags are allowed. The noun form depends on the excess: 1 takes one form,
			// 2 to 4 another, and every other count a third, so 33 tags give an excess of 3.
			if (tags.size() > 30) {
				int extra = tags.size() - 30;
				String ext = " меток";
				if (extra == 1) {
					ext = " метку";
				} else if (extra >= 2 && extra <= 4) {
					ext = " метки";
				}
				AlertDialog dlg = new AlertDialog(
					display, "Предупреждение!", "Вы указали на "+extra+ext+" больше, чем может быть сохранено для одной фотографии. Обрезать лишние и сохранить оставшиеся?",
					"Да", "Отмена", this, 0);
				dlg.show();
			} else {
				// Parsing and then joining normalises the tags before they are stored.
				applySettings(PhotoEditForm.joinTags(tags));
			}
        }
    }
	
	
	/**
	 * Treats null and the empty string alike.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.equals("");
	}
	
	private void applySettings(String defaultTags) {
		
		MidaTec.encodingIndex = resolutionGroup.getSelectedIndex();
		MidaTec.defaultShareToBlog = yandexRuGroup.isSelected(0);
		
		MidaTec.defaultTags = defaultTags;
		
		// accessValues runs parallel to accessLabels, so the selected label's index picks the
		// stored value.
		MidaTec.defaultAccess = UploadStrings.accessValues[accessGroup.getSelectedIndex()];

		MidaTec.autoUpdate = autoUpdateGroup.getSelectedIndex() == 0;

		display.setCurrent(previousScreen);
		MainCanvas.settingsScreen = null;
	}
	
	public final void onResult(int optionIndex, boolean commandResult) {
		// The dialog answer is passed as the second parseTags argument, so Yes and Cancel can
		// parse the tags differently.
		Vector tags = PhotoEditForm.parseTags(tagsField.getString(), commandResult);
		String r = null;
		r = PhotoEditForm.joinTags(tags);
		
		if (commandResult) {
			applySettings(r);
		} else {
			// On Cancel, the reparsed tags go back into the field and the form is shown again for
			// editing.
			tagsField.setString(r);
        	display.setCurrent(this);
		}
	}
}

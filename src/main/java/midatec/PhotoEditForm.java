/*
 * Edits a photo's title, tags, upload, deferral and access settings, then hands them to
 * MainCanvas.updatePhotoInfo and returns to the screen that was current before it. Tags are parsed
 * by splitting on commas or semicolons. Trimmed, empty and duplicate tags are dropped, along with
 * any over 64 characters. When more than 30 remain, a confirmation dialog is shown first and its
 * answer arrives in onResult.
 */
package midatec;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import midatec.ui.ResultListener;
import midatec.ui.AlertDialog;

/**
 * Форма редактирования свойств фотографии.
 */
public final class PhotoEditForm extends Form implements CommandListener,
    ResultListener {
  private Display display;

  private Displayable previous;

  private TextField titleField;
  private TextField tagsField;

  private ChoiceGroup uploadGroup;
  private ChoiceGroup delayGroup;
  private ChoiceGroup accessGroup;

  private int photoHash;

  private boolean modified;

  private Command backCommand = null;

  /**
   * Конструирует экземпляр.
   */
  public PhotoEditForm(Display display, int photoHash, String name, String title, String tags, boolean shareToBlog,
      boolean queued, String access) {
    super(name);

    backCommand = new Command("Назад", Command.BACK, 1);
    addCommand(backCommand);

    setCommandListener(this);

    this.display = display;
    // This must be read before display.setCurrent(this) at the end of the constructor, or submit
    // would return to this form.
    this.previous = display.getCurrent();

    this.photoHash = photoHash;

    this.modified = false;

    // Имя файла и путь
    titleField = new TextField("Название", title, 255, TextField.ANY);
    append(titleField);

    // Теги
    tagsField = new TextField("Метки", tags, 255, TextField.ANY);
    append(tagsField);

    uploadGroup = new ChoiceGroup(null, Choice.MULTIPLE);
    uploadGroup.insert(0, "Загрузить на Я.ру", null);

    if (shareToBlog) {
      uploadGroup.setSelectedIndex(0, true);
    }

    append(uploadGroup);

    delayGroup = new ChoiceGroup(null, Choice.MULTIPLE);
    delayGroup.insert(0, "Отправка отложена", null);

    if (queued) {
      delayGroup.setSelectedIndex(0, true);
    }

    accessGroup = new ChoiceGroup("Доступ", Choice.EXCLUSIVE);
    for (int i = 0; i < UploadStrings.accessLabels.length; i++) {
      accessGroup.insert(i, UploadStrings.accessLabels[i], null);
    }
    // If no entry of accessValues equals access, this loop selects nothing.
    for (int i = 0; i < UploadStrings.accessLabels.length; i++) {
      if (access.equals(UploadStrings.accessValues[i])) {
        accessGroup.setSelectedIndex(i, true);
        break;
      }
    }

    append(accessGroup);

    display.setCurrent(this);
  }

  /**
   * Обрабатывает команду "Назад": проверяет число меток и сохраняет данные.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == backCommand) {
      // Parses without the 30-tag cut so the overflow can be counted.
      Vector arr, res = arr = parseTags(tagsField.getString(), false);

      if (res.size() > 30) {
        int cnt = res.size() - 30;
        String str;
        // Picks the Russian noun form for the count: 1 gives " метку", 2 to 4 give " метки", all
        // other counts give " меток". For example, 33 tags give cnt 3 and " метки".
        if (cnt == 1) {
          str = " метку";
        }
        else if (cnt >= 2 && cnt <= 4) {
          str = " метки";
        }
        else {
          str = " меток";
        }

        // This form is the listener, so the answer comes back through onResult.
        new AlertDialog(display, "Предупреждение!", "Вы указали на " + cnt + str
            + " больше, чем может быть сохранено для одной фотографии. Обрезать лишние и сохранить оставшиеся?", "Да",
            "Отмена", this, 0).show();
      }
      else {
        submit(joinTags(arr));
      }
    }
  }

  /**
   * When isUserDefined is true, the tags are re-parsed with the 30-tag cut and saved. Otherwise
   * the field is rewritten with the cleaned but uncut list and the form is shown again.
   */
  public final void onResult(int yn, boolean isUserDefined) {
    String tags = tagsField.getString();
    Vector taglist = parseTags(tags, isUserDefined);

    tags = joinTags(taglist);

    if (isUserDefined) {
      submit(tags);
    }
    else {
      tagsField.setString(tags);
      display.setCurrent(this);
    }
  }

  /**
   * For example, "a; b,,a , c" becomes [a, b, c]: the semicolon turns into a comma, the empty
   * segment is skipped and the repeated "a" is dropped.
   */
  public static Vector parseTags(String str, boolean split) {
    // Удаляем лишние пробелы, разбиваем, проверяем
    if (str == null) {
      str = "";
    }

    if (str.indexOf(';') >= 0) {
      str = str.replace(';', ',');
    }

    // Добавляем все теги в массив с проверкой на уникальность
    Vector arr = new Vector();
    int prev = 0;
    for (int curr = str.indexOf(','); curr != -1; curr = str.indexOf(',', prev)) {
      addTag(str, prev, curr, arr);
      prev = curr + 1;
    }
    addTag(str, prev, str.length(), arr);

    Vector rem = arr;

    // Удаляем из исходного массива все, что длинее 64 символов
    Vector candidates = new Vector();
    for (int i = 0; i < rem.size(); i++) {
      if (((String) rem.elementAt(i)).length() > 64) {
        candidates.addElement(rem.elementAt(i));
      }
    }

    // Removal happens after the scan so that indexes are not shifted while iterating. Each tag is
    // unique at this point, so removeElement drops exactly that tag.
    for (int i = 0; i < candidates.size(); i++) {
      rem.removeElement(candidates.elementAt(i));
    }

    // Возвращаем либо оригинальный массив, либо обрезанный
    if (split) {
      // Tags are unique, so removing the last element's value trims from the end and keeps the
      // first 30.
      while (rem.size() > 30) {
        rem.removeElement(rem.lastElement());
      }
    }

    return rem;
  }

  /**
   * Joins the tags with bare commas and no spaces; an empty vector gives an empty string.
   */
  public static String joinTags(Vector vec) {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < vec.size(); i++) {
      b.append((String) vec.elementAt(i));
      if (i < vec.size() - 1) {
        b.append(',');
      }
    }

    return b.toString();
  }

  /**
   * The access setting is passed as the selected index, not as an accessValues string.
   */
  private void submit(String tags) {
    MainCanvas.updatePhotoInfo(photoHash, titleField.getString(), tags, uploadGroup.isSelected(0),
                               delayGroup.isSelected(0),
                               accessGroup.getSelectedIndex());
    display.setCurrent(previous);
  }

  private static void addTag(String str, int start, int end, Vector arr) {
    // This skips empty segments between adjacent commas. After trimming, blank tags and tags
    // already in the list are not added.
    if (start < end) {
      String tag;
      if ((tag = str.substring(start, end).trim()).length() > 0) {
        if (!arr.contains(tag)) {
          arr.addElement(tag);
        }
      }
    }
  }
}

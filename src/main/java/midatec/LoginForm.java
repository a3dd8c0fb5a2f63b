/*
 * Collects a login and password. On OK it stores them in MidaTec, records a CRC-24 hash of the
 * pair, starts a key request on a background thread and shows a wait dialog. The static current
 * field marks the form in use. cancel clears that field, aborts the request whose id is in
 * pendingId and returns to the screen that was showing when the form opened.
 */
package midatec;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import midatec.ui.AlertDialog;
import midatec.checksum.Crc24;

public final class LoginForm extends Form implements CommandListener, Cancellable, UploadStrings {
    private Display display;
    private Displayable previous;
    private Command okCommand = new Command("OK", Command.OK, 0);
    private Command cancelCommand = new Command("Отмена", Command.BACK, 1);
    private TextField loginField = new TextField("Логин:", "", 256, TextField.ANY);
    private TextField passwordField = new TextField("Пароль:", "", 256, TextField.PASSWORD);
    public static LoginForm current;
    /**
     * Last computed credentials hash, compared with MidaTec.credentialsHash.
     */
    private static int hash;
    /**
     * Id of the key request to abort on cancel. -1 means none, and UploadQueue.cancelId also
     * treats -1 as nothing to do.
     */
    private static int pendingId = -1;

    public LoginForm(boolean isRegistration) {
        super("Авторизация");
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        this.loginField.setString(MidaTec.login);
        this.passwordField.setString(MidaTec.password);
        this.append(this.loginField);
        this.append(this.passwordField);
        this.setCommandListener(this);
        this.display = Display.getDisplay(MidaTec.instance);
        // Taken before this form is shown, so cancel can restore it.
        this.previous = this.display.getCurrent();
        this.display.setCurrent(this);
        current = this;
    }

    public final void show() {
        this.display.setCurrent(this);
    }

    /**
     * The checksum runs over the UTF-8 bytes of the login followed directly by the password, one
     * unsigned byte at a time. If UTF-8 is unsupported the hash is 0.
     */
    private static int computeHash(String login, String password) {
        Crc24 crc = new Crc24();
        try {
            byte[] data = (new StringBuffer().append(login).append(password).toString()).getBytes("UTF-8");
            crc.reset();
            int i = 0;
            while (i < data.length) {
                crc.update(data[i] & 0xFF);
                i++;
            }
            return crc.getValue();
        } catch (UnsupportedEncodingException e) {
            return 0;
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.okCommand) {
            // The emptiness check is made after trimming, so whitespace-only input is refused.
            if (!this.loginField.getString().trim().equals("") && !this.passwordField.getString().trim().equals("")) {
                String login = this.loginField.getString().trim();
                String password = this.passwordField.getString().trim();
                hash = computeHash(login, password);
                // other credentials: the stored session key no longer applies
                if (hash != MidaTec.credentialsHash) {
                    MidaTec.credentialsHash = hash;
                    MidaTec.sessionKey = "";
                }
                MidaTec.login = login;
                MidaTec.password = password;
                // State 11 makes MidaTec.showAlert give its alerts LoginForm.current as parent.
                MainCanvas.state = 11;
                // requestKey blocks until the upload queue is idle, so it runs off the event
                // thread; its id is kept so that cancel can abort it, also after a cancel made
                // while it waited.
                new Thread() {
                    public void run() {
                        pendingId = UploadQueue.requestKey();
                        if (current != LoginForm.this) {
                            UploadQueue.cancelId(pendingId);
                        }
                    }
                }.start();
                new WaitDialogListener(this);
                MidaTec.settings.saveAsync();
            } else {
                AlertDialog alert = new AlertDialog(MainCanvas.display, "Ошибка!",
                        "Пожалуйста, проверьте логин и пароль и повторите попытку.",
                        "OK", null, MidaTec.canvas, 11);
                alert.show();
            }
        } else if (cmd == this.cancelCommand) {
            this.cancel();
        }
    }

    public static void setPendingId(int id) {
        pendingId = id;
    }

    /**
     * Clears current, so a requesting thread that returns afterwards sees the change and cancels
     * its own request.
     */
    public final void cancel() {
        if (pendingId != -1) {
            UploadQueue.cancelId(pendingId);
        }
        MainCanvas.uploadAfterLogin = false;
        current = null;
        this.display.setCurrent(this.previous);
    }
}

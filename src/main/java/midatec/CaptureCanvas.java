/*
 * Camera viewfinder screen that opens a capture player, shows its live preview directly on this
 * canvas, and turns a FIRE, 5 or photo-command press into a saved photo. When
 * MidaTec.cameraSupported is set, focusing and shooting go to a CameraCapture helper. Otherwise
 * run() takes the snapshot on its own thread, saves it, adds it to the gallery canvas and opens a
 * PhotoUploadCanvas. The volatile stopped flag is shared between that worker thread and cancel(),
 * and the worker checks it between steps so a cancelled capture is dropped quietly. close()
 * releases the player and is called after setup failures, on Back and at the end of every capture.
 */
package midatec;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import midatec.ui.AlertDialog;

// Canvas, predstavljajuwij fotovidoiskateli
public final class CaptureCanvas extends Canvas implements Runnable, CommandListener, PlayerListener, Cancellable {

    /**
     * Display passed in by the creator; the constructor shows this canvas on it before the camera
     * is opened.
     */
    private Display display;

    public Command photoCommand = null;
    private Command backCommand = null;

    /**
     * Owned by this canvas: openDefault() sets it and close() stops, closes and nulls it.
     */
    private Player player;
    private VideoControl videoControl;

    // ystanovli6 (iz drygogo potoka) v true dly ostanovki proiznoshenija snimka
    private volatile boolean stopped;
    /**
     * Stays null when the camera helper is not supported; every use below is guarded by
     * MidaTec.cameraSupported or a null check.
     */
    private CameraCapture cameraCapture;
    /**
     * Records whether setup switched full screen on, so the finally block switches it off only in
     * that case.
     */
    private boolean fullScreen;
    // set by the first shot: FIRE or 5 pressed again must not start a second one on this player
    private boolean shooting;

    CaptureCanvas(Display pd) {
        super();
        display = pd;
        // The helper receives this canvas, and a listener is chosen below depending on whether it
        // exists.
        cameraCapture = (MidaTec.cameraSupported)? new CameraCapture(this) : null;

        try {
            // Any exception from formatting the size label, such as an index outside sizeLabels,
            // just leaves the title unset.
            setTitle(formatResolution(MidaTec.encodingIndex));
        } catch(Exception e) {}

        photoCommand = new Command("Фото",
                                   Command.ITEM, 0);
        backCommand = new Command("Назад",
                                  Command.BACK, 1);

        stopped = false;
        addCommand(photoCommand);
        addCommand(backCommand);
        setCommandListener(this);

        display.setCurrent(this);

        fullScreen = false;
        // Full screen is used only on platform 5 with the camera helper, and the finally block
        // turns it off again once setup ends, whether or not it succeeded.
        if (MainCanvas.platform == 5 &&
            MidaTec.cameraSupported) {
            setFullScreenMode(true);
            fullScreen = true;
        }

        try {
            try {
                openDefault();

                if (MidaTec.cameraSupported) {
                    // With the helper, player events go to it; otherwise they reach this class's
                    // playerUpdate, which ignores them.
                    player.addPlayerListener(cameraCapture);
                } else {
                    player.addPlayerListener(this);
                }
                // The player must be realized before getControl, because controls of an unrealized
                // player are not available.
                player.realize();
                videoControl = (VideoControl)player.getControl("VideoControl");

                if (videoControl != null) {
                    // USE_DIRECT_VIDEO draws the preview straight onto this canvas, which is why
                    // paint() draws nothing.
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                                                 this);
                    // video preview size, not photo size
                    try {
                        int[] previewSize = new int[2];
                        if (MidaTec.cameraSupported) {
                            // A label such as "176x120" has its 'x' at index 3, giving width 176
                            // and height 120. A label that is not numeric makes parseInt throw
                            // NumberFormatException, which is not caught here and ends in the
                            // RuntimeException handler.
                            String label = MainCanvas.sizeLabels[MidaTec.encodingIndex]; // width x height = 176x120
                            int separator = label.indexOf('x');
                            int sourceHeight = Integer.parseInt(label.substring(separator + 1));
                            Offset offset = MidaTec.computeSize(
                                MidaTec.screenWidth, // displayWidth
                                MidaTec.screenHeight, // displayHeight
                                0, // displayMarginHorizontal,
                                0, // displayMarginVertical,
                                Integer.parseInt(label.substring(0, separator)), // sourceWidth
                                sourceHeight);
                            previewSize[0] = offset.dx;
                            previewSize[1] = offset.dy;
                        } else {
                            previewSize[0] = MidaTec.screenWidth;
                            previewSize[1] = MidaTec.screenHeight;
                        }
                        // Centres the preview: on a 240x320 screen with a 240x180 preview the
                        // location is (0, 70).
                        videoControl.setDisplayLocation(
                            (MidaTec.screenWidth - previewSize[0]) / 2,
                            (MidaTec.screenHeight - previewSize[1]) / 2);
                        videoControl.setDisplaySize(previewSize[0], previewSize[1]);
                    }
                    catch (MediaException me) {
                        // Sizing failures are only logged; the preview still starts at whatever
                        // size the player uses.
                        Log.printLine("sdl EX " + me);
                    }

                    if (MidaTec.cameraSupported) {
                        // Helper controls are set up after the display area is fixed and before
                        // the preview is shown and started.
                        cameraCapture.initControls(player);
                    }
                    videoControl.setVisible(true);
                }

                player.start();
            } catch (SecurityException e) {
                // SecurityException is caught before RuntimeException because it is a subclass of
                // it. Each handler first closes the player, then shows an alert over
                // MainCanvas.instance, with different buttons and final codes per failure type.
                close();
                new AlertController(display, MainCanvas.instance,
                                    "Предупреждение!",
                                    "Доступ к камере запрещен.",
                                    "OK", null,
                                    12);
            } catch (RuntimeException re) {
                close();
                new AlertController(display, MainCanvas.instance,
                                    "Предупреждение!",
                                    "Не удалось получить доступ к камере.<br/>" +
                                    "Проверьте заряд батареи телефона.",
                                    null, "Выход",
                                    3);
            } catch (Exception e) {
                close();
                new AlertController(display, MainCanvas.instance,
                                    "Ошибка!",
                                    "Не удалось получить доступ к камере.<br/>" +
                                    "Проверьте заряд батареи телефона.<br/>" +
                                    ((e.getMessage() != null) ? ("<br/>(Ошибка \"" +
                                                                 e.getMessage() + "\".)") : ""),
                                    "OK", null, 12);
            } catch (Throwable t) {
                close();
                new AlertController(display, MainCanvas.instance,
                                    "Предупреждение!",
                                    "Не удалось получить доступ к камере.<br/>" +
                                    "Проверьте заряд батареи телефона.<br/>Ошибка " + t,
                                    null, "Выход",
                                    3);
            }

            // Runs even after a failed setup, when an alert has already replaced this canvas.
            repaint();
        } finally {
            if (fullScreen) {
                setFullScreenMode(false);
            }
        }
    }

    public final void paint(Graphics g) {
    }

    public final void commandAction(Command c, Displayable d) {
        // Also reacts to any SCREEN-type command, not only photoCommand. With the helper, the
        // command is removed unless autofocus is supported and not yet running, so in that case it
        // stays for a later press. If focusing is in progress, the press stops it instead of
        // shooting.
        if (c == photoCommand ||
            c.getCommandType() == Command.SCREEN) {
            if (MidaTec.cameraSupported) {
                if (!cameraCapture.isAutoFocusSupported() ||
                    cameraCapture.isFocusing()) {
                    try {
                        removeCommand(photoCommand);
                    } catch(Exception e) {
                    }
                }
                if (cameraCapture.isFocusing()) {
                    cameraCapture.stopFocusing();
                } else {
                    cameraCapture.startShooting();
                }
            } else {
                // ol' way
                try {
                    // Removing the command stops a second press; startCapture also refuses a
                    // second start through the shooting flag.
                    removeCommand(photoCommand);
                } catch (Exception e) {
                }
                startCapture();
            }
        } else if (c == backCommand) {
            // vozvrat k kanve gallerei
            this.cancel();
            this.close();
            MainCanvas.display.setCurrent(MidaTec.canvas);
        }
    }

    public final void cancel() {
        if (MidaTec.cameraSupported) {
            // Without the helper, the worker thread sees stopped at its next check and abandons
            // the capture.
            cameraCapture.cancel();
        } else {
            // ol' way
            stopped = true;
        }
        MainCanvas.display.setCurrent(MainCanvas.instance);
    }

    public final void close() {
        // Can be called any number of times: stop failures are swallowed so close() is still
        // attempted, and a null player skips the whole block.
        if (player != null) {
            try { player.stop(); }
            catch (MediaException e) { }
            catch (Throwable t) { }
            try {
                player.close();
            } catch (Throwable t){
            }
            player = null;
        }

        if (videoControl != null ) {
            videoControl = null;
        }
    }

    /**
     * Events are ignored when this canvas is the listener, in the case without the helper.
     */
    public final void playerUpdate(Player player, String s, Object obj) { }

    final boolean isStopped() {
        return stopped;
    }

    private void startCapture() {
        if (shooting) {
            return;
        }
        shooting = true;
        // The snapshot is taken off the event thread, since getSnapshot can block while the camera
        // captures.
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        try {
            byte[] data = null;
            // Fallback order: the encoding chosen by encodingIndex, then the player's default
            // (null), then "encoding=jpeg". If the first call returns null without throwing, no
            // fallback is tried and the null check below raises an error.
            boolean encodingNotSupported = true;
            try {
                data = videoControl.getSnapshot(MainCanvas.getSnapshotEncodings()[MidaTec.encodingIndex]);
                encodingNotSupported = false;
            } catch (MediaException e) {
            } catch (IllegalArgumentException iae) {
            }

            // fall back to the default encoding, then to JPEG
            if (encodingNotSupported) {
                try {
                    data = videoControl.getSnapshot(null);
                } catch (MediaException e) {
                } catch (IllegalArgumentException iae) {
                }
                if (data == null) {
                    try {
                        data = videoControl.getSnapshot("encoding=jpeg");
                    } catch(Exception exc) {
                    }
                }
            }

            // Each stopped check abandons the remaining steps: this one before anything is saved,
            // the next after saving, and the last after adding, when the new gallery entry is also
            // removed.
            if (stopped) {
                return;
            }

            new WaitDialogListener(this);

            Log.printLine("got bytes = " + data);

            if (data == null) {
                // Ends up in the generic Throwable handler below, which appends this message to
                // its alert.
                throw new AppException("Невозможно получить снимок.<br/>Попробуйте перезапустить приложение.");
            }

            int dataSize = data.length;

            Date now = new Date();
            // The current date and time form the title given to PhotoStore.savePhoto, which
            // returns the file name that is appended to MidaTec.photoDirectory.
            String title = MainCanvas.formatDate(now.getTime(), ' ') + "_" +
                MainCanvas.formatTime(now.getTime(), ' ');
            String fileName = PhotoStore.savePhoto(data, title);
            String path = MidaTec.photoDirectory + fileName;

            if (stopped) {
                return;
            }

            CachedFile cached = new CachedFile(now.getTime(), data);
            // The returned id is needed only to undo the addition if the capture is cancelled
            // right after.
            int photoId = MidaTec.canvas.addPhoto(null, cached,
                                                      path,
                                                      fileName, fileName,
                                                      dataSize, now.getTime());
            if (stopped) {
                MidaTec.canvas.removePhoto(photoId);
                return;
            }

            new PhotoUploadCanvas(this, cached);
        } catch (OutOfMemoryError e) {
            // Each handler shows an alert only when the capture was not cancelled, so a cancel
            // never produces an error message.
            if (!stopped) {
                new AlertDialog(MainCanvas.display,
                                "Ошибка!",
                                "Недостаточно памяти.",
                                "OK", null,
                                MidaTec.canvas, 12).show();
            }
        } catch(SecurityException se) {
            if (!stopped) {
                new AlertDialog(MainCanvas.display,
                                "Ошибка!",
                                "Доступ к файловой системе запрещен.",
                                "OK", null,
                                MidaTec.canvas, 12).show();
            }
        } catch (Throwable t) {
            Log.printObject(t);
            if (!stopped) {
                new AlertDialog(MainCanvas.display,
                                "Ошибка!",
                                "Неизвестная ошибка" +
                                ((t.getMessage() != null) ? (t.getMessage()) : ""),
                                "OK", null,
                                MidaTec.canvas, 12).show();
            }
        } finally {
            // Releases the camera after every outcome, including the early returns on stopped.
            close();
        }
    }

    // ======================= Auxiliary routines ===========================

    public static boolean isSnapshotSupported() {
        // A missing or unreadable video.snapshot.encodings property is treated as "FALSE".
        String snapshotEncodingProperty = null;
        try {
            snapshotEncodingProperty = System.getProperty("video.snapshot.encodings");
            if (snapshotEncodingProperty == null) {
                snapshotEncodingProperty = "FALSE";
            }
        } catch(Throwable e) {
            snapshotEncodingProperty = "FALSE";
        }

        // Only the exact spellings "FALSE", "False" and "false" count as unsupported, so any other
        // value, for example "encoding=jpeg", passes.
        boolean encodingSupported = !snapshotEncodingProperty.equals("FALSE") &&
            !snapshotEncodingProperty.equals("False") &&
            !snapshotEncodingProperty.equals("false");
        boolean result = false;
        Player pl = null;
        try {
            // A player is created and realized even when the property already ruled out support;
            // both checks must hold for a true result, and the probe player is always closed.
            pl = createPlayer();
            if (pl == null) {
                result = false;
            } else {
                pl.realize();
                result = true;
            }
        } catch(Throwable t) {
            result = false;
        } finally {
            if (pl != null) {
                try { pl.close(); } catch(Exception e) {}
            }
        }
        return encodingSupported && result;
    }

    protected static Player createPlayer() throws IOException, MediaException {
        Player player = null;
        // try the image locator first, then the video ones
        try {
            // Locators are tried in order, and any Throwable from the first two moves on to the
            // next. Only an IOException or MediaException from the last one reaches the caller.
            player = Manager.createPlayer("capture://image");
        } catch (Throwable t) {
            try {
                player = Manager.createPlayer("capture://video");
            } catch (Throwable tt) {
                player = Manager.createPlayer("capture://devcam0");
            }
        }
        return player;
    }

    private void openDefault() throws IOException, MediaException {
        // An earlier player is released before a new one is created, so two players never hold the
        // camera.
        if (player != null) {
            close();
        }
        player = createPlayer();
    }

    private void updateTitle(int keyCode) {
        // proceed zoom keys
        String value = null;
        if (cameraCapture != null) {
            // onZoomKey returns the new title for a zoom key and null for other keys, which leaves
            // the title as it is.
            if ((value = cameraCapture.onZoomKey(keyCode)) != null) {
                setTitle(value);
            }
        }
    }

    /**
     * @see javax.microedition.lcdui.Canvas#keyRepeated(int)
     */
    protected final void keyRepeated(int keyCode) {
        // Held keys only zoom; holding FIRE does not start another shot.
        updateTitle(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        try {
            // A key code that is not valid makes getGameAction throw; action then stays 0, which
            // never equals FIRE.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
        }

        // '5' has the same value as Canvas.KEY_NUM5. With the helper, this shoots at once without
        // the focus check and command removal that commandAction does.
        if (action == Canvas.FIRE || keyCode == '5') {
            if (MidaTec.cameraSupported) {
                cameraCapture.startShooting();
            } else {
                startCapture();
            }
        } else {
            updateTitle(keyCode);
        }
    }

    /**
     * Formats the size label at the given index, swapping width and height on most platforms.
     * @param resolutionIndex index of the size label
     * @return String
     */
    public static String formatResolution(int resolutionIndex) {
        String systemLabel = MainCanvas.sizeLabels[resolutionIndex];
        // Platforms 0, 2 and 6 keep the label unchanged.
        if (MainCanvas.platform != 2 &&
            MainCanvas.platform != 0 &&
            MainCanvas.platform != 6) {
            try {
                int separator = systemLabel.indexOf('x');
                // For "176x120" the separator is at 3, giving "120" + "x" + "176" = "120x176". A
                // label without 'x' makes substring(0, -1) throw, and the catch returns the label
                // unchanged.
                return systemLabel.substring(separator + 1) +
                    "x" + systemLabel.substring(0, separator);
            } catch(Throwable e) {
                // inache ostaetsja to zhe samoe
            }
        }
        return systemLabel;
    }
}

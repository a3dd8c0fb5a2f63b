/*
 * Camera stand-in (stubs/): JSR-135's Manager, ahead of MicroEmulator's own on the class path. It
 * answers "capture://..." (image, video, devcam0) with the phone's camera, stubs.camera.CameraPlayer.
 * Every other locator gets null, as from MicroEmulator's Manager, and playTone, which MicroEmulator
 * calls, still sounds through MicroEmulator.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

import stubs.camera.CameraPlayer;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // JSR-135 throws MediaException here and never returns null.
        return locator.startsWith("capture://") ? new CameraPlayer() : null;
    }

    private static final PCTone pcTone = new PCTone();

    public synchronized static void playTone(int frequency, int time, int volume) throws MediaException {
        pcTone.play(frequency, time, volume);
    }
}

/*
 * Saves the application's static settings and saved photo entries to record 1 of a record store
 * and restores them. load reads fields in exactly the order save writes them, so any field added
 * to one method must be added at the same point in the other. Both methods are synchronized on
 * this instance, so the save thread started by saveAsync cannot interleave with a load. Errors are
 * swallowed, and the store is closed in finally each time.
 */
package midatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * This class is responsible for storing application
 * settings. It exposes two interfaces, synchronous and
 * asynchronous, for saving settings.
 */
public final class SettingsStore implements Runnable, UploadStrings {

    /**
     * Handle is opened and closed on every call; SettingsLoader also reuses this field for its own
     * record store.
     */
    public RecordStore store;

    /*
         * load settings
         * from flash
         */
    public final synchronized void load() {
        try {
            // If reading fails partway, the fields already assigned keep their new values and the
            // rest keep their previous ones.
            store = RecordStore.openRecordStore("YaFotki101348", true);
            if (0 != store.getNumRecords()) {
                final byte[] buf = store.getRecord(1);
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));

                MidaTec.probeFileApi = dis.readBoolean();
                MidaTec.fileApiState = dis.readByte();
                MidaTec.snapshotSupported = dis.readBoolean();
                MidaTec.cameraSupported = dis.readBoolean();
                MidaTec.imageProcessingSupported = dis.readBoolean();
                MidaTec.encodingIndex = dis.readInt();

                final int sizeCount = dis.readInt();

                // -1 means save found no snapshot encodings, and then both arrays are left
                // untouched; 0 installs empty arrays.
                if(sizeCount > -1) {
                    final String[] labels = new String[sizeCount];
                    MainCanvas.sizeLabels = new String[sizeCount];
                    for(int i=0; i<sizeCount; ++i) {
                        labels[i] = dis.readUTF();
                        MainCanvas.sizeLabels[i] = dis.readUTF();
                    }
                    MainCanvas.setSnapshotEncodings(labels);
                }

                MidaTec.defaultTags = dis.readUTF();
                MidaTec.defaultShareToBlog = dis.readBoolean();
                MidaTec.defaultAccess = dis.readUTF();
                MidaTec.autoUpdate = dis.readBoolean();

                dis.readBoolean(); // dummy

                MidaTec.photoDirectory = dis.readUTF();

                MidaTec.login = dis.readUTF();
                MidaTec.password = dis.readUTF();
                MidaTec.sessionKey = dis.readUTF();

                MidaTec.credentialsHash = dis.readInt();
                ThumbnailList.setSelectedIndex(dis.readInt());
                MainCanvas.newsUrl = dis.readUTF();
                MainCanvas.lastNewsId = dis.readInt();
                MainCanvas.firstRun = dis.readBoolean();

                final int entriesCount = dis.readInt();
                if (entriesCount > 0) {
                    // Each entry holds six strings, three booleans and two longs; Java evaluates
                    // constructor arguments left to right, so the reads below follow save's write
                    // order.
                    for (int i = 0; i < entriesCount; ++i) {
                        // Read as the file path, which save() writes first for each entry.
                        final String filePath = dis.readUTF();

                        // fields in the order written by save()
                        final PhotoEntry pe = new PhotoEntry(null,
                                filePath,
                                dis.readUTF(),
                                dis.readUTF(),
                                dis.readUTF(),
                                dis.readUTF(),
                                dis.readUTF(),
                                dis.readBoolean(),
                                dis.readBoolean(),
                                dis.readBoolean(),
                                dis.readLong(),
                                dis.readLong()
                        );

                        final int ndx = ThumbnailList.addEntry(pe);

                        // Entries saved with queued set are enqueued for upload again after they
                        // are added.
                        if (pe.queued) {
                        	MainCanvas.enqueueUpload(ThumbnailList.indexOfHash(ndx));
                        }
                    }
                }

                dis.close();
            }
        } catch (Exception eof) {
        } finally {
            try {
                // If opening the store failed, the close also fails, and that exception is ignored
                // here.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each call starts a new thread; synchronized save keeps concurrent calls from overlapping.
     */
    public final void saveAsync() {
        final Thread t = new Thread(this);
        t.start();
    }

    public final void run() { save(); }

    /*
         * Flush settings to flash
         */
    public final synchronized void save() {
        try {
            store = RecordStore.openRecordStore("YaFotki101348", true);

            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);

            dos.writeBoolean(MidaTec.probeFileApi);
            dos.writeByte(MidaTec.fileApiState);
            dos.writeBoolean(MidaTec.snapshotSupported);
            dos.writeBoolean(MidaTec.cameraSupported);
            dos.writeBoolean(MidaTec.imageProcessingSupported);
            dos.writeInt(MidaTec.encodingIndex);

            final String[] snapSizes = MainCanvas.getSnapshotEncodings();
            // -1 tells load that no encodings exist; sizeLabels must be at least as long as the
            // encodings array, because the loop indexes both arrays together.
            final int sizesCount = snapSizes == null ? -1 : snapSizes.length;

            dos.writeInt(sizesCount);

            for(int i=0; i<sizesCount; ++i) {
                dos.writeUTF(snapSizes[i]);
                dos.writeUTF(MainCanvas.sizeLabels[i]);
            }

            dos.writeUTF(MidaTec.defaultTags);
            dos.writeBoolean(MidaTec.defaultShareToBlog);
            dos.writeUTF(MidaTec.defaultAccess);
            dos.writeBoolean(MidaTec.autoUpdate);

            // Placeholder that keeps the layout in step with the boolean that load reads and
            // discards.
            dos.writeBoolean(true);

            dos.writeUTF(MidaTec.photoDirectory);
            dos.writeUTF(MidaTec.login);
            dos.writeUTF(MidaTec.password);
            dos.writeUTF(MidaTec.sessionKey);

            dos.writeInt(MidaTec.credentialsHash);
            dos.writeInt(ThumbnailList.getSelectedIndex());
            dos.writeUTF(MainCanvas.newsUrl);
            dos.writeInt(MainCanvas.lastNewsId);
            dos.writeBoolean(MainCanvas.firstRun);

            final int num = ThumbnailList.getSize();
            dos.writeInt(num);

            // Entries are written in list order, so load adds them back in the same order.
            for (int i = 0; i < num; ++i) {
                final PhotoEntry pe = ThumbnailList.getEntry(i);

                dos.writeUTF(pe.filePath);
                dos.writeUTF(pe.name);
                dos.writeUTF(pe.label);
                dos.writeUTF(pe.title);
                dos.writeUTF(pe.tags);
                dos.writeUTF(pe.access);
                dos.writeBoolean(pe.shareToBlog);
                dos.writeBoolean(pe.queued);
                dos.writeBoolean(pe.uploading);
                dos.writeLong(pe.sizeBytes);
                dos.writeLong(pe.timestamp);
            }

            // The record is written only after the whole buffer has been built, so a failure such
            // as writeUTF on a null string leaves the previous record intact.
            dos.close();

            final byte[] data = bos.toByteArray();

            // The first record added to a record store gets id 1, so this either overwrites that
            // record or creates it.
            if (store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
        } catch (Throwable eof) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

    }
}

package midatec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Операции над хранилищем изображений.
 */
public final class PhotoStore {

    /**
     * Загрузка файла изображения.
     *
     * @param filePath Путь до файла.
     * @param name Название файла.
     * @param complete Не используется.
     *
     * @return Прочитанный объект CachedFile. В случае ошибки в нём
     * остаются данные, прочитанные до ошибки.
     */
    public static CachedFile loadPhoto(String filePath, String name,
            boolean complete) {
        // File API state 1 reads from the file system. Every other state reads from RMS, using a
        // record store named with a prefix plus the name.
        if (MidaTec.fileApiState == 1) {
                return FileUtil.readFile(filePath, true);
        } else {
            RecordStore temp = null;
            DataInputStream dataInputStream = null;
            ByteArrayInputStream byteArrayInputStream;
            long date = 0;
            byte[] contents = null;
            try {
                // The store is opened with create=true, so an unknown name creates an empty store.
                // The result is then date 0 and null content.
                temp = RecordStore.openRecordStore("YaFotki101348" + name, true);
                byte[] b;
                RecordEnumeration re = temp.enumerateRecords(null, null, false);
                // при нескольких записях остаётся последняя
                while (re.hasNextElement()) {
                    b = re.nextRecord();
                    byteArrayInputStream = new ByteArrayInputStream(b);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    date = dataInputStream.readLong();
                    contents = readAll(dataInputStream);
                }
            } catch (Exception e) {
            } finally {
                try {
                    // If opening failed, temp stays null, and the NullPointerException here is
                    // swallowed by the catch.
                    temp.closeRecordStore();
                } catch (Exception ex) {
                }
            }
            return new CachedFile(date, contents);
        }
    }

    /**
     * Читает поток до конца и закрывает его.
     */
    public static byte[] readAll(InputStream stream) {
        try {
            byte[] contents = null;
            if (stream != null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] data = new byte[1024];
                    // Reads in 1024-byte blocks until -1 is returned. The stream is closed in
                    // every case, including on errors.
                    int count = stream.read(data);
                    while (count != -1) {
                        bos.write(data, 0, count);
                        count = stream.read(data);
                    }
                    contents = bos.toByteArray();
                } finally {
                    stream.close();
                }
            }
            return contents;
        } catch (Throwable error) {
            // Checked exceptions get through without a throws declaration, so the caller receives
            // the original exception type.
            throw sneakyThrow(error);
        }
    }

    /**
     * Сохранение изображения.
     *
     * @param chunk Байтовый массив, представляющий картинку.
     * @param fileName Имя файла.
     *
     * @return Название файла с расширением (add .jpg extension)
     */
    public static String savePhoto(byte[] chunk, String fileName) {
        try {
            fileName = fileName + ".jpg";
            OutputStream output;
            if (MidaTec.fileApiState == 1) {
                String path = MidaTec.photoDirectory + fileName;
                FileConnection file = FileUtil.openConnection(path, Connector.READ_WRITE);
                try {
                    output = file.openOutputStream();
                    try {
                        output.write(chunk, 0, chunk.length);
                    } finally {
                        output.close();
                    }
                } finally {
                    file.close();
                }
                return fileName;
            } else {
                RecordStore temp = null;
                DataOutputStream dataOutputStream = null;
                ByteArrayOutputStream byteArrayOutputStream;
                try {
                    // Any old store is deleted first, so the store keeps exactly one record.
                    // loadPhoto takes the last one.
                    RecordStore.deleteRecordStore("YaFotki101348" + fileName);
                } catch (RecordStoreException e) {
                }
                try {
                    temp = RecordStore.openRecordStore("YaFotki101348" + fileName, true);
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    // write date to byte stream
                    dataOutputStream.writeLong(new Date().getTime());
                    dataOutputStream.write(chunk, 0, chunk.length);
                    dataOutputStream.close();
                    temp.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                } catch (Exception e) {
                    // a photo that could not be stored must not be reported as saved
                    throw sneakyThrow(e);
                } finally {
                    try {
                        if (temp != null) {
                            temp.closeRecordStore();
                        }
                    } catch (RecordStoreException rs) {
                    }
                }
                return fileName;
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Пробрасывает проверяемое исключение, не объявляя его в throws.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so the compiler does not require a throws declaration.
        throw (T) thrown;
    }

}

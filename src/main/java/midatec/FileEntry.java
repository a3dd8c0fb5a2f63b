/*
 * Holds one file-system entry name together with its byte type code.
 */
package midatec;

final class FileEntry {
    public String name;
    public byte type;

    FileEntry(String entryName, byte entryType) {
        this.name = entryName;
        this.type = entryType;
    }
}

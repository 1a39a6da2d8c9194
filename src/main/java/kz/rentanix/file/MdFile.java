/*
 * Holds one document's file name, id, key and docTypeVerId as plain mutable fields. FileChange and
 * the tests build one with id 0 and a null key and set only the name.
 */
package kz.rentanix.file;

public class MdFile {

    private String fileName;
    private long fileId;
    private String key;
    /**
     * Stays 0 until setDocTypeVerId is called, because the constructor does not set it; fileName
     * likewise stays null until setFileName.
     */
    private long docTypeVerId;

    public MdFile(long fileId, String key) {
        this.fileId = fileId;
        this.key = key;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getDocTypeVerId() {
        return docTypeVerId;
    }

    public void setDocTypeVerId(long docTypeVerId) {
        this.docTypeVerId = docTypeVerId;
    }
}

/*
 * A serializable bean that carries a document version id, a file id and a message.
 * FileUploadService maps it to the Document type in the "/ws/test/" namespace for the Axis upload
 * call, and reads a message of "true" or "false" as the server's answer.
 */
package kz.rentanix.file;

import java.io.Serializable;

public class Document implements Serializable {
    
    protected long documentVerId;
    protected long fileId;
    protected String message;

    public Document() {}

    public Document(long documentVerId, long fileId, String message) {
        this.documentVerId = documentVerId;
        this.fileId = fileId;
        this.message = message;
    }
    
    public long getDocumentVerId() {
        return documentVerId;
    }

    public void setDocumentVerId(long documentVerId) {
        this.documentVerId = documentVerId;
    }
    
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}

// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.commit;

/** What a commit did for one entity. */
public class CommitRecord {

    private final String status;
    private final String plmObjectIdentifier;
    private final String debugInfos;
    private final String severity;
    private final String errorCode;
    private final String errorCatalog;

    public CommitRecord(String status, String plmObjectIdentifier, String debugInfos, String severity,
            String errorCode, String errorCatalog) {
        this.status = status;
        this.plmObjectIdentifier = plmObjectIdentifier;
        this.debugInfos = debugInfos;
        this.severity = severity;
        this.errorCode = errorCode;
        this.errorCatalog = errorCatalog;
    }

    /** @return SUCCEEDED or FAILED */
    public String getStatus() {
        return status;
    }

    public String getPLMObjectIdentifier() {
        return plmObjectIdentifier;
    }

    public String getDebugInfos() {
        return debugInfos;
    }

    public String getSeverity() {
        return severity;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorCatalog() {
        return errorCatalog;
    }
}

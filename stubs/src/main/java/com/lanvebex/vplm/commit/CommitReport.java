// Stands in for the host server's modeler API (plain in-memory stand-in, not the real server).
package com.lanvebex.vplm.commit;

import java.util.ArrayList;
import java.util.List;

/** What a commit of a modeler session did: one record per change, and the overall status. */
public class CommitReport {

    private final List<CommitRecord> records;
    private final String errorCode;
    private final String severity;
    private final String[] globalDiagParams;

    public CommitReport(List<CommitRecord> records, String errorCode, String severity, String[] globalDiagParams) {
        this.records = new ArrayList<CommitRecord>(records);
        this.errorCode = errorCode == null ? "" : errorCode;
        this.severity = severity == null ? "" : severity;
        this.globalDiagParams = globalDiagParams == null ? new String[0] : globalDiagParams.clone();
    }

    /** @return the records whose status is not SUCCEEDED */
    public CommitRecord[] getErrorRecords() {
        List<CommitRecord> errors = new ArrayList<CommitRecord>();
        for (CommitRecord record : records) {
            if (!"SUCCEEDED".equals(record.getStatus())) {
                errors.add(record);
            }
        }
        return errors.toArray(new CommitRecord[0]);
    }

    /** @return FAILED when a record failed, else SUCCEEDED */
    public String getGlobalStatus() {
        return getErrorRecords().length > 0 ? "FAILED" : "SUCCEEDED";
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getSeverity() {
        return severity;
    }

    public String[] getGlobalDiagParams() {
        return globalDiagParams.clone();
    }
}

// Stands in for the host server's application framework API (plain in-memory stand-in, not the real server).
package com.calnera.apps.common;

import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/** A document: an object holding files. The store keeps no files, so a document has none. */
public class CommonDocument extends DomainObject {

    public CommonDocument(BusinessObject object) {
        super(object);
    }

    /** Deletes a checked-in file; fails as there is none on the store. */
    public void deleteFile(Context context, String fileName, String format) throws FrameworkException {
        String id;
        try {
            id = getObjectId(context);
        } catch (MatrixException e) {
            throw new FrameworkException(e.getMessage());
        }
        throw new FrameworkException("File '" + fileName + "' of format '" + format + "' is not checked in on '" + id
                + "': the host stand-in keeps no files");
    }
}

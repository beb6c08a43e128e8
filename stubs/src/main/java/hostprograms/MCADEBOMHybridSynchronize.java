// Stands in for a host server's program called by name (plain in-memory stand-in, not the real server).
package hostprograms;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.calnera.apps.domain.DomainConstants;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.HostStore;
import matrix.db.JPO;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

/**
 * The host's design-to-parts synchronization program, registered as "MCADEBOMHybridSynchronize".
 * Its method execute takes the packed arguments OBJECTID, LanguageName and IsClientOSWindows and
 * connects a part to the design object (a kind of CAD Model): the part already connected to it
 * through Part Specification, else a new part of the design object's name and revision, which it
 * connects. It returns, by part id, the list [PartCreated or PartUpdated, type, revision, name];
 * for an object that is no design object, the message under the object's id.
 */
public class MCADEBOMHybridSynchronize {

    public static final String NAME = "MCADEBOMHybridSynchronize";

    public Hashtable<String, Object> execute(Context context, String[] args) throws MatrixException {
        Map<?, ?> input = (Map<?, ?>) JPO.unpackArgs(args);
        String objectId = (String) input.get("OBJECTID");
        BusinessObject design = new BusinessObject(objectId);
        design.open(context);
        HostStore store = HostStore.get();
        Hashtable<String, Object> result = new Hashtable<String, Object>();
        if (!store.isKindOf(design.getTypeName(), DomainConstants.TYPE_CAD_MODEL)) {
            result.put(objectId, design.getTypeName() + " " + design.getName() + " " + design.getRevision()
                    + " is no design object: no part is synchronized from it");
            return result;
        }
        String operation = "PartUpdated";
        BusinessObject part = null;
        List<HostStore.Conn> specifications = store.connectionsOf(objectId, false, DomainConstants.RELATIONSHIP_PART_SPECIFICATION);
        if (!specifications.isEmpty()) {
            part = new BusinessObject(specifications.get(0).fromId);
            part.open(context);
        } else {
            part = new BusinessObject(DomainConstants.TYPE_PART, design.getName(), design.getRevision(), design.getVault());
            part.create(context, DomainConstants.POLICY_EC_PART);
            part.connect(context, new RelationshipType(DomainConstants.RELATIONSHIP_PART_SPECIFICATION), true, design);
            operation = "PartCreated";
        }
        List<String> info = new ArrayList<String>(4);
        info.add(operation);
        info.add(part.getTypeName());
        info.add(part.getRevision());
        info.add(part.getName());
        result.put(part.getObjectId(context), info);
        return result;
    }
}

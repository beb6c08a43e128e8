// Stands in for the host server's versioning API (plain in-memory stand-in, not the real server).
package com.lanvebex.enovia.versioning.factory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.lanvebex.enovia.versioning.interfaces.IRequestLastVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningAncestor;
import com.lanvebex.enovia.versioning.util.ENOVersioningException;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import matrix.db.Context;
import matrix.db.HostStore;

/**
 * Gives the versioning services of the store. The versions of an object are its revisions (same
 * type and name, in creation order): each revision is an EVOLUTION of the one before it. The
 * store keeps no minor versions, so every revision is its own best-so-far and has no secondary
 * ancestors.
 */
public final class VersioningFactory {

    private VersioningFactory() {
    }

    public static IVersioningServices getVersioningServices() throws ENOVersioningException {
        return new StoreVersioning();
    }

    private static HostStore.Obj object(String physicalId) throws ENOVersioningException {
        HostStore.Item item = physicalId == null ? null : HostStore.get().find(physicalId);
        if (item == null || item.isConnection()) {
            throw new ENOVersioningException("No business object has the id '" + physicalId + "'");
        }
        return (HostStore.Obj) item;
    }

    private static final class StoreVersioning implements IVersioningServices {

        @Override
        public List<ENOVersioningVersion> getGraph(Context context, String physicalId) throws ENOVersioningException {
            List<HostStore.Obj> revisions = HostStore.get().revisions(object(physicalId));
            String familyId = revisions.get(0).physicalId;
            List<ENOVersioningVersion> graph = new ArrayList<ENOVersioningVersion>();
            for (int i = 0; i < revisions.size(); i++) {
                HostStore.Obj revision = revisions.get(i);
                List<ENOVersioningAncestor> primary = new ArrayList<ENOVersioningAncestor>();
                if (i > 0) {
                    primary.add(new ENOVersioningAncestor(revisions.get(i - 1).physicalId, ENOVersioningSemanticRelationType.EVOLUTION));
                }
                graph.add(new ENOVersioningVersion(revision.physicalId, revision.type, revision.physicalId, familyId, true, primary,
                        new ArrayList<ENOVersioningAncestor>()));
            }
            return graph;
        }

        @Override
        public IRequestLastVersion newRequestLastVersion(String physicalId) throws ENOVersioningException {
            return new LastVersionRequest(object(physicalId).physicalId);
        }

        @Override
        public void getLastVersions(Context context, int semanticMask, Map<String, IRequestLastVersion> requests) throws ENOVersioningException {
            for (Map.Entry<String, IRequestLastVersion> entry : requests.entrySet()) {
                if (!(entry.getValue() instanceof LastVersionRequest)) {
                    throw new ENOVersioningException("Request for '" + entry.getKey() + "' was not made by these services");
                }
                ((LastVersionRequest) entry.getValue()).answer(semanticMask);
            }
        }
    }

    /**
     * Until answered, the request follows EVOLUTION relations; once answered, those of the mask
     * it was answered with.
     */
    private static final class LastVersionRequest implements IRequestLastVersion {

        private final String physicalId;
        private int mask = ENOVersioningSemanticRelationType.InitSemanticIntentMask(ENOVersioningSemanticRelationType.EVOLUTION);
        private Set<String> candidates = Collections.emptySet();

        LastVersionRequest(String physicalId) {
            this.physicalId = physicalId;
        }

        void answer(int semanticMask) throws ENOVersioningException {
            mask = semanticMask;
            candidates = new LinkedHashSet<String>();
            candidates.add(lastVersion());
        }

        private String lastVersion() throws ENOVersioningException {
            HostStore.Obj obj = object(physicalId);
            int evolution = ENOVersioningSemanticRelationType.InitSemanticIntentMask(ENOVersioningSemanticRelationType.EVOLUTION);
            if ((mask & evolution) == 0) {
                return obj.physicalId;
            }
            List<HostStore.Obj> revisions = HostStore.get().revisions(obj);
            return revisions.get(revisions.size() - 1).physicalId;
        }

        @Override
        public String getVersionId() {
            return physicalId;
        }

        @Override
        public boolean isLastVersion() throws ENOVersioningException {
            return physicalId.equals(lastVersion());
        }

        @Override
        public Set<String> getCandidateVersionIds() throws ENOVersioningException {
            return candidates;
        }
    }
}

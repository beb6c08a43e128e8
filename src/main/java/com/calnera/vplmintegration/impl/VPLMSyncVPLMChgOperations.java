package com.calnera.vplmintegration.impl;

import com.calnera.vplmintegration.util.VPLMIntegTraceUtil;
import com.calnera.vplmintegration.util.VPMUtil;
import com.calnera.vplmintegrationitf.itf.IVPLMChgOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Root affected items of a design (VPM) change: the PLM ids kept in the affected items attribute
 * of the change, separated by "|".
 */
public class VPLMSyncVPLMChgOperations implements IVPLMChgOperations {

    /** Attribute of the affected items interface that lists the root affected items. */
    static final String ATTR_ROOT_AFFECTED_ITEMS = "V_RootAffectedItems";

    private static final String SELECT_ROOT_AFFECTED_ITEMS = "attribute[" + ATTR_ROOT_AFFECTED_ITEMS + "]";

    private static final String SEPARATOR = "|";

    /** @return the change object of a PLM id (or of an object id) */
    private static BusinessObject getChangeObject(String changeId) {
        String id = changeId.startsWith("PLMIDv") ? VPMUtil.getUIDfromPLMID(changeId) : changeId;
        return new BusinessObject(id);
    }

    @Override
    public Collection<String> getRootAffectedItems(Context context, String changeId) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncVPLMChgOperations.getRootAffectedItems");
        Set<String> itemIds = new LinkedHashSet<String>();
        BusinessObject change = getChangeObject(changeId);
        change.open(context);
        try {
            // Read through a select, which is empty while the change has no affected items yet.
            StringList selects = new StringList();
            selects.addElement(SELECT_ROOT_AFFECTED_ITEMS);
            String value = change.select(context, selects).getSelectData(SELECT_ROOT_AFFECTED_ITEMS);
            if (value != null) {
                for (String itemId : value.split("\\" + SEPARATOR)) {
                    if (!itemId.trim().isEmpty()) {
                        itemIds.add(itemId.trim());
                    }
                }
            }
        } finally {
            change.close(context);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncVPLMChgOperations.getRootAffectedItems " + itemIds);
        return itemIds;
    }

    /**
     * Adds the items to the root affected items of the change, each once.
     */
    @Override
    public void setRootAffectedItem(Context context, String changeId, List<String> itemIds) throws MatrixException {
        VPLMIntegTraceUtil.trace(context, ">> VPLMSyncVPLMChgOperations.setRootAffectedItem");
        Collection<String> items = getRootAffectedItems(context, changeId);
        List<String> all = new ArrayList<String>(items);
        for (String itemId : itemIds) {
            if (itemId != null && !itemId.trim().isEmpty() && !all.contains(itemId.trim())) {
                all.add(itemId.trim());
            }
        }
        StringBuilder value = new StringBuilder();
        for (String itemId : all) {
            if (value.length() > 0) {
                value.append(SEPARATOR);
            }
            value.append(itemId);
        }
        BusinessObject change = getChangeObject(changeId);
        change.open(context);
        try {
            change.setAttributeValue(context, ATTR_ROOT_AFFECTED_ITEMS, value.toString());
        } finally {
            change.close(context);
        }
        VPLMIntegTraceUtil.trace(context, "<< VPLMSyncVPLMChgOperations.setRootAffectedItem");
    }
}

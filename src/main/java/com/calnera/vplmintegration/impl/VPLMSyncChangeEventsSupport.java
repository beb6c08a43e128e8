package com.calnera.vplmintegration.impl;

import com.calnera.vplmintegrationitf.itf.IVPLMSyncMappingUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * What the change event readers of both sides share: the event of a connection after a date, and
 * the order of the events.
 */
final class VPLMSyncChangeEventsSupport {

    private VPLMSyncChangeEventsSupport() {
    }

    /**
     * @param context the session
     * @param relationship a structure connection
     * @param since the date of the last synchronization, null for none
     * @return the event of the connection since that date: created after it, else modified after
     *         it; null when it did not change since
     */
    static VPLMSyncChangeEvent eventSince(Context context, Relationship relationship, Date since) throws MatrixException {
        StringList selects = new StringList();
        selects.addElement("originated");
        selects.addElement("modified");
        RelationshipWithSelect data = Relationship.getSelectRelationshipData(context, new String[] { relationship.getName() },
                selects).elementAt(0);
        SimpleDateFormat format = DateFormatUtil.initDateFormat(context);
        long created = parse(format, data.getSelectData("originated"));
        long modified = parse(format, data.getSelectData("modified"));
        if (since == null || created > since.getTime()) {
            return new VPLMSyncChangeEvent(VPLMSyncChangeEvent.Kind.CREATED, relationship, created);
        }
        if (modified > since.getTime()) {
            return new VPLMSyncChangeEvent(VPLMSyncChangeEvent.Kind.MODIFIED, relationship, modified);
        }
        return null;
    }

    private static long parse(SimpleDateFormat format, String date) throws MatrixException {
        if (date == null || date.isEmpty()) {
            return 0L;
        }
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new MatrixException("Invalid date '" + date + "'");
        }
    }

    /**
     * @return whether the connection is visible on the other side; every connection is when no
     *         mapping utility is given
     */
    static boolean isVisible(Context context, IVPLMSyncMappingUtility mappingUtility, Relationship relationship)
            throws MatrixException {
        return mappingUtility == null || mappingUtility.isRelationshipVisibleInOtherRealm(context, relationship);
    }

    /** Orders the events oldest first. */
    static void sort(List<VPLMSyncChangeEvent> events) {
        Collections.sort(events, new Comparator<VPLMSyncChangeEvent>() {
            @Override
            public int compare(VPLMSyncChangeEvent e1, VPLMSyncChangeEvent e2) {
                return Long.compare(e1.getTime(), e2.getTime());
            }
        });
    }
}

package com.calnera.vplmintegration.util.objects;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This generic abstract interface is to manipulate synchronized object between Enovia V5 an CATIA Collaborative Space
 * <p>
 * In particular, it provided basic information to V5 to create CATIA Collaborative Space objects or update those objects
 * </p>
 * This interface can be specialized the in V6 to implement customer specificity on mapping V6 and V5 objects.
 */
public abstract class VPLMIntegSyncObject {

    /**
     * InteroperativeContext Matrix context, used for matrix calls.
     */
    protected final Context                 context;

    /**
     * Collaborative space modeler session.
     */
    protected final PLMCoreModelerSession   session;

    /**
     * Connection type that synchronized source object to target object
     */
    protected String                        synchronizationCnxType       = null;

    /**
     * Connection type that references source object from source parent object {@link #srcParentBusObj}
     */
    protected String                        srcNavigationCnxType         = null;

    /**
     * Matrix object set as source source for synchronization.
     */
    protected final BusinessObject          srcSyncBusObj;

    /**
     * Parent object of reference for source object. It can be same as {@link #srcSyncBusObj} as an object can be load directly at the top of a
     * collaborative space
     */
    protected BusinessObject                srcParentBusObj;

    /**
     * Some CATIA Collaborative space object do not have their parent provided by V5. If this parent is a phantom (a temporary object that does not
     * have any end items), this attribute is set to true.
     */
    protected boolean                       srcParentIsPhantom           = false;

    /**
     * Matrix objects related by {@link #synchronizationCnxType} that are linked to source objects.
     */
    protected final List<BusinessObject>    tgtSyncBusObjs               = new ArrayList<BusinessObject>(1);

    /**
     * Parent object of reference for target object(s). It can be same as {@link #tgtSyncBusObjs} as a target object can be load directly at the top of a
     * collaborative space
     */
    protected BusinessObject                tgtParentBusObj              = null;

    /**
     * Constructor to create the object
     * 
     * @param sContext The Matrix context to use
     * @param sSession The Collaborative space session to use
     * @param sSrcSynBusObj Business Object that will be synchronized by at least one other object
     * @param sParentBusObj Parent of the object that where link with the sSrcSynBusObj
     * @param sTgtParentBusObj Parent of the target object(s)
     * @param sParentIsPhantom Specifies if the sParentBusObj is a phantom or not
     */
    protected VPLMIntegSyncObject(Context sContext, PLMCoreModelerSession sSession, BusinessObject sSrcSynBusObj, BusinessObject sParentBusObj,
            BusinessObject sTgtParentBusObj, boolean sParentIsPhantom) throws MatrixException {

        // The context, session and source are fixed for the life of the object. The parents and
        // the phantom flag can still change later.
        context = sContext;
        session = sSession;
        srcSyncBusObj = sSrcSynBusObj;
        srcParentBusObj = sParentBusObj;
        srcParentIsPhantom = sParentIsPhantom;
        tgtParentBusObj = sTgtParentBusObj;

        // The source is opened unconditionally, so it must not be null. Both parents are optional
        // and are opened only when given, so every object passed in is already open when
        // subclasses use it.
        srcSyncBusObj.open(context);
        if (srcParentBusObj != null) {
            srcParentBusObj.open(context);
        }
        if (tgtParentBusObj != null) {
            tgtParentBusObj.open(context);
        }
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();

        str.append("SOURCE  = ").append(srcSyncBusObj == null ? "<null>" : srcSyncBusObj.toString()).append('\n');
        str.append("TARGETS = ").append(tgtSyncBusObjs == null ? "<null>" : tgtSyncBusObjs.toString());

        return str.toString();
    }

    /**
     * @return Type of connection used to synchronize source with target
     */
    public String getSynchronizationCnxType() {
        // Stays null until a subclass sets it.
        return synchronizationCnxType;
    }

    /**
     * @return Type of connection used to navigate from source parent to source.
     */
    public String getSourceNavigationCnxType() {
        // Stays null until a subclass sets it.
        return srcNavigationCnxType;
    }

    /**
     * @return The source V6 Business object of synchronization.
     */
    public BusinessObject getSourceBusObj() {
        return srcSyncBusObj;
    }

    /**
     * @return The source Parent V6 Business object of of the source VPM 5 object. Can me same as {@link #getSourceBusObj()}
     */
    public BusinessObject getSourceParentObj() {
        // May be null, since the constructor accepts a missing parent.
        return srcParentBusObj;
    }

    /**
     * Checks if source object were previously synchronized and have control on the target objects.
     * 
     * @return true if source have control on target(s)
     */
    public abstract boolean isSourceHaveControl() throws MatrixException;

    /**
     * @return The parent object of the source bus object specifies if it's a phantom or not (Useful only in VPM5 case)
     */
    public boolean isSourceParentPhantom() {
        return srcParentIsPhantom;
    }

    /**
     * @return The target V6 object that correspond to the source V5 Object For a snapshot/VPMMap, there can only one related V6 throught a {@code Relations} Connection.
     * @throws MatrixException
     */
    public List<BusinessObject> getTargetBusObjs() throws MatrixException {
        // Returns the live list, not a copy, so changes made by subclasses or callers show up
        // here. It is never null but may be empty.
        return tgtSyncBusObjs;
    }

    /**
     * Overloading of method {@link #getTargetBusObjs()} to return only the first target Business Object.
     * <p>
     * Useful for VPMMap/snapshot case as target can only one related target (OR NULL) through a {@code Relations} Connection.
     * </p>
     * 
     * @return the first target object mapped with the VPM one
     * @throws MatrixException
     * @see #getTargetBusObjs()
     */
    public final BusinessObject getTargetBusObjFirst() throws MatrixException {
        List<BusinessObject> busObjs = getTargetBusObjs();

        // This goes through the overridable getTargetBusObjs, so a subclass's own target lookup is
        // used here too. An empty list gives null.
        return (busObjs.isEmpty()) ? null : busObjs.get(0);
    }

    /**
     * @return the Business object of the target parent if created or NULL otherwise.
     */
    public BusinessObject getTargetParentBusObj() {
        // Null when no target parent was passed to the constructor.
        return tgtParentBusObj;
    }

}

/*
 * Abstract base for revision synchronizers. initialize copies the session, parameters, reporter,
 * result map, control-transfer flag and utility modeler into inherited fields, which must happen
 * before subclasses use them. getNextRevId resolves an existing object to connect to from bo's
 * next revision.
 */
package com.calnera.vplmintegration.util.revisions;

import com.lanvebex.vplm.modeler.PLMCoreModelerSession;
import com.lanvebex.vplmintegration.synchro.revision.VPLMIntegRevisionSyncInterface;
import com.calnera.vplmintegration.modeler.PLMxIntegUtilityModeler;
import com.calnera.vplmintegration.util.SyncReporter;
import com.calnera.vplmintegration.util.VPLMIntegParamObject;
import com.calnera.vplmintegration.util.VPLMIntegPostAttachmentUtil;

import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

public abstract class VPLMIntegVPLMRevisionSync extends VPLMIntegRevisionSyncBase implements VPLMIntegRevisionSyncInterface {

	@Override
	public void initialize(final Context context, final PLMCoreModelerSession f_plmSession, final VPLMIntegParamObject f_paramObject, final PLMxIntegUtilityModeler f_utilModeler,
			final SyncReporter f_reporter, @SuppressWarnings("rawtypes") final Map f_resultMap, final boolean f_vmControlTransferEnabled) throws MatrixException  {
		this.session = f_plmSession;
		this.paramObject = f_paramObject;
		this.reporter = f_reporter;
		this.resultHash = f_resultMap;
		this.transferControl = f_vmControlTransferEnabled;
		this.utilityModeler = f_utilModeler;
    }
	
	
	/**
	 * Returns "" when auto-name series is active or when bo has no existing next revision.
	 * Otherwise it returns the id that getExistingBOIdToConnect finds for bo's type, name and the
	 * next revision's string, relative to connSecondSideBO.
	 */
	protected static String getNextRevId(final Context context, final VPLMIntegParamObject f_paramObject,final BusinessObject bo, final BusinessObject connSecondSideBO, Map f_resultMap) throws MatrixException {
    	String revIdToConnect="";
		String boName = bo.getName();
		String nextRevBoName = "";
		String nextRevId = "";

		// The false argument is passed to isAutoNameSeriesActive as given.
		if(f_paramObject.isAutoNameSeriesActive(false)) {
			nextRevBoName = "";
			nextRevId = "";
		} else {
			BusinessObject nextResult = bo.getNextRevision(context);

			if(null != nextResult && nextResult.exists(context))
			{
				nextRevBoName = nextResult.getRevision();					
				//	Get Existing Business Object 
				revIdToConnect = VPLMIntegPostAttachmentUtil.getExistingBOIdToConnect(context, bo.getTypeName(), boName, nextRevBoName , connSecondSideBO, false, f_resultMap);
			}			

		}
		return revIdToConnect;

	}


	
	
}

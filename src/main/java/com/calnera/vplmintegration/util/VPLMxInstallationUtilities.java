package com.calnera.vplmintegration.util;

import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.MqlUtil;

import matrix.db.Context;

/**
 * Installation and licensing questions asked before a synchronization runs.
 */
public final class VPLMxInstallationUtilities
{
    private VPLMxInstallationUtilities()
    {
    }

    /**
     * Tells whether the engineering application is installed, as VPLMxIntegrationUtilities
     * answers it (application or feature version registered).
     */
    public static boolean isENGInstalled(Context iContext)
    {
        return VPLMxIntegrationUtilities.isENGInstalled(iContext).booleanValue();
    }

    /**
     * Tells whether the context user holds one of the given licenses. Each license is asked to the
     * host's licensing through the context; a license counts only when the host answers TRUE. A
     * host that cannot answer grants nothing.
     */
    public static boolean isAuthorizedLicense(Context iContext, String[] iLicenses)
    {
        VPLMIntegTraceUtil.trace(iContext, ">> VPLMxInstallationUtilities.isAuthorizedLicense");
        boolean authorized = false;
        if (null != iLicenses)
        {
            for (int i = 0; i < iLicenses.length && !authorized; i++)
            {
                String answer = null;
                try
                {
                    answer = MqlUtil.mqlCommand(iContext, "print context select $1 dump",
                            new String[] { "license[" + iLicenses[i] + "].assigned" });
                }
                catch (FrameworkException e)
                {
                    VPLMIntegTraceUtil.trace(iContext, "License " + iLicenses[i] + " could not be checked: " + e.getMessage());
                }
                authorized = null != answer && "TRUE".equalsIgnoreCase(answer.trim());
            }
        }
        VPLMIntegTraceUtil.trace(iContext, "<< VPLMxInstallationUtilities.isAuthorizedLicense " + authorized);
        return authorized;
    }
}

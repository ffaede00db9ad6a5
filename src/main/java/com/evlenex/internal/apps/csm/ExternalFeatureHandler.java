/*
 * Lifecycle listener for the External feature. Activate passes launchURL with no arguments to
 * CSMFeatureHandler.callTimedJSCode and then shows the container navigation bar, and deactivate
 * hides the bar again.
 */
package com.evlenex.internal.apps.csm;

import java.util.logging.Level;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class ExternalFeatureHandler implements LifeCycleListener {
	public ExternalFeatureHandler() {
		super();
	}

	public void start() {
	}

	public void stop() {
	}

	public void activate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				ExternalFeatureHandler.class, "activate",
				"!!!!!!!!!!External Feature Activate!!!!!!!!!!");
		try{
		// If this call throws, showNavigationBar is skipped, and the empty catch lets activation
		// finish anyway.
		CSMFeatureHandler.callTimedJSCode("External","launchURL", new Object[0]);
        AdfmfContainerUtilities.showNavigationBar();
		}
		catch(Exception e)
		{
			
		}
	}

	public void deactivate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				ExternalFeatureHandler.class, "deactivate",
				"!!!!!!!!!!External Feature Deactivate!!!!!!!!!!");
		try {
			// Any exception from hiding the bar is swallowed, so deactivation always returns
			// normally.
			AdfmfContainerUtilities.hideNavigationBar();
		}
		catch(Exception e)
		{
			
		}
	}
}

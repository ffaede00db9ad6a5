/*
 * Lifecycle listener for the Custom feature. Start and stop do nothing, activate logs at SEVERE
 * level and then passes customFeatureActivated to CSMFeatureHandler.callTimedJSCode, and
 * deactivate only logs.
 */
package com.evlenex.internal.apps.csm;

import java.util.logging.Level;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class CustomFeatureHandler implements LifeCycleListener {
	public CustomFeatureHandler() {
		super();
	}

	public void start() {
	}

	public void stop() {
	}

	public void activate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				CustomFeatureHandler.class, "activate",
				"!!!!!!!!!!Feature Custom Activate!!!!!!!!!!");
		// The argument list is an empty array, not null.
		CSMFeatureHandler.callTimedJSCode("Custom","customFeatureActivated", new Object[0]);
	}

	public void deactivate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				CustomFeatureHandler.class, "deactivate",
				"!!!!!!!!!!Feature Custom Deactivate!!!!!!!!!!");
	}

}

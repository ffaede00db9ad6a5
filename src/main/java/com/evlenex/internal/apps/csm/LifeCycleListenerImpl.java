/*
 * Application-wide lifecycle listener that also supplies the push notification configuration.
 * Start registers two listeners: one sends the query part of each OpenURL event to the CSM
 * feature's JavaScript, and the other handles native push notifications. Deactivate saves the
 * state from CSMDBUtil.getState, stops the local TCP server and sets the refresh flag. Activate
 * restores that state and restarts the server on the port it last used. The static fields
 * apprefresh and appState carry this information from one call to the next.
 */
package com.evlenex.internal.apps.csm;

import java.util.logging.Level;

import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.application.PushNotificationConfig;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventListener;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class LifeCycleListenerImpl implements LifeCycleListener,PushNotificationConfig {
	public LifeCycleListenerImpl() {
		super();
	}

	/**
	 * Set to true by deactivate and cleared by start; callers read it through isApprefreshReq.
	 */
	static boolean apprefresh = false;
	/**
	 * State captured by deactivate and handed back to CSMDBUtil on the next activate; null means
	 * there is nothing to restore.
	 */
	static String appState=null;
	public void start() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				LifeCycleListenerImpl.class, "start",
				"!!!!!!!!!!MFS Application Start!!!!!!!!!!");
		apprefresh = false;
		EventSourceFactory.getEventSource("OpenURL")
				.addListener(new EventListener() {
					public void onOpen(String token) {

					}

					public void onMessage(Event event) {
						String url = event.getPayload();
						System.out.println("received url2 ::"+url);
						int i = url.indexOf("?");
						String params = url.substring(i + 1, url.length());
						
						// The match can be anywhere in the parameters, not only in the key.
						if (params.contains("barcode")) {
							System.out.println("params.contains barcode");
							// Everything after the first '=' is the result, so "barcode=123"
							// yields "123".
							String result = params.substring(params.indexOf("=")+1, params.length());
							AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
									"CSM", "scanResult",
									new Object[] { result });
						}
						else
						{
							System.out.println("params.dosent barcode"+params);
							AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
									"CSM", "mfsURLScheme",
									new Object[] { params });
						}
					}

					public void onError(AdfException adfException) {
						Trace
								.log(Utility.ApplicationLogger, Level.SEVERE,
										LifeCycleListenerImpl.class, "start:onError",
										adfException.getMessage());
					}
				});
		EventSourceFactory.getEventSource("NativePushNotification")
		.addListener(new PushNotificationListener());
		appState=null;
	}

	public void stop() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				LifeCycleListenerImpl.class, "Stop",
				"!!!!!!!!!!MFS Application Stop!!!!!!!!!!");
	}

	public void activate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				LifeCycleListenerImpl.class, "activate",
				"!!!!!!!!!!MFS Application Activate!!!!!!!!!!");
		CSMDBUtil.isAppActive=true;
		CSMDBUtil.canTimerTaskExecute=true;
		if(appState!=null)
		{
			System.out.println("App state is not null in activate::");
			CSMDBUtil.setState(appState);
		}
		// stopServer leaves isServerStarted true, so a server stopped in deactivate is started
		// again here on the same mfsPort.
		if(MFSTCPServer.isServerStarted)
		{
			MFSTCPServer.startServer(MFSTCPServer.mfsPort);
		}
	}

	public void deactivate() {
		Trace.log(Utility.ApplicationLogger, Level.SEVERE,
				LifeCycleListenerImpl.class, "deactivate",
				"!!!!!!!!!!MFS Application Deactivate!!!!!!!!!!");
		CSMDBUtil.isAppActive=false;
		appState = CSMDBUtil.getState();
		if(appState!=null)
		{
			System.out.println("App state is not null in deactivate::");
		}
		// The srvc check skips a server that is already stopped or was never created.
		if(MFSTCPServer.isServerStarted && MFSTCPServer.srvc!=null)
		{
			MFSTCPServer.stopServer();
		}
		setApprefresh(true);
	}

	public void setApprefresh(boolean b) {
		apprefresh = b;

	}

	public static boolean isApprefreshReq() {
		return apprefresh;
	}

	@Override
	public long getNotificationStyle() {
		return 0;
	}

	@Override
	public String getSourceAuthorizationId() {
		// The authorization id comes straight from CSMDBUtil.getGCMClientId.
		return CSMDBUtil.getGCMClientId();
	}
}

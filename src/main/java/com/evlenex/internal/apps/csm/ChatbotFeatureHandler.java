/*
 * Shows the container navigation bar while the Chatbot feature is active and hides it again when
 * the feature is deactivated.
 */
package com.evlenex.internal.apps.csm;

import java.util.logging.Level;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class ChatbotFeatureHandler implements LifeCycleListener {
 
            public ChatbotFeatureHandler() {
                super();
            }
            public void start() {
            }
            public void stop() {
            }
            public void activate()
            {
                Trace.log(Utility.ApplicationLogger, Level.SEVERE, ChatbotFeatureHandler.class, "activate", "!!!!!!!!!!Feature Chatbot Activate!!!!!!!!!!");
                // Any exception is ignored, so a failure to show the bar does not stop activation.
                try {
                AdfmfContainerUtilities.showNavigationBar();
                } catch (Exception ex) {}
            }
 
            public void deactivate()
            {
                Trace.log(Utility.ApplicationLogger, Level.SEVERE, ChatbotFeatureHandler.class, "deactivate", "!!!!!!!!!!Feature Chatbot Deactivate!!!!!!!!!!");
                // Exceptions are ignored here too, so deactivation always completes.
                try {
                AdfmfContainerUtilities.hideNavigationBar();
                } catch (Exception ex) {}
            }
    }

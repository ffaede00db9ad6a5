/*
 * Tells the CSM feature's web content when the feature is activated or deactivated by calling a
 * JavaScript function in it after a short delay, retrying on failure. Each attempt runs on its own
 * daemon Timer, which is cancelled after its task runs so no timer thread is left behind.
 */
package com.evlenex.internal.apps.csm;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import oracle.adfmf.feature.LifeCycleListener;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class CSMFeatureHandler implements LifeCycleListener {
        
            public static void callTimedJSCodeInternal(final String feature, final String api, final Object[] params, final int tries, final long delay)
            {
              final Timer timer = new Timer(true);
              timer.schedule(new TimerTask()
                { 
                  public void run() {
                  try {
                      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(feature, api, params); 
                  } catch (Exception e) {
                      System.out.println("OMFS:callTimedJSCodeInternal: Try#"+tries+" to call to feature "+feature+"'s JS callback failed as "+e.getMessage());
                      // Retries while tries is at most 3, so there are at most four calls. The
                      // first waits 500 ms, and the retries wait 500, 1000 and 1500 ms.
                      if (tries <=3) {
                          callTimedJSCodeInternal(feature, api, params, (tries+1), tries==1?500 : (delay + 500));
                      } else {
                          System.out.println("OMFS:callTimedJSCodeInternal: Exhausted 3 Tries to call JS ");  
                      }
                  }                  
                  // Reached after success or after scheduling a retry, which runs on a new Timer.
                  timer.cancel();
               } }, delay);     
             }
        
            public static void callTimedJSCode(final String feature, final String api, final Object[] params) {
              callTimedJSCodeInternal(feature, api, params, 1, 500);
            }

            public void activate() 
            {
                Trace.log(Utility.ApplicationLogger, Level.SEVERE, CSMFeatureHandler.class, "activate", "!!!!!!!!!!Feature CSM Activate!!!!!!!!!!");
                callTimedJSCode("CSM","CSMActivated",new Object[]{});
            }
 
            public void deactivate() 
            {
                Trace.log(Utility.ApplicationLogger, Level.SEVERE, CSMFeatureHandler.class, "deactivate", "!!!!!!!!!!Feature CSM Deactivate!!!!!!!!!!");
                callTimedJSCode("CSM","CSMDeactivated",new Object[]{});
            }
    }

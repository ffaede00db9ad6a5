// Stand-in for the MAF container's Utility: which phone OS the app runs on (setting maf.os,
// android or ios, default android) and the application's logger.
package oracle.adfmf.util;

import java.util.logging.Logger;

public class Utility {
    public static final Logger ApplicationLogger = Logger.getLogger("oracle.adfmf.application");

    /** 1 for Android, 0 for iOS. */
    public static int getOSFamily() {
        return "ios".equalsIgnoreCase(System.getProperty("maf.os", "android")) ? 0 : 1;
    }
}

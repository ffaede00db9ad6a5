// Stand-in for the MAF container's AdfmfContainerUtilities: where the real container runs the app's
// JavaScript and its navigation bar, this prints what it was asked to do, a line each.
package oracle.adfmf.framework.api;

import org.json.JSONArray;

public class AdfmfContainerUtilities {

    public static class ApplicationInformation {
        public String getName() {
            return System.getProperty("maf.app.name", "CSM");
        }
    }

    /** Prints the call as JS feature.function(args as JSON). */
    public static Object invokeContainerJavaScriptFunction(String feature, String function, Object[] args) {
        String json = new JSONArray((Object) args).toString();
        System.out.println("JS " + feature + "." + function + "(" + json.substring(1, json.length() - 1) + ")");
        return null;
    }

    public static void showNavigationBar() {
        System.out.println("NAVIGATION BAR shown");
    }

    public static void hideNavigationBar() {
        System.out.println("NAVIGATION BAR hidden");
    }

    public static ApplicationInformation getApplicationInformation() {
        return new ApplicationInformation();
    }
}

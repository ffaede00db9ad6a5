// Stand-in for the MAF container's JSON exception: checked, as the app's catch blocks expect.
package oracle.adfmf.json;

public class JSONException extends Exception {
    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

// Stand-in for the MAF container's JSONArray: hands on to org.json, turning its exception into
// the checked oracle.adfmf.json.JSONException.
package oracle.adfmf.json;

/**
 * Nested arrays and objects come back wrapped in these classes in turn, so reading deeper levels
 * raises only the checked JSONException.
 */
public class JSONArray {
    private final org.json.JSONArray json;

    public JSONArray(String text) throws JSONException {
        try {
            json = new org.json.JSONArray(text);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    private JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    /** The text of any value. */
    public String getString(int index) throws JSONException {
        try {
            return String.valueOf(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(int index) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public int length() {
        return json.length();
    }

    public String toString() {
        return json.toString();
    }
}

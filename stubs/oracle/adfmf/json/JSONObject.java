// Stand-in for the MAF container's JSONObject: hands on to org.json, turning its exception into
// the checked oracle.adfmf.json.JSONException.
package oracle.adfmf.json;

import java.util.Iterator;

public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject() {
        this(new org.json.JSONObject());
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject put(String key, Object value) throws JSONException {
        try {
            json.put(key, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public Object get(String key) throws JSONException {
        try {
            return json.get(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value, or null where there is none. */
    public Object opt(String key) {
        return json.opt(key);
    }

    public int getInt(String key) throws JSONException {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The text of any value. */
    public String getString(String key) throws JSONException {
        return String.valueOf(get(key));
    }

    public int length() {
        return json.length();
    }

    public String toString() {
        return json.toString();
    }
}

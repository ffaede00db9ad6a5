// Stand-in for the MAF container, the host program that runs this app on a phone. It does the
// host's part and no more: it reads the app's descriptors, starts the application listener and
// the feature listeners, delivers events to the listeners registered with EventSourceFactory, and
// lets "the app's JavaScript" call public static methods, here typed on standard input a line each:
//   <Class>.<method> <JSON array of arguments>
//   feature <id> activate|deactivate
//   app activate|deactivate|stop
//   event <source> open|message|error <text>
// The JavaScript calls that the Java makes are printed by AdfmfContainerUtilities as "JS ..." lines.
package container;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.application.PushNotificationConfig;
import oracle.adfmf.framework.event.Event;
import oracle.adfmf.framework.event.EventListener;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.adfmf.framework.exception.AdfException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MafContainer {
    private static final String APP_PACKAGE = "com.evlenex.internal.apps.csm.";
    private static final Object NO_FIT = new Object();

    private LifeCycleListener app;
    private final Map<String, oracle.adfmf.feature.LifeCycleListener> features =
        new LinkedHashMap<String, oracle.adfmf.feature.LifeCycleListener>();

    public static void main(String[] args) throws Exception {
        MafContainer container = new MafContainer();
        container.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("app stop")) {
            if (!line.trim().isEmpty()) {
                System.out.println(container.execute(line.trim()));
            }
        }
        container.app.stop();
        System.exit(0);
    }

    /** Loads the app as the container does: application listener, push registration, features. */
    public void start() throws Exception {
        Element application = descriptor(".adf/META-INF/maf-application.xml");
        app = (LifeCycleListener) create(application.getAttribute("listener-class"));
        app.start();
        app.activate();
        if (app instanceof PushNotificationConfig) {
            System.out.println("PUSH registering with sender id "
                               + ((PushNotificationConfig) app).getSourceAuthorizationId());
        }
        Map<String, String> classes = new LinkedHashMap<String, String>();
        NodeList list = descriptor("META-INF/maf-feature.xml").getElementsByTagName("feature");
        for (int i = 0; i < list.getLength(); i++) {
            Element feature = (Element) list.item(i);
            classes.put(feature.getAttribute("id"), feature.getAttribute("listener-class"));
        }
        list = application.getElementsByTagName("featureReference");
        for (int i = 0; i < list.getLength(); i++) {
            String id = ((Element) list.item(i)).getAttribute("id");
            features.put(id, (oracle.adfmf.feature.LifeCycleListener) create(classes.get(id)));
        }
        features.values().iterator().next().activate();
    }

    /** Runs one command line and gives what comes back. */
    public String execute(String line) {
        String[] words = line.split(" ", 4);
        try {
            if (words[0].equals("feature")) {
                if (words[2].equals("activate")) {
                    features.get(words[1]).activate();
                } else {
                    features.get(words[1]).deactivate();
                }
            } else if (words[0].equals("app")) {
                if (words[1].equals("activate")) {
                    app.activate();
                } else if (words[1].equals("deactivate")) {
                    app.deactivate();
                } else {
                    app.stop();
                }
            } else if (words[0].equals("event")) {
                String text = words.length > 3 ? words[3] : "";
                for (EventListener listener : EventSourceFactory.getEventSource(words[1]).getListeners()) {
                    if (words[2].equals("open")) {
                        listener.onOpen(text);
                    } else if (words[2].equals("message")) {
                        listener.onMessage(new Event(text));
                    } else {
                        listener.onError(new AdfException(text));
                    }
                }
            } else {
                int space = line.indexOf(' ');
                return "RESULT " + invoke(space < 0 ? line : line.substring(0, space),
                                          space < 0 ? "[]" : line.substring(space + 1));
            }
            return "OK " + line;
        } catch (InvocationTargetException e) {
            return "ERROR " + e.getCause();
        } catch (Exception e) {
            return "ERROR " + e;
        }
    }

    /** Calls a public static method of the app, as adf.mf.api.invokeMethod does. */
    public static Object invoke(String target, String jsonArgs) throws Exception {
        int dot = target.lastIndexOf('.');
        // Class names reach this point relative to the app's package, which is prefixed here, so a
        // call is typed as CSMDBUtil.openDatabase rather than with its full package. The public
        // adf.mf.api.invokeMethod that this copies takes a fully qualified class name instead.
        Class<?> cls = Class.forName(APP_PACKAGE + target.substring(0, dot));
        JSONArray args = new JSONArray(jsonArgs);
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(target.substring(dot + 1)) || !Modifier.isStatic(m.getModifiers())
                || m.getParameterCount() != args.length()) {
                continue;
            }
            Object[] values = new Object[args.length()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                values[i] = convert(args.get(i), m.getParameterTypes()[i]);
                fits = values[i] != NO_FIT;
            }
            if (fits) {
                return m.invoke(null, values);
            }
        }
        throw new NoSuchMethodException(target + " taking " + jsonArgs);
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        if (value == JSONObject.NULL) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (type == String.class) {
            return value instanceof String ? value : NO_FIT;
        }
        if (type == int.class || type == long.class) {
            if (!(value instanceof Number)) {
                return NO_FIT;
            }
            return type == int.class ? (Object) ((Number) value).intValue() : (Object) ((Number) value).longValue();
        }
        if (type == boolean.class) {
            return value instanceof Boolean ? value : NO_FIT;
        }
        if (!(value instanceof JSONArray)) {
            return NO_FIT;
        }
        if (type == oracle.adfmf.json.JSONArray.class) {
            return new oracle.adfmf.json.JSONArray(value.toString());
        }
        if (!type.isArray()) {
            return NO_FIT;
        }
        JSONArray items = (JSONArray) value;
        Object array = Array.newInstance(type.getComponentType(), items.length());
        for (int i = 0; i < items.length(); i++) {
            Object item = convert(items.get(i), type.getComponentType());
            if (item == NO_FIT) {
                return NO_FIT;
            }
            Array.set(array, i, item);
        }
        return array;
    }

    private static Element descriptor(String resource) throws Exception {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("The app's descriptor " + resource + " is missing");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}

// Stand-in for the MAF container's Trace: logs through the given java.util.logging logger.
package oracle.adfmf.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {
    public static void log(Logger logger, Level level, Class<?> source, String method, String message) {
        logger.logp(level, source.getName(), method, message);
    }
}

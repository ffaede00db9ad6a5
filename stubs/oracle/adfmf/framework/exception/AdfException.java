// Stand-in for the MAF container's AdfException.
package oracle.adfmf.framework.exception;

public class AdfException extends RuntimeException {
    public AdfException(String message) {
        super(message);
    }
}

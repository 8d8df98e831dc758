// Stand-in for the vendor framework's runtime exception.
package rm.gscm.rc.core.protocol.exceptions;

public class BaseRuntimeException extends RuntimeException {

    public BaseRuntimeException(String message) {
        super(message);
    }
}

/*
 * A BackendException subtype for UD errors that adds no state; both constructors pass the code and
 * message through unchanged.
 */
package sse.ngts.common.plugin.csconn.exception;

/**
 * 核心UD 异常
 */
public class UDException extends BackendException {

    private static final long serialVersionUID = 6130198914345541867L;

    public UDException(int errCode) {
        super(errCode);
    }

    public UDException(String msg, int errCode) {
        super(msg, errCode);
    }
}

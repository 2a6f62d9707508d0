/*
 * A BackendException subtype for MD errors that adds no state; both constructors pass the code and
 * message through unchanged.
 */
package sse.ngts.common.plugin.csconn.exception;

/**
 * 核心MD 异常
 */
public class MDException extends BackendException {

    private static final long serialVersionUID = -8533135988114566247L;

    public MDException(int errCode) {
        super(errCode);
    }

    public MDException(String msg, int errCode) {
        super(msg, errCode);
    }

}

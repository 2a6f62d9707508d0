/*
 * Builds the two connection kinds CsConnMgr asks for: a values connection bound to the session,
 * and a fast connection that does not use the session.
 */
package sse.ngts.common.plugin.csconn;

import sse.ngts.common.core.ISession;
import sse.ngts.common.plugin.csconn.fast.FastCsConnection;

/**
 * CsConnectionFactory
 */
public class CsConnectionFactory {

    public static ICsConnection createValuesCsConnection(ISession session) {
        return new CsConnection(session);
    }

    public static ICsConnection createFastCsConnection(ISession session) {
        return new FastCsConnection();
    }

    // CONSTRUCTORS
    private CsConnectionFactory() {

    }

}

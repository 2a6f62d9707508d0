/*
 * Marker type for the body that follows a private-stream message header.
 */
package sse.ngts.common.plugin.csconn.metadata;

public interface PrivStmMsgTcData extends BeNetData {
}

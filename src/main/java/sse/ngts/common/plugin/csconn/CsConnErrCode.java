/*
 * Front-end error codes for connection failures, running from 4004 to 4012; PREFIX has the same
 * value as FE_ERROR_CONN.
 */
package sse.ngts.common.plugin.csconn;

import sse.ngts.common.core.FrontEndErrCode;

public interface CsConnErrCode extends FrontEndErrCode {
	int PREFIX = 4004;
	
	int FE_ERROR_CONN = 4004;
	int FE_ERROR_CONN_IP = 4005;
	int FE_ERROR_CONN_TIMEOUT = 4006;
	int FE_ERROR_CONN_IO = 4007;
	int FE_ERROR_CONN_MD = 4008;
	int FE_ERROR_GLOBLETIME = 4009;
	
	int FE_ERROR_REFF_ISIX = 4010;
	int FE_ERROR_REFF_RID = 4011;
	int FE_ERROR_SECURITY_REQID = 4012;
}

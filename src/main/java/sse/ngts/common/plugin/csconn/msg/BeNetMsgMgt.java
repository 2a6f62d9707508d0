/*
 * Management message with no extra header, so its body follows the 32-byte architecture header
 * directly; only its text form differs.
 */
package sse.ngts.common.plugin.csconn.msg;

import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;

public class BeNetMsgMgt extends BeNetMsg
{

    public BeNetMsgMgt(String txnCod, BeNetDataAdapter ud)
    {
        super(txnCod, ud);
    }

    public BeNetMsgMgt()
    {
        super();
    }

    @Override
    public String toString()
    {
        return "BeNetMsgMgt[archHdr: " + archHdr + ";data: " + data + "]";
    }
}

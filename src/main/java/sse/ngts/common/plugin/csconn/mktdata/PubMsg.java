/*
 * Decodes one publication message from a NibbleParser positioned at its first byte. The
 * constructor reads a type byte; for PBC_MRKT_MSG_TYPE, processMrktMessage reads two length
 * shorts, a third short and four bytes of change flags. It then reads only the flagged fields in a
 * fixed order, then up to two parts of order groups, then skips any unread bytes up to the
 * message's declared end. Values are kept as raw longs and strings, and the numeric getters wrap
 * them in EzNum with a fixed number of implied decimals.
 */
package sse.ngts.common.plugin.csconn.mktdata;

import java.io.Serializable;

import sse.ngts.common.core.util.HexUtils;

public class PubMsg implements Serializable
{
    private static final long serialVersionUID = 7125566875078668119L;

    /**
     * Row capacity of odrGrp. A first-part count above it on either side stops all order groups
     * from being read, and first plus second parts summing above it stop the second part.
     */
    public static final int MAX_ORD_INFO_GRP_NUM = 10;

    /**
     * Type byte values. Only PBC_MRKT_MSG_TYPE gets a body parsed here; for any other type the
     * constructor consumes just the type byte.
     */
    public static final char PBC_SSTA_MSG_TYPE = 's';
    public static final char PBC_MRKT_MSG_TYPE = 'M';
    public static final char PBC_QREQ_MSG_TYPE = 'Q';
    public static final char PBC_TICK_MSG_TYPE = 'T';
    public static final char PBC_STAT_MSG_TYPE = 'S';
    public static final char PBC_NEWS_MSG_TYPE = 'N';
    public static final char PBC_END_OF_MSG = 'Z';

    //BLOCK 1
    //1st bit
    public static final int MRKT_AUCT_PRC_IDX = 0;
    //2nd bit
    public static final int MRKT_AUCT_QTY_IDX = 0;
    //3rd bit
    public static final int MRKT_NET_CHG_IDX = 0;
    //4th bit
    public static final int MRKT_LST_TRD_PRC_IDX = 0;
    //5th bit
    public static final int MRKT_LST_TRD_QTY_IDX = 0;
    //6th bit
    public static final int MRKT_LST_TRD_TIM_IDX = 0;
    //7th bit
    public static final int MRKT_PRVS_CLS_IDX = 0;
    //8th bit
    public static final int MRKT_CRNT_CLS_IDX = 0;

    //BLOCK 2
    //1st bit
    public static final int MRKT_OPN_PRC_IDX = 1;
    //2nd bit
    public static final int MRKT_FIX_PRC_IDX = 1;
    //3rd bit
    public static final int MRKT_DLY_LOW_PRC_IDX = 1;
    //4th bit
    public static final int MRKT_DLY_HGH_PRC_IDX = 1;
    //5th bit
    public static final int MRKT_INST_ONE_DAY_QTY_IDX = 1;
    //6th bit
    public static final int MRKT_LST_AUCT_QTY_IDX = 1;
    //7th bit
    public static final int MRKT_LST_AUCT_TIM_IDX = 1;
    //8th bit
    public static final int MRKT_LST_AUCT_PRC_IDX = 1;

    //BLOCK 3
    //1st bit
    public static final int MRKT_SRP_QTY_IDX = 2;
    //2nd bit
    public static final int MRKT_NO_TOT_TRD_QTY_IDX = 2;
    //3rd bit
    public static final int MRKT_TRNOVER_IDX = 2;
    //4th bit
    public static final int MRKT_SRP_BID_ASK_IND_IDX = 2;
    //5th bit
    public static final int MRKT_MOI_IND_IDX = 2;
    //6th bit
    public static final int MRKT_PRC_STS_VAL_COD_IDX = 2;
    //7th bit
    public static final int MRKT_DR_IND_IDX = 2;
    //8th bit
    public static final int MRKT_VOL_IND_IDX = 2;

    //BLOCK 4
    //1st bit
    public static final int MRKT_PREFIX_IDX = 3;
    //2nd bit
    public static final int MRKT_BST_ORD_PRC_IND_IDX = 3;
    //3rd bit
    public static final int MRKT_OPEN_INTEREST_IDX = 3;
    //4th bit
    public static final int MRKT_DERI_LST_STL_PRC_IDX = 3;
    //5th bit
    public static final int MRKT_IOPV_IDX = 3;
    //6th bit
    public static final int MRKT_TOT_WAR_EX_QTY_IDX = 3;
    //7th bit
    public static final int MRKT_TOT_WAR_CL_QTY_IDX = 3;
    //8th bit
    public static final int MRKT_TOT_WAR_WR_QTY_IDX = 3;

    //BLOCK 1 POS
    public static final int MRKT_AUCT_PRC_POS = 1;
    /**
     * Each _POS value is a bit mask tested against the byte of changes chosen by the matching _IDX
     * value, so block 1 fields are flagged in changes[0] with masks 1 to 128. For example, a
     * changes[0] of 0x09 means only the MRKT_AUCT_PRC and MRKT_LST_TRD_PRC fields follow.
     */
    public static final int MRKT_AUCT_QTY_POS = 2;
    public static final int MRKT_NET_CHG_POS = 4;
    public static final int MRKT_LST_TRD_PRC_POS = 8;
    public static final int MRKT_LST_TRD_QTY_POS = 16;
    public static final int MRKT_LST_TRD_TIM_POS = 32;
    public static final int MRKT_PRVS_CLS_POS = 64;
    public static final int MRKT_CRNT_CLS_POS = 128;

    //BLOCK 2 POS
    public static final int MRKT_OPN_PRC_POS = 1;
    public static final int MRKT_FIX_PRC_POS = 2;
    public static final int MRKT_DLY_LOW_PRC_POS = 4;
    public static final int MRKT_DLY_HGH_PRC_POS = 8;
    public static final int MRKT_INST_ONE_DAY_QTY_POS = 16;
    public static final int MRKT_LST_AUCT_QTY_POS = 32;
    public static final int MRKT_LST_AUCT_TIM_POS = 64;
    public static final int MRKT_LST_AUCT_PRC_POS = 128;

    //BLOCK 3 POS
    public static final int MRKT_SRP_QTY_POS = 1;
    public static final int MRKT_NO_TOT_TRD_QTY_POS = 2;
    public static final int MRKT_TRNOVER_POS = 4;
    public static final int MRKT_SRP_BID_ASK_IND_POS = 8;
    public static final int MRKT_MOI_IND_POS = 16;
    public static final int MRKT_PRC_STS_VAL_COD_POS = 32;
    public static final int MRKT_DR_IND_POS = 64;
    public static final int MRKT_VOL_IND_POS = 128;

    //BLOCK 4 POS
    public static final int MRKT_PREFIX_POS = 1;
    public static final int MRKT_BST_ORD_PRC_IND_POS = 2;
    public static final int MRKT_OPEN_INTEREST_POS = 4;
    public static final int MRKT_DERI_LST_STL_PRC_POS = 8;
    public static final int MRKT_IOPV_POS = 16;
    public static final int MRKT_TOT_WAR_EX_QTY_POS = 32;
    public static final int MRKT_TOT_WAR_CL_QTY_POS = 64;
    public static final int MRKT_TOT_WAR_WR_QTY_POS = 128;


    /**
     * Raw type byte, compared with the PBC_* char constants by numeric value.
     */
    private byte type;
    /**
     * Length that locates the message end: the message is treated as spanning mrktMsgLenthNormal +
     * 1 bytes from startPos.
     */
    private short mrktMsgLenthNormal;
    private short mrktMsgLenthEm;
    private short index;

    /**
     * Four flag bytes read after the header, one per block, deciding which optional fields are
     * present on the wire.
     */
    private byte[] changes;

    private long auctPrc;
    private long auctQty;
    private long netChg;
    private long lstTrdPrc;
    private long lstTrdQty;
    private String lstTrdTim;
    private long prvsCls;
    private long crntCls;


    private long opnPrc;
    private long fixPrc;
    private long dlyLowPrc;
    private long dlyHghPrc;
    private long instOneDayQty;
    private long lstAuctQty;
    private String lstAuctTim;
    private long lstAuctPrc;


    private long srpQty;
    private long noTotTrdQty;
    private long trnover;
    private String srpBidAskInd;
    private String moiInd;
    private String prcsStsValCod;
    private String drInd;
    private String volInd;


    private String prefix;
    private String bstOrdPrcInd;
    private long openInterest;
    private long deriLstStlPrc;
    private long iopv;
    private long totWarExQty;
    private long totWarClQty;
    private long totWarWrQty;

    private int askNumber1;
    private int bidNumber1;
    private int askNumber2;
    private int bidNumber2;

    /**
     * Order groups, 10 rows by 6 columns, each row filled as nextValue, nextValue, nextValue2.
     * Columns 0-2 are filled by the loops bounded by the bid counts and columns 3-5 by those
     * bounded by the ask counts. Stays null for non-market messages and when a first-part count
     * exceeds the limit.
     */
    private long odrGrp[][];

    /**
     * Parser offsets from pos() at the start and end of construction, the parser's remaining bytes
     * at the end, and the bytes skipped to reach the message end; all only reported by toString.
     */
    private int startPos, endPos, remaining, skip;


    public PubMsg(NibbleParser np)
    {
        // Recorded before the type byte is read, so the offsets later compared with
        // mrktMsgLenthNormal count the type byte too.
        startPos = np.pos();

        type = np.getByte();

        // Only a market message has a body. For PBC_END_OF_MSG and every other type, the parser is
        // left just after the type byte.
        if (type == PBC_MRKT_MSG_TYPE)
        {
            processMrktMessage(np);
        } else if (type == PBC_END_OF_MSG)
        {

        }

        // endPos and remaining describe the parser after any final skip, so they show where the
        // next message begins.
        endPos = np.pos();

        remaining = np.remaining();

    }

    private void processMrktMessage(NibbleParser np)
    {
        // The three header shorts are big-endian and signed, as getShort assembles them.
        mrktMsgLenthNormal = np.getShort();
        mrktMsgLenthEm = np.getShort();

        index = np.getShort();

        changes = new byte[4];
        np.get(changes);

        // Fields must be read in exactly this order, because each present field advances the
        // parser while an absent one consumes nothing and leaves 0 or an empty string. Reordering
        // or dropping a line shifts every later field.
        auctPrc = nextNum(changes, MRKT_AUCT_PRC_IDX, MRKT_AUCT_PRC_POS, np);
        auctQty = nextNum(changes, MRKT_AUCT_QTY_IDX, MRKT_AUCT_QTY_POS, np);
        netChg = nextNum(changes, MRKT_NET_CHG_IDX, MRKT_NET_CHG_POS, np);
        lstTrdPrc = nextNum(changes, MRKT_LST_TRD_PRC_IDX, MRKT_LST_TRD_PRC_POS, np);
        lstTrdQty = nextNum(changes, MRKT_LST_TRD_QTY_IDX, MRKT_LST_TRD_QTY_POS, np);
        // Times, indicators and codes are fixed-width byte strings, here 8 bytes, decoded with the
        // platform default charset.
        lstTrdTim = nextStr(changes, MRKT_LST_TRD_TIM_IDX, MRKT_LST_TRD_TIM_POS, 8, np);
        prvsCls = nextNum(changes, MRKT_PRVS_CLS_IDX, MRKT_PRVS_CLS_POS, np);
        crntCls = nextNum(changes, MRKT_CRNT_CLS_IDX, MRKT_CRNT_CLS_POS, np);

        opnPrc = nextNum(changes, MRKT_OPN_PRC_IDX, MRKT_OPN_PRC_POS, np);
        fixPrc = nextNum(changes, MRKT_FIX_PRC_IDX, MRKT_FIX_PRC_POS, np);
        dlyLowPrc = nextNum(changes, MRKT_DLY_LOW_PRC_IDX, MRKT_DLY_LOW_PRC_POS, np);
        dlyHghPrc = nextNum(changes, MRKT_DLY_HGH_PRC_IDX, MRKT_DLY_HGH_PRC_POS, np);
        instOneDayQty = nextNum(changes, MRKT_INST_ONE_DAY_QTY_IDX, MRKT_INST_ONE_DAY_QTY_POS, np);
        lstAuctQty = nextNum(changes, MRKT_LST_AUCT_QTY_IDX, MRKT_LST_AUCT_QTY_POS, np);
        lstAuctTim = nextStr(changes, MRKT_LST_AUCT_TIM_IDX, MRKT_LST_AUCT_TIM_POS, 8, np);
        lstAuctPrc = nextNum(changes, MRKT_LST_AUCT_PRC_IDX, MRKT_LST_AUCT_PRC_POS, np);

        srpQty = nextNum(changes, MRKT_SRP_QTY_IDX, MRKT_SRP_QTY_POS, np);
        noTotTrdQty = nextNum(changes, MRKT_NO_TOT_TRD_QTY_IDX, MRKT_NO_TOT_TRD_QTY_POS, np);
        trnover = nextNum(changes, MRKT_TRNOVER_IDX, MRKT_TRNOVER_POS, np);
        srpBidAskInd = nextStr(changes, MRKT_SRP_BID_ASK_IND_IDX, MRKT_SRP_BID_ASK_IND_POS, 1, np);
        moiInd = nextStr(changes, MRKT_MOI_IND_IDX, MRKT_MOI_IND_POS, 1, np);
        prcsStsValCod = nextStr(changes, MRKT_PRC_STS_VAL_COD_IDX, MRKT_PRC_STS_VAL_COD_POS, 5, np);
        drInd = nextStr(changes, MRKT_DR_IND_IDX, MRKT_DR_IND_POS, 2, np);
        volInd = nextStr(changes, MRKT_VOL_IND_IDX, MRKT_VOL_IND_POS, 1, np);

        prefix = nextStr(changes, MRKT_PREFIX_IDX, MRKT_PREFIX_POS, 2, np);
        bstOrdPrcInd = nextStr(changes, MRKT_BST_ORD_PRC_IND_IDX, MRKT_BST_ORD_PRC_IND_POS, 1, np);
        openInterest = nextNum(changes, MRKT_OPEN_INTEREST_IDX, MRKT_OPEN_INTEREST_POS, np);
        deriLstStlPrc = nextNum(changes, MRKT_DERI_LST_STL_PRC_IDX, MRKT_DERI_LST_STL_PRC_POS, np);
        iopv = nextNum(changes, MRKT_IOPV_IDX, MRKT_IOPV_POS, np);
        totWarExQty = nextNum(changes, MRKT_TOT_WAR_EX_QTY_IDX, MRKT_TOT_WAR_EX_QTY_POS, np);
        totWarClQty = nextNum(changes, MRKT_TOT_WAR_CL_QTY_IDX, MRKT_TOT_WAR_CL_QTY_POS, np);
        totWarWrQty = nextNum(changes, MRKT_TOT_WAR_WR_QTY_IDX, MRKT_TOT_WAR_WR_QTY_POS, np);


        // The high nibble is the ask count and the low nibble the bid count, so 0x53 gives 5 asks
        // and 3 bids.
        int count1 = np.getUnsignedByte();

        askNumber1 = count1 / 16;
        bidNumber1 = count1 % 16;

        // If either first count is above 10, no groups are read and odrGrp stays null. askNumber1
        // and bidNumber1 still keep the decoded counts, so getAskNumber and getBidNumber can
        // report rows that getOdrGrp does not have.
        if (askNumber1 <= MAX_ORD_INFO_GRP_NUM
                && bidNumber1 <= MAX_ORD_INFO_GRP_NUM)
        {
            odrGrp = new long[MAX_ORD_INFO_GRP_NUM][6];

            // All bid groups of a part come before all its ask groups on the wire.
            for (int i = 0; i < bidNumber1; i++)
            {
                odrGrp[i][0] = np.nextValue();
                odrGrp[i][1] = np.nextValue();
                odrGrp[i][2] = np.nextValue2();
            }

            for (int i = 0; i < askNumber1; i++)
            {
                odrGrp[i][3] = np.nextValue();
                odrGrp[i][4] = np.nextValue();
                odrGrp[i][5] = np.nextValue2();
            }

            // A second part is read only while the bytes used so far, counted from the type byte,
            // do not exceed mrktMsgLenthNormal. With length 60, for example, 40 bytes used allows
            // it and 61 does not.
            if ((np.pos() - startPos) <= mrktMsgLenthNormal)
            {
                //there is second part
                int count2 = np.getUnsignedByte();

                // Same nibble split as the first count. The second part's groups go into the rows
                // after the first part's rows on each side.
                askNumber2 = count2 / 16;
                bidNumber2 = count2 % 16;

                int bidNumber = bidNumber1 + bidNumber2;
                int askNumber = askNumber1 + askNumber2;

                if (bidNumber <= MAX_ORD_INFO_GRP_NUM
                        && askNumber <= MAX_ORD_INFO_GRP_NUM)
                {
                    for (int i = bidNumber1; i < bidNumber; i++)
                    {
                        odrGrp[i][0] = np.nextValue();
                        odrGrp[i][1] = np.nextValue();
                        odrGrp[i][2] = np.nextValue2();
                    }

                    for (int i = askNumber1; i < askNumber; i++)
                    {
                        odrGrp[i][3] = np.nextValue();
                        odrGrp[i][4] = np.nextValue();
                        odrGrp[i][5] = np.nextValue2();
                    }
                }
                else
                {
                    // The second count byte has already been consumed here; its groups stay unread
                    // and the final skip passes over them.
                    askNumber2 = 0;
                    bidNumber2 = 0;
                }
            }


        }

        // The closing skip lands the parser exactly at startPos + mrktMsgLenthNormal + 1. For
        // example, startPos 100, length 60 and 40 bytes used give a skip of 21 and a final
        // position of 161. pos() and skip both allow for a pending half byte, so this holds when
        // the last field ended mid-byte. If more than that was consumed, nothing is skipped.
        int num = np.pos() - startPos;

        if (num < mrktMsgLenthNormal + 1)//skip the rest of the message
        {
            skip = mrktMsgLenthNormal + 1 - num;

            np.skip(skip);
        }
    }

    /**
     * Reads a nibble-coded number only when bit mask pos is set in changes[idx]; otherwise it
     * returns 0, so an absent field and a transmitted zero look the same to callers.
     */
    private long nextNum(byte[] changes,
                         int idx,
                         int pos,
                         NibbleParser np)
    {
        if ((changes[idx] & pos) != 0)
        {
            return np.nextValue();
        }

        return 0L;
    }

    /**
     * Reads length raw bytes when the flag is set; otherwise it returns an empty string without
     * touching the parser.
     */
    private String nextStr(byte[] changes,
                           int idx,
                           int pos,
                           int length,
                           NibbleParser np)
    {
        if ((changes[idx] & pos) != 0)
        {
            byte[] ba = new byte[length];
            np.get(ba);

            return new String(ba);
        }

        return "";
    }


    /**
     * Prints the header and every field, then one line per order-group row up to the larger of the
     * two side counts. Rows are capped at the array length and omitted when odrGrp is null, and
     * each shows columns 0-5 separated by "|".
     */
    @Override
    public String toString()
    {
        String ls = System.getProperty("line.separator");

        StringBuffer sb = new StringBuffer(ls);

        int askNumber = (askNumber1 + askNumber2);
        int bidNumber = (bidNumber1 + bidNumber2);
        int number = askNumber > bidNumber ? askNumber : bidNumber;

        for (int i = 0; i < number
                && odrGrp != null && i < odrGrp.length; i++)
        {
            sb.append(i)
                    .append(":")
                    .append(odrGrp[i][0])
                    .append("|")
                    .append(odrGrp[i][1])
                    .append("|")
                    .append(odrGrp[i][2])
                    .append("|")
                    .append(odrGrp[i][3])
                    .append("|")
                    .append(odrGrp[i][4])
                    .append("|")
                    .append(odrGrp[i][5])
                    .append(ls);
        }


        return ls + "PubProcessMsg: type=" + (char) type
                + ",mrktMsgLenthNormal=" + mrktMsgLenthNormal
                + ",mrktMsgLenthEm=" + mrktMsgLenthEm
                + ",index=" + index
                + ",changes=" + HexUtils.byteArrayToHex(changes)
                + ",auctPrc=" + auctPrc
                + ",auctQty=" + auctQty
                + ",netChg=" + netChg
                + ",lstTrdPrc=" + lstTrdPrc
                + ",lstTrdQty=" + lstTrdQty
                + ",lstTrdTim=" + lstTrdTim
                + ",prvsCls=" + prvsCls
                + ",crntCls=" + crntCls
                + ",opnPrc=" + opnPrc
                + ",fixPrc=" + fixPrc
                + ",dlyLowPrc=" + dlyLowPrc
                + ",dlyHghPrc=" + dlyHghPrc
                + ",instOneDayQty=" + instOneDayQty
                + ",lstAuctQty=" + lstAuctQty
                + ",lstAuctTim=" + lstAuctTim
                + ",lstAuctPrc=" + lstAuctPrc
                + ",srpQty=" + srpQty
                + ",noTotTrdQty=" + noTotTrdQty
                + ",trnover=" + trnover
                + ",srpBidAskInd=" + srpBidAskInd
                + ",moiInd=" + moiInd
                + ",prcsStsValCod=" + prcsStsValCod
                + ",drInd=" + drInd
                + ",volInd=" + volInd
                + ",prefix=" + prefix
                + ",bstOrdPrcInd=" + bstOrdPrcInd
                + ",openInterest=" + openInterest
                + ",deriLstStlPrc=" + deriLstStlPrc
                + ",iopv=" + iopv
                + ",totWarExQty=" + totWarExQty
                + ",totWarClQty=" + totWarClQty
                + ",totWarWrQty=" + totWarWrQty
                + ls
                + ",startPos=" + startPos
                + ",endPos=" + endPos
                + ",skip=" + skip
                + ",remaining=" + remaining
                + ",askNumber1=" + askNumber1
                + ",bidNumber1=" + bidNumber1
                + ",askNumber2=" + askNumber2
                + ",bidNumber2=" + bidNumber2
                + ",odrGrp:" + sb.toString();
    }


    /**
     * Total ask-side rows across both parts, which matches the filled rows in columns 3-5 of
     * getOdrGrp when that array is not null.
     */
    public int getAskNumber()
    {
        return askNumber1 + askNumber2;
    }

    /**
     * Each numeric getter wraps the raw long in a new EzNum with a fixed scale. Here it is 5
     * implied decimals, so a raw 1234500 reads as 12.345 and getStringFormat(2) yields 12.35;
     * quantities such as getAuctQty use 3.
     */
    public EzNum getAuctPrc()
    {
        return new EzNum(auctPrc, 5);
    }

    public EzNum getAuctQty()
    {
        return new EzNum(auctQty, 3);
    }

    public int getBidNumber()
    {
        return bidNumber1 + bidNumber2;
    }

    public String getBstOrdPrcInd()
    {
        return bstOrdPrcInd;
    }

    /**
     * Returns the flag array itself, so a caller's changes to it are seen by this message.
     */
    public byte[] getChanges()
    {
        return changes;
    }

    public EzNum getCrntCls()
    {
        return new EzNum(crntCls, 5);
    }

    public EzNum getDeriLstStlPrc()
    {
        return new EzNum(deriLstStlPrc, 5);
    }

    public EzNum getDlyHghPrc()
    {
        return new EzNum(dlyHghPrc, 5);
    }

    public EzNum getDlyLowPrc()
    {
        return new EzNum(dlyLowPrc, 5);
    }

    public String getDrInd()
    {
        return drInd;
    }


    public EzNum getFixPrc()
    {
        return new EzNum(fixPrc, 5);
    }

    /**
     * Returns the short read straight after the two length fields.
     */
    public short getIsix()
    {
        return index;
    }


    public EzNum getInstOneDayQty()
    {
        return new EzNum(instOneDayQty, 3);
    }


    public EzNum getIopv()
    {
        return new EzNum(iopv, 5);
    }

    public EzNum getLstAuctPrc()
    {
        return new EzNum(lstAuctPrc, 5);
    }

    public EzNum getLstAuctQty()
    {
        return new EzNum(lstAuctQty, 3);
    }

    public String getLstAuctTim()
    {
        return lstAuctTim;
    }

    public EzNum getLstTrdPrc()
    {
        return new EzNum(lstTrdPrc, 5);
    }

    public EzNum getLstTrdQty()
    {
        return new EzNum(lstTrdQty, 3);
    }

    public String getLstTrdTim()
    {
        return lstTrdTim;
    }

    public String getMoiInd()
    {
        return moiInd;
    }

    public EzNum getNetChg()
    {
        return new EzNum(netChg, 5);
    }

    /**
     * Scale 0, so the raw long prints as a whole number.
     */
    public EzNum getNoTotTrdQty()
    {
        return new EzNum(noTotTrdQty, 0);
    }

    /**
     * Returns the internal array itself, or null when no groups were read. Within a side's
     * columns, rows beyond that side's count hold 0.
     */
    public long[][] getOdrGrp()
    {
        return odrGrp;
    }

    public EzNum getOpenInterest()
    {
        return new EzNum(openInterest, 3);
    }

    public EzNum getOpnPrc()
    {
        return new EzNum(opnPrc, 5);
    }

    public String getPrcsStsValCod()
    {
        return prcsStsValCod;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public EzNum getPrvsCls()
    {
        return new EzNum(prvsCls, 5);
    }

    public String getSrpBidAskInd()
    {
        return srpBidAskInd;
    }

    public EzNum getSrpQty()
    {
        return new EzNum(srpQty, 3);
    }

    public EzNum getTotWarClQty()
    {
        return new EzNum(totWarClQty, 5);
    }

    public EzNum getTotWarExQty()
    {
        return new EzNum(totWarExQty, 3);
    }

    public EzNum getTotWarWrQty()
    {
        return new EzNum(totWarWrQty, 5);
    }

    public EzNum getTrnover()
    {
        return new EzNum(trnover, 5);
    }


    public String getVolInd()
    {
        return volInd;
    }

    /**
     * True only when the constructor's type byte was 'Z'; such an instance holds no field values.
     */
    public boolean isEndOfMsg()
    {
        return PBC_END_OF_MSG == type;
    }


}

/*
 * Builds and decodes a fixed 184-byte connect telegram: a 2-byte length, 2 filler bytes and a
 * 4-byte txnCod, then two 36-byte caller blocks and a 104-byte mission block. Each static factory
 * fills a new instance for one command, caches its length and marks it synchronous. getByteBuffer
 * serializes a telegram, and parse reads a received one back. Each nested class owns the layout of
 * one block, and the telegram writes and reads those blocks in the same order. A parsed reply
 * exposes its mission block through getCmdMissData.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * 连接MDMP网关注册报文
 *                    STANDARD HEADER (8 bytes)
 *  2             fq_nw_len     Normal network packet length
 *  2             Filler                  ** UNUSED **
 *  4             txn_cod            MO commands
 *  36             dirCaller
 *  36             indirCaller
 *  104            cmd_miss             Connect and disconnnect commands
 */
public class Telegram implements NgtsConstant
{

    private static final Logger log = Logger.getLogger(Telegram.class);

    private static String ls = System.getProperty("line.separator");

	/**
	 * Completion codes; CmdMissData declares the same names with the same values.
	 */
	public static final int CM_OK = 1;
	public static final int CM_INVALID_CALLER = 2;
	public static final int CM_INVALID_NODE = 4;
	public static final int CM_ALREADY_CONNECTED = 6;
	public static final int CM_NOT_CONNECTED = 8;
	public static final int CM_CONNECTION_MISMATCH = 10;
	public static final int CM_ERROR = 12;
	public static final int CM_INVALID_REQUEST = 14;
	public static final int CM_NO_CONMAN_AVAILABLE = 16;
	public static final int CM_ERROR_TERMINATOR = 17;
	public static final int CM_COOKIE_DISCON_PARTNER = 18;
	public static final int CM_INVALID_COOKIE = 19;
	public static final int CM_NEED_COOKIE = 20;

    /**
     * Values stored in txnCod by the factories: createMDConfirmReq uses UD_CONFIRMS_CONNECTION,
     * createMDAskForCsReq uses PBU_ASKS_FOR_CS and createForceLogout uses PBU_ASKS_FOR_KICK.
     */
    public static final int UD_CONFIRMS_CONNECTION = 13;

	public static final int PBU_ASKS_FOR_CS =     30;
	public static final int PBU_ASKS_FOR_KICK =   32;
    public static final int UD_ASKS_FOR_CS = 12;


    public static final int UD_ASKS_FOR_OTHER_CS = 19;

	/**
	 * A 24-byte address block laid out as protocol, length, 21 address bytes and driver; every
	 * field except the address is one byte.
	 */
	class ToffIntAddrType  {
		private static final int MAX_ADDRESS_LENGTH = 21;

		private int driver;

		private int length;

		private byte[] address = new byte[MAX_ADDRESS_LENGTH];

		private byte protocol;

		protected void fillBuffer(ByteBuffer buffer) {
			buffer.put(protocol);
			buffer.put((byte)length);
			buffer.put(address);
			buffer.put((byte)driver);
		}

		public String getAddress()
		{
			// length counts how many leading address bytes are in use, and 0 or less yields an
			// empty string.
			if (length<1)
			{
				return "";
			}
			else
			{
				StringBuffer buffer = new StringBuffer();

				for (int i=0; i<length; i++)
				{
					// Each byte is printed as a signed decimal after a dot; bytes 10 and -1 with
					// length 2 give ".10.-1".
					buffer.append("." + address[i]);
				}

				return buffer.toString();
			}

		}

		public int length()
		{
			return 24;
		}

		protected void parse(ByteBuffer in)
		{
			protocol = in.get();
			// length and driver are read unsigned (0 to 255) and written back with a byte cast, so
			// each still takes one byte on the wire.
			length = in.getUnsigned();
			in.get(address);
			driver = in.getUnsigned();
		}

		public String toString()
		{
			return "Address[protocol = " + protocol
					+ ",length = " + length
					+ ",address = " + getAddress()
					+ ",driver = " + driver + "]";
		}

	}

	// security_type, 36 bytes
	class ToffSecurityType  {

		private ToffIntAddrType address;

		private int logical_name;

		private byte[] device_type = new byte[2];

		private byte[] node_password = new byte[8];

		protected ToffSecurityType()
		{
			address = new ToffIntAddrType();
		}

		protected void fillBuffer(ByteBuffer buffer)
		{
			// Only the low 16 bits of logical_name are written, and parse reads them back
			// unsigned.
			buffer.putShort((short)logical_name);
		    buffer.put(device_type);
		    buffer.put(node_password);

		    address.fillBuffer(buffer);
		}

		public int length() {
			// 24 + 2 + 2 + 8 = 36.
			return address.length() + 12;
		}


		protected void parse(ByteBuffer in)
		{
			logical_name = in.getUnsignedShort();

			in.get(device_type);
			in.get(node_password);

			address.parse(in);
		}

		public String toString()
		{
			return "SecurityType{" + "logical_name = " + logical_name
					+ ",device_type = " + HexUtils.byteArrayToHex(device_type)
					+ ",node_password = " + HexUtils.byteArrayToHex(node_password) + ","
					+ "address : " + address + "}";
		}
    } // ToffSecurityType



    // type cmd_miss_data 104 bytes
	public class CmdMissData
	{
		/**
		 * The instance fields below are written and read in declaration order and take 104 bytes
		 * in all; the static constants among them take no space.
		 */
		private byte[] ticket = new byte[TICKET_LEN];

		private short csId;

		private short missId;

		private byte[] pbuId = new byte[5];

		private byte[] subGrp = new byte[3];

		private byte[] id = new byte[3];

		private byte filler;

		private byte[] csIpAddr = new byte[IP_ADDR_LEN];

		private byte[] cookie = new byte[COOKIE_LEN];

		private byte[] pwdCod = new byte[PASSWORD_LEN];

		public static final int COOKIE_LEN = 8;
		public static final int TICKET_LEN = 8;
		public static final int APPL_ID_LEN = 16;
		public static final int DATE_LEN = 8;
		public static final int PASSWORD_LEN = 8;
		public static final int IP_ADDR_LEN = 24;

		private byte[] applId = new byte[APPL_ID_LEN];

		private byte[] busDate = new byte[DATE_LEN];

		private int throttle;

		private int qSize;

		private int complCod;

		private byte[] filler_4 = new byte[4];

		public static final int CM_OK = 1;

		public static final int CM_INVALID_CALLER = 2;

		public static final int CM_INVALID_NODE = 4;

		public static final int CM_ALREADY_CONNECTED = 6;

		public static final int CM_NOT_CONNECTED = 8;

		public static final int CM_CONNECTION_MISMATCH = 10;

		public static final int CM_ERROR = 12;

		public static final int CM_INVALID_REQUEST = 14;

		public static final int CM_NO_CONMAN_AVAILABLE = 16;

		public static final int  CM_ERROR_TERMINATOR = 17;

		public static final int  CM_COOKIE_DISCON_PARTNER = 18;

		public static final int  CM_INVALID_COOKIE = 19;

		public static final int  CM_NEED_COOKIE = 20;

		public static final int INVLD_FE_VERSION = 0x3486;


		/**
		 *
		 * @param username String
		 * @param password String
		 * @param applId String
		 * @param cookie byte[]
		 */
		public CmdMissData(String username, String password, String applId,byte[] cookie)
		{

            // Credentials are copied only when all three strings are given. Otherwise pbuId,
            // subGrp, id, pwdCod and applId stay zero-filled, as they are for telegrams built by
            // parse or createMDConfirmReq.
            if (username != null && password != null && applId != null)
            {
                BeNetUtils.copyStrToUser(username, this.pbuId, this.subGrp, this.id);
                BeNetUtils.copyStrToBytes(password, this.pwdCod, PASSWORD_LEN);
                BeNetUtils.copyStrToBytes(applId, this.applId, APPL_ID_LEN);
            }

            // no cookie given: fill with spaces
            if(cookie == null){
            	cookie = new byte[COOKIE_LEN];
            	Arrays.fill(cookie, (byte)' ');
            }

            // A cookie shorter than 8 bytes is ignored and the field stays zero-filled; a longer
            // one contributes only its first 8 bytes.
            if (cookie != null && cookie.length >= COOKIE_LEN){
                System.arraycopy(cookie,0, this.cookie,0,COOKIE_LEN);
            }

		}

		/**
		 * The byte order matches parse: 8 + 2 + 2 + 5 + 3 + 3 + 1 + 24 + 8 + 8 + 16 + 8 + 4 + 4 +
		 * 4 + 4 = 104.
		 */
		protected void fillBuffer(ByteBuffer buffer)
		{
			buffer.put(ticket);
			buffer.putShort(csId);
			buffer.putShort(missId);
			buffer.put(pbuId);
			buffer.put(subGrp);
			buffer.put(id);
			buffer.put(filler);
			buffer.put(csIpAddr);
			buffer.put(cookie);
			buffer.put(pwdCod);
			buffer.put(applId);
			buffer.put(busDate);
			buffer.putInt(throttle);
			buffer.putInt(qSize);
			buffer.putInt(complCod);
			buffer.put(filler_4);
		}

		/**
		 * The getters return the internal arrays, so changes made to a returned array show up in
		 * the next fillBuffer.
		 */
		public byte[] getApplId()
		{
		    return applId;
		}

		public byte[] getBusDate()
		{
		    return busDate;
		}

		public int getComplCod()
		{
		    return complCod;
		}

		public byte[] getCookie()
		{
		    return cookie;
		}

		public short getCsId()
		{
		    return csId;
		}

		public byte[] getCsIpAddr()
		{
			return csIpAddr;
		}

		public short getMissId()
		{
		    return missId;
		}

		public int getQSize()
		{
			return qSize;
		}

		public int getThrottle()
		{
		    return throttle;
		}

		public byte[] getTicket()
		{
		    return ticket;
		}

		public byte[] getFiller_4()
		{
			return filler_4;
		}

		/**
		 * The array setters store the given reference as it is, and fillBuffer writes that array's
		 * full length. Pass arrays of the field's own size to keep the 104-byte layout that
		 * length() reports.
		 */
		public void setFiller_4(byte[] filler_4)
		{
			this.filler_4 = filler_4;
		}

		public byte[] getPbuId()
		{
			return pbuId;
		}

		public void setPbuId(byte[] pbuId)
		{
			this.pbuId = pbuId;
		}

		public int getqSize()
		{
			return qSize;
		}

		public byte[] getSubGrp()
		{
			return subGrp;
		}

		public void setSubGrp(byte[] subGrp)
		{
			this.subGrp = subGrp;
		}

		public int length()
		{
			return 104;
		}

		/**
		 * Reads into the current arrays, so each array's size decides how many bytes its field
		 * consumes.
		 */
		protected void parse(ByteBuffer in)
		{
			in.get(ticket);
			csId = in.getShort();
			missId = in.getShort();
			in.get(pbuId);
			in.get(subGrp);
			in.get(id);
			filler = in.get();
			in.get(csIpAddr);
			in.get(cookie);
			in.get(pwdCod);
			in.get(applId);
			in.get(busDate);
			throttle = in.getInt();
			qSize = in.getInt();
			complCod = in.getInt();
			in.get(filler_4);
		}

		public void setTicket( byte[] ticket )
		{
			// Copies the first 8 bytes into the existing array; null or shorter input leaves the
			// current value unchanged.
			if ( ticket != null && ticket.length >= this.ticket.length )
			{
				System.arraycopy(ticket,0, this.ticket,0,this.ticket.length);
			}

		}

		public void setCsId(short csId)
		{
			this.csId = csId;
		}

		public void setMissId(short missId)
		{
			this.missId = missId;
		}

		public void setApplId(byte[] applId)
		{
			this.applId = applId;
		}

		public void setCsIpAddr(byte[] csIpAddr)
		{
			this.csIpAddr = csIpAddr;
		}

		public void setThrottle(int throttle)
		{
			this.throttle = throttle;
		}

		public void setComplCod(int complCod)
		{
			this.complCod = complCod;
		}

		public void setBusDate(byte[] busDate)
		{
			this.busDate = busDate;
		}

		public void setCookie(byte[] cookie)
		{
			this.cookie = cookie;
		}

		public void setQSize(int qSize)
		{
			this.qSize = qSize;
		}

		public String toString() {

			return "CmdMissData{" + "ticket = " + HexUtils.byteArrayToHex(ticket)
					+ ", csId = " + csId
					+ ", missId = " + missId
					+ ", pbuId = " + HexUtils.byteArrayToHex(pbuId)
					+ ", subGrp = " + HexUtils.byteArrayToHex(subGrp)
					+ ", id = " + HexUtils.byteArrayToHex(id)
	                + ", filler = " + filler
					+ ", csIpAddr = " + HexUtils.byteArrayToHex(csIpAddr)
	                + ", cookie = " + HexUtils.byteArrayToHex(cookie)
	                + ", pwdCod = " + HexUtils.byteArrayToHex(pwdCod)
	                + ", applId = " + new String(applId)
	                + ", busDate = " + HexUtils.byteArrayToHex(busDate)
					+ ", throttle = " + throttle
					+ ", qSize = " + qSize
					+ ", complCod = " + complCod
					+ ", filler_4 = " + HexUtils.byteArrayToHex(filler_4)
					+ "}";
		}

	} // CmdMissData

	/**
	 * Builds a request carrying user credentials and a cookie. The indirect caller gets device
	 * type "UD", the length is cached as 184 and isSync is set.
	 */
	public static Telegram createMDAskForCsReq(String username, String password, String applId, byte[] cookie)
	{
		Telegram tg = new Telegram(username,password,applId,cookie);

		tg.txnCod = PBU_ASKS_FOR_CS;
		// Copies the first two bytes of "UD" into the 2-byte device_type.
		System.arraycopy("UD".getBytes(),
						 0,
						 tg.indirCaller.device_type,
						 0,
						 2);
		tg.length = tg.length();
		tg.isSync = true;
		return tg;
	}

	/**
	 * Built without credentials, so the identity and password stay zero and the cookie is spaces.
	 * missId goes into the indirect caller's logical_name, and the given 8-byte value goes into
	 * the mission block through setTicket.
	 */
	public static Telegram createMDConfirmReq(short missId, byte[] ticket)
	{
		Telegram tg = new Telegram();

		tg.txnCod = UD_CONFIRMS_CONNECTION;
		tg.indirCaller.logical_name = missId;
		System.arraycopy("UD".getBytes(),
						 0,
						 tg.indirCaller.device_type,
						 0,
						 2);
	    tg.missData.setTicket(ticket);
		tg.length = tg.length();
		tg.isSync = true;
		return tg;
	}


    /**
     * Built like createMDAskForCsReq but with PBU_ASKS_FOR_KICK, and with a cookie of 8 spaces
     * because null is passed.
     */
    public static Telegram createForceLogout(String username,String password,String applId)
    {
		Telegram tg = new Telegram(username,password,applId, null);

		tg.txnCod = PBU_ASKS_FOR_KICK;

        System.arraycopy("UD".getBytes(),
                         0,
                         tg.indirCaller.device_type,
                         0,
                         2);

		tg.length = tg.length();
		tg.isSync = true;

		return tg;
    }


	/**
	 * Reads one telegram from the current position in the same order getByteBuffer writes it. A
	 * declared length below 184 is only logged, parsing still consumes the full layout, and isSync
	 * stays false.
	 */
	public static Telegram parse(ByteBuffer in)
	{
		Telegram tg = new Telegram();

		tg.length = in.getUnsignedShort();
		if ( tg.length < tg.length() )
		{
			log.warn("Invalid message length: " + tg.length + "/" + tg.length());
		}

		in.get(tg.filler_1);
		tg.txnCod = in.getInt();

		tg.dirCaller.parse(in);
		tg.indirCaller.parse(in);
		tg.missData.parse(in);

		return tg;
	}

	/**
	 * Holds the length read by parse or cached by the factories and getByteBuffer; length()
	 * computes the fixed size instead.
	 */
	private int length;

	private byte[] filler_1 = new byte[2];

	private int txnCod;

	/**
	 * Used by parse and createMDConfirmReq; the all-null arguments skip credential copying and
	 * give a space-filled cookie.
	 */
	private Telegram()
	{
		this(null,null,null,null);
	}

	private Telegram(String username,String password,String applId,byte[] cookie)
	{
		// The = null field initializers further down run before this body, so these assignments
		// are kept.
		dirCaller = new ToffSecurityType();
		indirCaller = new ToffSecurityType();
		missData = new CmdMissData(username,password,applId,cookie);
	}

	public ByteBuffer getByteBuffer(){
		// The length is recomputed rather than taken from parse, so the buffer is exactly 184
		// bytes and its prefix matches.
		this.length = this.length();

		ByteBuffer buffer = ByteBuffer.allocate(this.length);
		buffer.putShort((short)this.length);
		buffer.put(filler_1);
		buffer.putInt(txnCod);

		dirCaller.fillBuffer(buffer);
		indirCaller.fillBuffer(buffer);
		missData.fillBuffer(buffer);

		// flip sets the limit to the written size and the position to 0, so the buffer is ready to
		// be read from the start.
		buffer.flip();
		buffer.position(0);

		return buffer;
	}

    private ToffSecurityType dirCaller = null;

    private ToffSecurityType indirCaller = null;

    private CmdMissData missData = null;

    /**
     * Set only by the static factories.
     */
    private boolean isSync;

	public CmdMissData getCmdMissData()
	{
		return missData;
	}

    public boolean isSync()
    {
        return isSync;
    }

    public int getTxnCod()
    {
        return txnCod;
    }

	public void setTxnCod(int txnCod)
	{
		this.txnCod = txnCod;
	}

	public int length()
	{
		// The 8-byte header plus two 36-byte caller blocks plus 104 gives 8 + 72 + 104 = 184.
		return 8 + 2* dirCaller.length() + missData.length();
	}

	public String toString()
	{
		return "Telegram[ " + ls
				+ "\t length      = " + this.length + ls
				+ "\t filler_1    = " + HexUtils.byteArrayToHex(filler_1) + ls
				+ "\t txnCod      = " + this.txnCod + ls
				+ "\t dirCaller   : " + dirCaller + ls
				+ "\t indirCaller : " + indirCaller + ls
				+ "\t missData    : " + missData + ls
				+ "]";
	}
}

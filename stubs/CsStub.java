/*
 * Stand-in for the exchange's communication server (CS), for development and tests only: the real CS can't be had.
 * It is NOT an exchange (no matching engine, no market). It answers exactly what EzSTEP's csconn code sends on the
 * MD port (login telegrams) and the UD port (frames, packages, heartbeats), computing every answer from the request.
 *
 * Start (JDK 11+, from the project directory):  java stubs/CsStub.java [envNo=1] [platform=0] [dataFile=stubs/cs-data.txt]
 * Listens on 127.0.0.1, MD port 10005+100*envNo, UD port 10006+100*envNo; logs one line per message to stdout.
 * Control: lines "kick <session>" written into ./cs-stub.cmd are executed (the file is read and deleted every 0.5 s).
 * State (orders, stream sequence numbers, changed passwords, authorised lists) lives in memory only.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CsStub {
	/** tag bits in the length of a short message: VS, MS, LS */
	static final int VS = 0x8000, MS = 0, LS = 0xC000;
	static final int RID_ORD = 338, RID_CXL = 339;
	static final Charset ASCII = Charset.forName("US-ASCII"), GBK = Charset.forName("GBK");
	static final String SOH = "\u0001", PUB = "_____";

	static int env = 1, platform = 0;
	static final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** securityId -> {setId, isix} */
	static final Map<String, int[]> secs = new LinkedHashMap<String, int[]>();
	/** broadcast streams {setId, shared Y/N, type}; the first private one carries reports, the first shared one PubData */
	static final List<String[]> bcasts = new ArrayList<String[]>();
	static String[] privStm, pubStm;
	/** ticket (hex) -> {session, password right, missId} */
	static final Map<String, Object[]> tickets = new ConcurrentHashMap<String, Object[]>();
	static final Map<String, Conn> live = new ConcurrentHashMap<String, Conn>();
	/** member/setId/type -> messages (PrivStmMsgData bytes), seqNo = index + 1 */
	static final Map<String, List<byte[]>> streams = new HashMap<String, List<byte[]>>();
	/** member -> PBUs it authorised to receive its reports, "a|b" */
	static final Map<String, String> authorised = new ConcurrentHashMap<String, String>();
	static final Map<Long, Order> orders = new ConcurrentHashMap<Long, Order>();
	static long nextOrdNo = 1;
	static int nextMissId = 100;
	static final Random rnd = new Random();

	static class Conn {
		final Socket s;
		final OutputStream out;
		String session;
		int missId;
		long bseq;
		/** answers by request id (wstnId/connId/msgSeqNo): a resent request gets the same answer again */
		final Map<String, byte[]> answered = new HashMap<String, byte[]>();
		/** members whose private stream this session subscribed */
		final Set<String> subs = ConcurrentHashMap.newKeySet();

		Conn(Socket s) throws IOException {
			this.s = s;
			out = s.getOutputStream();
		}

		String who() {
			return session != null ? session : "ud:" + s.getPort();
		}

		synchronized void send(byte[] f, String what) {
			try {
				out.write(f);
				out.flush();
				log(who(), ">", what);
			} catch (IOException e) {
				log(who(), "!", "write failed: " + e.getMessage());
			}
		}
	}

	static class Order {
		long no, price, qty;
		String member, pbu, account, sec, side, reff, text;
		boolean cancelled;
	}

	/** answer being built for one short request */
	static class Ans {
		int compl = 1, tag;
		byte[] data = new byte[0];
		Runnable after;
	}

	public static void main(String[] a) throws Exception {
		if (a.length > 0) env = Integer.parseInt(a[0]);
		if (a.length > 1) platform = Integer.parseInt(a[1]);
		load(a.length > 2 ? a[2] : "stubs/cs-data.txt");
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		final ServerSocket md = new ServerSocket(10005 + 100 * env, 50, lo);
		final ServerSocket ud = new ServerSocket(10006 + 100 * env, 50, lo);
		log("cs", "-", "stand-in CS (not an exchange), env " + env + ", platform " + platform + ", MD port " + md.getLocalPort()
				+ ", UD port " + ud.getLocalPort() + ", sessions " + passwords.keySet() + ", securities " + secs.keySet());
		new Thread(() -> accept(md, true), "MD").start();
		new Thread(() -> accept(ud, false), "UD").start();
		File ctl = new File("cs-stub.cmd");
		while (true) {
			Thread.sleep(500);
			if (ctl.exists()) {
				List<String> lines = Files.readAllLines(ctl.toPath());
				ctl.delete();
				for (String l : lines) {
					String[] w = l.trim().split("\\s+");
					if (w.length == 2 && w[0].equals("kick")) kick(w[1], "control file");
					else if (!l.trim().isEmpty()) log("cs", "-", "unknown command [" + l + "], known: kick <session>");
				}
			}
		}
	}

	static void load(String file) throws IOException {
		int isix = 0;
		for (String l : Files.readAllLines(Paths.get(file), Charset.forName("UTF-8"))) {
			String[] w = l.trim().split("\\s+");
			if (w[0].equals("T")) {
				passwords.put(w[1], w[2]);
			} else if (w[0].equals("S")) {
				secs.put(w[1], new int[] { Integer.parseInt(w[2]), ++isix });
			} else if (w[0].equals("B")) {
				String[] b = { w[1], w[2], platform == 0 ? w[3] : w[4] };
				bcasts.add(b);
				if (b[1].equals("Y") && pubStm == null) pubStm = b;
				if (b[1].equals("N") && privStm == null) privStm = b;
			}
		}
	}

	static void accept(ServerSocket ss, boolean isMd) {
		while (true) {
			try {
				final Socket s = ss.accept();
				new Thread(() -> {
					if (isMd) md(s);
					else ud(s);
				}).start();
			} catch (IOException e) {
				log("cs", "!", "accept failed: " + e.getMessage());
			}
		}
	}

	static byte[] read(DataInputStream in) throws IOException {
		int n = in.readUnsignedShort();
		if (n < 4 || n > 4096) throw new IOException("bad frame length " + n);
		byte[] f = new byte[n];
		f[0] = (byte) (n >> 8);
		f[1] = (byte) n;
		in.readFully(f, 2, n - 2);
		return f;
	}

	// ---------------- MD: one telegram (184 bytes) each way, cmd_miss data at 80 ----------------

	static void md(Socket s) {
		try {
			byte[] f = read(new DataInputStream(s.getInputStream()));
			ByteBuffer b = ByteBuffer.wrap(f);
			int txn = b.getInt(4), m = 80, answer = 1, compl = 1;
			String session = str(f, m + 12, 11), pwd = str(f, m + 56, 8), known = passwords.get(session);
			log("md:" + s.getPort(), "<", "telegram " + txn + " " + session);
			if (txn == 30) { // PBU asks for CS: ticket, ids, trade date, throttle, queue size
				if (known == null) {
					compl = 2;
				} else {
					byte[] t = new byte[8];
					rnd.nextBytes(t);
					int missId;
					synchronized (CsStub.class) {
						missId = nextMissId++;
					}
					tickets.put(hex(t), new Object[] { session, known.equals(pwd), missId });
					System.arraycopy(t, 0, f, m, 8);
					b.putShort(m + 8, (short) 1).putShort(m + 10, (short) missId);
					System.arraycopy(pad("127.0.0.1", 24, (byte) 0), 0, f, m + 24, 24);
					System.arraycopy(t, 0, f, m + 48, 8);
					System.arraycopy(today().getBytes(ASCII), 0, f, m + 80, 8);
					b.putInt(m + 88, 100).putInt(m + 92, 20);
				}
			} else if (txn == 13) { // UD confirms the connection
				Object[] t = tickets.get(hex(Arrays.copyOfRange(f, m, m + 8)));
				if (t == null) answer = 10;
				else {
					session = (String) t[0];
					b.putShort(m + 8, (short) 1);
				}
			} else if (txn == 32) { // force logout of a session
				if (known == null || !known.equals(pwd)) answer = 2;
				else kick(session, "force logout");
			} else {
				answer = 14;
			}
			b.putInt(4, answer).putInt(m + 96, compl);
			s.getOutputStream().write(f);
			log("md:" + s.getPort(), ">", "telegram " + answer + " complCod " + compl + " " + session);
			s.setSoTimeout(5000);
			s.getInputStream().read(); // the client closes
		} catch (Exception e) {
			log("md:" + s.getPort(), "!", e.toString());
		} finally {
			close(s);
		}
	}

	// ---------------- UD: frames (u16 length), a negative third byte marks a package of short messages ----------------

	static void ud(Socket s) {
		Conn c = null;
		try {
			c = new Conn(s);
			log(c.who(), "-", "UD connected");
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				byte[] f = read(in);
				if (f[2] < 0) pkg(c, f);
				else msg(c, f);
			}
		} catch (Exception e) {
			log(c == null ? "ud" : c.who(), "-", "UD closed (" + e + ")");
		} finally {
			if (c != null && c.session != null && live.remove(c.session, c)) log(c.session, "-", "session ended");
			close(s);
		}
	}

	/** one BeNetMsg: 32-byte ArchHdr (txnCod at 26), request/response ones with a 40-byte ReqRspHdr (complCod at 44) */
	static void msg(Conn c, byte[] f) throws IOException {
		String txn = new String(f, 26, 6, ASCII);
		char k = txn.charAt(0);
		if (k == '9') {
			log(c.who(), "<", txn);
			if (txn.equals("9C1_15")) c.send(f, "9C1_15 heartbeat echoed");
			return;
		}
		if ("EPX023".indexOf(k) < 0 || f.length < 72) {
			log(c.who(), "<", txn + " (ignored)");
			return;
		}
		byte[] body = Arrays.copyOfRange(f, 72, f.length);
		log(c.who(), "<", txn + " id " + hex(f, 32 + 2, 10));
		if (txn.equals("PLOGIN")) {
			Object[] t = tickets.get(hex(Arrays.copyOfRange(body, 8, 16)));
			if (t != null && (Boolean) t[1]) {
				c.session = (String) t[0];
				c.missId = (Integer) t[2];
				live.put(c.session, c);
				byte[] d = new byte[410];
				System.arraycopy(pad("127.0.0.1", 24, (byte) 0), 0, d, 386, 24);
				c.send(rsp(f, "PSUCCE", 1, d), "PSUCCE");
			} else {
				c.send(rsp(f, "PFAILU", t == null ? 2 : 10004, new byte[0]), "PFAILU (" + (t == null ? "unknown ticket" : "wrong trader password") + ")");
			}
		} else if (c.session == null) {
			log(c.who(), "-", "not logged in, " + txn + " dropped");
		} else if (txn.startsWith("PREQ")) {
			refData(c, f, txn.substring(4));
		} else if (txn.equals("3ROBSY")) {
			String[] st = stream(body, 0);
			c.send(rsp(f, "2ROBSY", 1, syncData(st)), "2ROBSY " + key(st) + " latest " + latest(st));
		} else if (txn.equals("3ROBX1")) {
			c.send(rsp(f, "2ROBX1", 1, resend(c, body)), "2ROBX1");
		} else if (txn.equals("PMCSYN") || txn.equals("PMDATA")) {
			c.send(rsp(f, txn, 1, body), txn + " accepted" + (txn.equals("PMDATA") && body.length > 9 ? " " + str(body, 9, u16(body, 7)) : ""));
		} else {
			c.send(rsp(f, txn, 10001, new byte[0]), txn + " not served, complCod 10001");
		}
	}

	/** response BeNetMsg echoing the request's headers */
	static byte[] rsp(byte[] req, String txn, int compl, byte[] data) {
		byte[] r = Arrays.copyOf(req, 72 + data.length);
		ByteBuffer.wrap(r).putShort(0, (short) r.length).putShort(44, (short) compl);
		System.arraycopy(txn.getBytes(ASCII), 0, r, 26, 6);
		System.arraycopy(data, 0, r, 72, data.length);
		return r;
	}

	static void pkg(Conn c, byte[] f) {
		for (int p = 5; p + 20 <= f.length;) {
			int w = u16(f, p), tag = w & 0xC000, n = w & 0x3FFF;
			if (n < 20 || p + n > f.length) {
				log(c.who(), "!", "bad short message length " + n + " in package");
				return;
			}
			sht(c, tag, Arrays.copyOfRange(f, p, p + n));
			p += n;
		}
	}

	/** request header length after the 20-byte ShtArchHdr */
	static int hl(int tag) {
		return tag == VS ? 8 : tag == MS ? 19 : 20;
	}

	/** one short request: ShtArchHdr (reqId at 6, setId 8, isix 10, wstnId/connId/msgSeqNo 12..20), then its header and body */
	static void sht(Conn c, int tag, byte[] m) {
		ByteBuffer h = ByteBuffer.wrap(m);
		int rid = h.getShort(6), isix = h.getShort(10);
		String id = hex(m, 12, 8), what = "request " + rid + (tag == VS ? " VS" : tag == MS ? " MS" : " LS");
		byte[] body = Arrays.copyOfRange(m, Math.min(m.length, 20 + hl(tag)), m.length);
		log(c.who(), "<", what + " setId " + h.getShort(8) + " isix " + isix + " id " + id + " body " + body.length);
		if (c.session == null) {
			log(c.who(), "-", "not logged in, request dropped");
			return;
		}
		byte[] done = c.answered.get(id);
		if (done != null) {
			c.send(done, "same answer again to resent " + what);
			return;
		}
		Ans a = new Ans();
		a.tag = tag;
		String member = c.session.substring(0, 5);
		switch (rid) {
		case 341:
		case 400:
			a.data = gts(body);
			break;
		case RID_ORD:
			ord(c, body, isix, a);
			break;
		case RID_CXL:
			cxl(c, body, a);
			break;
		case 114: // logout: answer, then end the session
			a.after = () -> {
				live.remove(c.session, c);
				close(c.s);
			};
			break;
		case 115: { // password: old 8, new 8, session 11; answered as VS
			a.tag = VS;
			String old = str(body, 0, 8), nw = str(body, 8, 8), sess = str(body, 16, 11);
			if (sess.equals(c.session) && old.equals(passwords.get(sess)) && !nw.isEmpty()) passwords.put(sess, nw);
			else a.compl = 10004;
			break;
		}
		case 401: // latest number of a stream
			a.tag = LS;
			a.data = syncData(stream(body, 0));
			break;
		case 402: // retransmit a range of a stream
			a.tag = LS;
			a.data = resend(c, body);
			break;
		case 405: // subscribe a member's stream: echo
			a.tag = LS;
			c.subs.add(str(body, 4, 5));
			a.data = body;
			break;
		case 406: // authorised lists: mine, and the members that authorised me
		case 407: {
			a.tag = LS;
			if (rid == 407) authorised.put(member, body.length >= 2 ? new String(body, 2, Math.min(u16(body, 0), body.length - 2), ASCII) : "");
			StringBuilder toMe = new StringBuilder();
			for (Map.Entry<String, String> e : authorised.entrySet())
				if (Arrays.asList(e.getValue().split("\\|")).contains(member)) toMe.append(toMe.length() > 0 ? "|" : "").append(e.getKey());
			a.data = cat(text(authorised.getOrDefault(member, ""), ASCII), text(toMe.toString(), ASCII));
			break;
		}
		default:
			a.compl = 10001;
		}
		byte[] r = pack(c, shtRsp(m, a.tag, c.session, a.compl, a.data));
		c.answered.put(id, r);
		c.send(r, "answer to " + what + ": complCod " + a.compl + ", body " + a.data.length);
		if (a.after != null) a.after.run();
	}

	static byte[] shtRsp(byte[] m, int tag, String session, int compl, byte[] data) {
		int h = 20 + hl(tag), n = h + data.length;
		ByteBuffer b = ByteBuffer.allocate(n);
		b.put(m, 0, 20).putShort(0, (short) (n | tag));
		if (tag == VS) {
			int pbu = Integer.parseInt(session.substring(0, 5)), tr = Integer.parseInt(session.substring(5));
			b.putShort((short) pbu).put((byte) (pbu > 0xFFFF ? (tr & 0x7F) | ((pbu & 0x10000) >> 9) : tr));
		} else {
			b.put(pad(session, tag == MS ? 11 : 5, (byte) ' '));
		}
		b.putShort((short) compl).position(h);
		b.put(data);
		return b.array();
	}

	static byte[] pack(Conn c, byte[] m) {
		return ByteBuffer.allocate(5 + m.length).putShort((short) (5 + m.length)).put((byte) (env | 0x80)).putShort((short) c.missId).put(m).array();
	}

	// ---------------- reference data: ZIP of records in PDATxx pieces, the last one in PRESxx ----------------

	static void refData(Conn c, byte[] req, String sfx) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Map.Entry<String, int[]> e : secs.entrySet()) {
			o.write('3');
			o.write(pad(e.getKey(), 6, (byte) ' '));
			o.write(pad(e.getKey(), 6, (byte) ' '));
			o.write(String.format("%05d", e.getValue()[1]).getBytes(ASCII));
			o.write(ByteBuffer.allocate(2).putShort((short) e.getValue()[0]).array());
			for (String[] r : new String[][] { { "ORD", "" + RID_ORD }, { "CXL", "" + RID_CXL } }) {
				o.write('A');
				o.write(pad(e.getKey(), platform == 3 ? 8 : 6, (byte) ' '));
				o.write(r[0].getBytes(ASCII));
				o.write(String.format("%05d", Integer.parseInt(r[1])).getBytes(ASCII));
				o.write(ByteBuffer.allocate(2).putShort((short) e.getValue()[0]).array());
				o.write(String.format("%05d", e.getValue()[1]).getBytes(ASCII));
			}
		}
		for (String[] b : bcasts) {
			o.write('B');
			o.write(ByteBuffer.allocate(2).putShort(Short.parseShort(b[0])).array());
			o.write(pad(b[2], 2, (byte) ' '));
			o.write(new byte[] { 'Y', (byte) b[1].charAt(0), 'Y' });
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(z);
		zos.putNextEntry(new ZipEntry("refdata.dat"));
		zos.write(o.toByteArray());
		zos.close();
		byte[] zip = z.toByteArray();
		int per = 4000, cnt = (zip.length + per - 1) / per;
		for (int i = 0; i < cnt; i++) {
			byte[] piece = Arrays.copyOfRange(zip, i * per, Math.min(zip.length, (i + 1) * per));
			ByteBuffer b = ByteBuffer.allocate(4 + piece.length);
			if (sfx.equals("ST")) b.putShort((short) i).putShort((short) cnt);
			else b.put(String.format("%02d%02d", i, cnt).getBytes(ASCII));
			String txn = (i == cnt - 1 ? "PRES" : "PDAT") + sfx;
			c.send(rsp(req, txn, 1, b.put(piece).array()), txn + " piece " + i + "/" + cnt + " (" + o.size() + " bytes of records)");
		}
	}

	// ---------------- GTS: one trading phase around now, client time echoed ----------------

	static byte[] gts(byte[] body) {
		long t1 = body.length >= 8 ? ByteBuffer.wrap(body).getLong() : 0, t2 = System.currentTimeMillis();
		int now = msOfDay();
		return ByteBuffer.allocate(40).putLong(t1).putLong(vms(t2)).putLong(vms(System.currentTimeMillis())).putInt(Integer.parseInt(today()))
				.put("  ".getBytes(ASCII)).putShort((short) 1).putInt(Math.max(0, now - 3600000)).putInt(Math.min(86399999, now + 8 * 3600000)).array();
	}

	static long vms(long ms) {
		return (ms + 3506716800000L) * 10000;
	}

	// ---------------- orders ----------------

	/** ORD body (62): Pbu 5, Account 10, SecurityID 8, Side 1, Price i64 (x1000), OrderQty i64, Reff 10, Text 12 */
	static void ord(Conn c, byte[] b, int isix, Ans a) {
		if (b.length != 62) {
			a.compl = 10001;
			return;
		}
		ByteBuffer h = ByteBuffer.wrap(b);
		final Order o = new Order();
		o.member = c.session.substring(0, 5);
		o.pbu = str(b, 0, 5);
		o.account = str(b, 5, 10);
		o.sec = str(b, 15, 8);
		o.side = str(b, 23, 1);
		o.price = h.getLong(24);
		o.qty = h.getLong(32);
		o.reff = str(b, 40, 10);
		o.text = str(b, 50, 12);
		int[] s = secs.get(o.sec);
		if (s == null || s[1] != isix) a.compl = 10001;
		else if (o.price <= 0) a.compl = 10002;
		else if (o.qty <= 0) a.compl = 10003;
		else if (o.account.isEmpty()) a.compl = 10005;
		if (a.compl != 1) return;
		synchronized (orders) {
			o.no = nextOrdNo++;
		}
		orders.put(o.no, o);
		a.data = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putLong(o.no).putLong(Long.parseLong(today())).putInt(0)
				.putInt((int) o.qty).putInt(0).array();
		a.after = () -> {
			report(o, "0", o.reff);
			if (pubStm != null) publish(PUB, pubStm, seq -> platform == 0 ? shtData(o, "0", seq) : step(new StringBuilder()
					.append(f(35, "W")).append(f(34, seq)).append(f(52, ts())).append(f(55, o.sec)).append(f(268, 1))
					.append(f(269, o.side.equals("1") ? "0" : "1")).append(f(270, price(o.price))).append(f(271, o.qty))));
		};
	}

	/** CXL body (41): Pbu 5, Account 10, SecurityID 8, OrderNo i64, Reff 10 */
	static void cxl(Conn c, byte[] b, Ans a) {
		if (b.length != 41) {
			a.compl = 10001;
			return;
		}
		final Order o = orders.get(ByteBuffer.wrap(b).getLong(23));
		final String reff = str(b, 31, 10);
		if (o == null || o.cancelled || !o.member.equals(c.session.substring(0, 5)) || !o.sec.equals(str(b, 15, 8))) a.compl = 10007;
		else {
			o.cancelled = true;
			a.after = () -> report(o, "4", reff);
		}
	}

	/** execution report on the private stream of the order's member, and of the member its Pbu field names */
	static void report(final Order o, final String st, final String clOrdId) {
		Set<String> members = new LinkedHashSet<String>(Arrays.asList(o.member, o.pbu));
		for (final String m : members) {
			if (privStm == null || m.length() != 5) continue;
			publish(m, privStm, seq -> {
				if (platform == 0) return shtData(o, st, seq);
				StringBuilder t = new StringBuilder().append(f(35, "8")).append(f(49, "SSE")).append(f(56, m)).append(f(34, seq))
						.append(f(52, ts())).append(f(11, clOrdId));
				if (st.equals("4")) t.append(f(41, o.reff));
				t.append(f(37, o.no)).append(f(17, o.no + "-" + st)).append(f(150, st)).append(f(39, st)).append(f(1, o.account))
						.append(f(55, o.sec)).append(f(54, o.side)).append(f(44, price(o.price))).append(f(38, o.qty))
						.append(f(151, st.equals("0") ? o.qty : 0)).append(f(14, 0)).append(f(60, ts()));
				if (!o.text.isEmpty()) t.append(f(58, o.text));
				return step(t);
			});
		}
	}

	static String f(int tag, Object v) {
		return tag + "=" + v + SOH;
	}

	static String price(long p) {
		return String.format("%d.%03d", p / 1000, Math.abs(p % 1000));
	}

	/** STEP text (tag=value, SOH separated) with BeginString, BodyLength and CheckSum, as u16 length + GBK bytes */
	static byte[] step(StringBuilder body) {
		String s = f(8, "STEP.1.0.0") + f(9, body.toString().getBytes(GBK).length) + body;
		int sum = 0;
		for (byte x : s.getBytes(GBK))
			sum += x & 0xFF;
		return text(s + f(10, String.format("%03d", sum % 256)), GBK);
	}

	/** platform 0 report record (PrivStmMsgTcShtData, 72 bytes); isix is never 0 (0 would mark the stream's end) */
	static byte[] shtData(Order o, String st, int seq) {
		LocalTime t = LocalTime.now();
		return ByteBuffer.allocate(72).putInt(0).putInt(0).putInt((int) o.qty).putInt((int) o.no)
				.putInt(t.getHour() * 10000 + t.getMinute() * 100 + t.getSecond()).putInt(seq).putLong(o.price)
				.putLong(o.price * o.qty / 1000).putShort((short) 0).put((byte) (o.side.equals("1") ? 'B' : 'S')).put((byte) ' ')
				.putShort((short) secs.get(o.sec)[1]).put((byte) (st.equals("0") ? 'O' : 'C')).put((byte) ' ').putInt(0)
				.put(pad(o.pbu, 5, (byte) ' ')).put(pad(o.account, 5, (byte) ' ')).put(pad(o.reff, 10, (byte) ' ')).array();
	}

	// ---------------- broadcast streams ----------------

	static String key(String[] st) {
		return st[0] + "/" + st[1] + "/" + st[2];
	}

	/** {member, setId, type} from a sync/retransmit/subscribe request body: member 5, market 4, type 1 (platform 0) or 2 */
	static String[] stream(byte[] b, int off) {
		String mkt = str(b, off + 5, 4).replace('_', ' ').trim();
		return new String[] { str(b, off, 5), "" + (mkt.isEmpty() ? 0 : Integer.parseInt(mkt)), str(b, off + 9, platform == 0 ? 1 : 2) };
	}

	static int latest(String[] st) {
		synchronized (streams) {
			List<byte[]> l = streams.get(key(st));
			return l == null ? 0 : l.size();
		}
	}

	/** PrivStmMsgData header: appDataLen, member 5, market 4, type 1, seqNo; on platforms other than 0 also type 2, flag, fill 5 */
	static byte[] hdr(String member, int set, String type, int seq, int len) {
		ByteBuffer b = ByteBuffer.allocate(platform == 0 ? 16 : 24).putShort((short) len).put(pad(member, 5, (byte) ' '))
				.put(String.format("%04d", set).getBytes(ASCII)).put(pad(type, 1, (byte) ' ')).putInt(seq);
		if (platform != 0) b.put(pad(type, 2, (byte) ' '));
		return b.array();
	}

	static byte[] syncData(String[] st) {
		return hdr(st[0], Integer.parseInt(st[1]), st[2], latest(st), 0);
	}

	/** appends a message to a stream and sends it to the sessions of that member and its subscribers (PubData: to all) */
	static void publish(String member, String[] stm, IntFunction<byte[]> data) {
		int set = Integer.parseInt(stm[0]);
		String k = key(new String[] { member, stm[0], stm[2] });
		synchronized (streams) {
			List<byte[]> l = streams.get(k);
			if (l == null) streams.put(k, l = new ArrayList<byte[]>());
			byte[] d = data.apply(l.size() + 1), msg = cat(hdr(member, set, stm[2], l.size() + 1, d.length), d);
			l.add(msg);
			for (Conn c : live.values())
				if (member.equals(PUB) || c.session.startsWith(member) || c.subs.contains(member)) bcast(c, member, set, msg, false, k + " #" + l.size());
		}
	}

	/** BeNetMsgBcast: ArchHdr, BrcastHdr (srcId, seqNo, market 4, member 5, fill03 = RCV when recovered), the message */
	static void bcast(Conn c, String member, int set, byte[] msg, boolean recovered, String what) {
		ByteBuffer b = ByteBuffer.allocate(52 + msg.length).putShort((short) (52 + msg.length)).putShort((short) c.missId);
		b.position(24);
		b.put(String.format("%02d", env).getBytes(ASCII)).put((recovered ? "713100" : "70345E").getBytes(ASCII)).putInt(0).putInt((int) ++c.bseq)
				.put(String.format("%04d", set).getBytes(ASCII)).put(pad(member, 5, (byte) ' ')).put(recovered ? "RCV".getBytes(ASCII) : new byte[3])
				.put(msg);
		c.send(b.array(), (recovered ? "recovered " : "") + "broadcast " + what);
	}

	/** retransmit request (from i32, to i32, member 5, market 4, type): resends the range, answers from, count, member, market, type */
	static byte[] resend(Conn c, byte[] b) {
		ByteBuffer h = ByteBuffer.wrap(b);
		int from = h.getInt(0), to = h.getInt(4), n = 0;
		String[] st = stream(b, 8);
		synchronized (streams) {
			List<byte[]> l = streams.get(key(st));
			for (int i = Math.max(from, 1); l != null && i <= Math.min(to, l.size()); i++, n++)
				bcast(c, st[0], Integer.parseInt(st[1]), l.get(i - 1), true, key(st) + " #" + i);
		}
		return ByteBuffer.allocate(6 + 9 + (platform == 0 ? 1 : 2)).putInt(from).putShort((short) n).put(b, 8, 9 + (platform == 0 ? 1 : 2)).array();
	}

	/** 9C1_16: the CS ends the session */
	static void kick(String session, String why) {
		Conn c = live.remove(session);
		if (c == null) {
			log("cs", "-", session + " has no UD session to kick");
			return;
		}
		byte[] f = new byte[32];
		ByteBuffer.wrap(f).putShort(0, (short) 32).putShort(2, (short) c.missId);
		System.arraycopy((String.format("%02d", env) + "9C1_16").getBytes(ASCII), 0, f, 24, 8);
		c.send(f, "9C1_16 kick-out (" + why + ")");
	}

	// ---------------- helpers ----------------

	static String str(byte[] b, int off, int len) {
		if (off >= b.length) return "";
		return new String(b, off, Math.min(len, b.length - off), ASCII).replace('\0', ' ').trim();
	}

	static byte[] pad(String s, int n, byte fill) {
		byte[] r = new byte[n];
		Arrays.fill(r, fill);
		byte[] v = s.getBytes(ASCII);
		System.arraycopy(v, 0, r, 0, Math.min(n, v.length));
		return r;
	}

	/** u16 length + text */
	static byte[] text(String s, Charset cs) {
		byte[] t = s.getBytes(cs);
		return ByteBuffer.allocate(2 + t.length).putShort((short) t.length).put(t).array();
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static int u16(byte[] b, int off) {
		return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
	}

	static String hex(byte[] b) {
		return hex(b, 0, b.length);
	}

	static String hex(byte[] b, int off, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = off; i < off + len && i < b.length; i++)
			s.append(String.format("%02x", b[i]));
		return s.toString();
	}

	static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	static String ts() {
		return new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS").format(new Date());
	}

	static int msOfDay() {
		return (int) (LocalTime.now().toNanoOfDay() / 1000000);
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	static synchronized void log(String who, String dir, String what) {
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + dir + " " + who + " " + what);
	}
}

/*
 * Loads every PBU's settings and the shared public-data database from the user properties file
 * into PBU objects, and writes one PBU's settings back. load parses the numbered pbu.N groups,
 * each of which needs at least one link and its own database, and swaps the new list in only after
 * the whole file has parsed. getPbu and getPbuConfig find entries by the 11-character name
 * memberId + traderId. A chain handler registered when the class loads stores a changed password
 * through save. load and save both lock on the one shared instance.
 */
package sse.ngts.ezstep.core.config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleHandler;
import sse.ngts.common.core.util.ValidityUtil;

import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;
import sse.ngts.ezstep.core.model.SubscribedPBU;

/**
 * 用户配置，读取 config/user.properties：<br>
 * pubdata.db.* 公共数据库；pbu.N.* 第N个PBU（N从1起连续），其链路 pbu.N.link.M.*，
 * 订阅的PBU pbu.N.subscribed.M.*。
 */
public class PbuConfigManager {
	private static final Logger log = Logger.getLogger(PbuConfigManager.class);

	/** 用户配置文件 */
	public static final String USER_FILE = EzStepConfig.CONFIG_DIR + "user.properties";

	/**
	 * Created lazily by getInstance. The constructor does not read the file, so load must run
	 * before any lookup finds a PBU.
	 */
	private static PbuConfigManager instance = null;

	private final String fileName;

	/**
	 * load replaces this list as a whole and never edits it in place; it stays empty until a load
	 * succeeds.
	 */
	private List<PBU> pbus = new ArrayList<PBU>();

	private BrokerDbConn pubDataDbConnection;

	public static synchronized PbuConfigManager getInstance() {
		if (instance == null) {
			instance = new PbuConfigManager(USER_FILE);
		}
		return instance;
	}

	static {
		// 改口令成功后发布的新口令(200001106)，作为该PBU以后登录的口令写入用户配置
		ChainServiceImpl.getInstance().getChain().addLast("PbuConfigManager Handler", new SimpleHandler() {
			// Returns true in every case, whether or not the event is handled. Before load has
			// run, getPbuConfig finds nothing, so no password is saved.
			public boolean processEvent(Event event) throws Exception {
				if (event.getId() != 200001106) {
					return true;
				}
				PbuConfig cfg = getInstance().getPbuConfig(String.valueOf(event.getOwner()));
				if (cfg != null) {
					cfg.setPassword((String) event.getData());
					getInstance().save(cfg);
				}
				return true;
			}
		});
	}

	PbuConfigManager(String fileName) {
		this.fileName = fileName;
	}

	public synchronized void load() throws Exception {
		Properties p = EzStepConfig.loadProperties(fileName);
		BrokerDbConn pubDb = readDb(p, "pubdata.db.");
		pubDb.setPubDataTable(need(p, "pubdata.db.pubDataTable"));
		pubDb.setExternalRefDataTable(EzStepConfig.str(p, "pubdata.db.externalRefDataTable", null));
		List<PBU> list = new ArrayList<PBU>();
		// PBU numbers must run 1, 2, 3 and so on. The loop stops at the first missing memberId, so
		// with pbu.1 and pbu.3 only pbu.1 is read.
		for (int i = 1; p.getProperty("pbu." + i + ".memberId") != null; i++) {
			String prefix = "pbu." + i + ".";
			String memberId = p.getProperty(prefix + "memberId").trim();
			String traderId = need(p, prefix + "traderId");
			// Lengths are checked after trimming. For example, memberId 12345 plus traderId ABC001
			// gives the 11-character name 12345ABC001.
			if (memberId.length() != 5 || traderId.length() != 6) {
				throw new Exception(fileName + ": " + prefix + "memberId must have 5 and traderId 6 characters");
			}
			PbuConfig cfg = new PbuConfig();
			cfg.setName(memberId + traderId);
			cfg.setPassword(EzStepConfig.str(p, prefix + "password", ""));
			cfg.setWanRetry(EzStepConfig.num(p, prefix + "wanRetry", 1));
			if (cfg.getWanRetry() < 1) {
				throw new Exception(fileName + ": " + prefix + "wanRetry must be at least 1");
			}
			List<String[]> links = new ArrayList<String[]>();
			List<Integer> timeouts = new ArrayList<Integer>();
			// Links are read the same way, stopping at the first j without csIp. A missing timeout
			// defaults to 10000 ms, so the links and timeouts arrays always have the same length.
			for (int j = 1; p.getProperty(prefix + "link." + j + ".csIp") != null; j++) {
				String lp = prefix + "link." + j + ".";
				links.add(new String[] { p.getProperty(lp + "csIp").trim(), need(p, lp + "localIp") });
				timeouts.add(EzStepConfig.num(p, lp + "timeout", 10000));
			}
			if (links.isEmpty()) {
				throw new Exception(fileName + ": " + prefix + "link.1.csIp not configured");
			}
			cfg.setCSIPLinks(links.toArray(new String[links.size()][]));
			int[] t = new int[timeouts.size()];
			for (int j = 0; j < t.length; j++) {
				t[j] = timeouts.get(j);
			}
			cfg.setCSTimeouts(t);
			BrokerDbConn db = readDb(p, prefix + "db.");
			db.setReqRespTable(need(p, prefix + "db.reqRespTable"));
			db.setExecReportTable(need(p, prefix + "db.execReportTable"));
			cfg.setBrokerConn(db);
			for (int j = 1; p.getProperty(prefix + "subscribed." + j + ".memberId") != null; j++) {
				String sp = prefix + "subscribed." + j + ".";
				cfg.getSubscribedPBU().add(new SubscribedPBU(p.getProperty(sp + "memberId").trim(), need(p, sp + "dbtable")));
			}
			list.add(new PBU(i, memberId, traderId, cfg));
		}
		if (list.isEmpty()) {
			throw new Exception(fileName + ": no PBU configured (pbu.1.memberId)");
		}
		// These fields are assigned only here, after every check has passed, so an exception
		// partway through leaves the previously loaded settings in place.
		pubDataDbConnection = pubDb;
		pbus = list;
		log.info(list.size() + " PBU loaded from " + fileName);
	}

	private BrokerDbConn readDb(Properties p, String prefix) throws Exception {
		BrokerDbConn db = new BrokerDbConn();
		db.setJdbcUrl(need(p, prefix + "url"));
		db.setUsername(EzStepConfig.str(p, prefix + "username", ""));
		db.setPassword(EzStepConfig.str(p, prefix + "password", ""));
		return db;
	}

	/**
	 * Throws an exception naming the file and key when the value fails ValidityUtil.isValid;
	 * otherwise returns the value trimmed.
	 */
	private String need(Properties p, String key) throws Exception {
		String v = p.getProperty(key);
		if (!ValidityUtil.isValid(v)) {
			throw new Exception(fileName + ": " + key + " not configured");
		}
		return v.trim();
	}

	public List<PBU> getPbus() {
		return pbus;
	}

	/**
	 * Scans the list in order for an exact name match and returns null when no loaded PBU matches.
	 */
	public PBU getPbu(String name) {
		for (PBU pbu : pbus) {
			if (pbu.getName().equals(name)) {
				return pbu;
			}
		}
		return null;
	}

	public PbuConfig getPbuConfig(String name) {
		PBU pbu = getPbu(name);
		return pbu == null ? null : pbu.getPbuConfig();
	}

	/**
	 * 将PBU的口令、重试次数、CS链路及超时、数据库设置写回用户配置文件。
	 */
	public synchronized void save(PbuConfig cfg) throws IOException {
		// The PBU's id from load picks which pbu.N group is rewritten. Links are renumbered from 1
		// in array order.
		String prefix = "pbu." + getPbu(cfg.getName()).getId() + ".";
		Map<String, String> v = new LinkedHashMap<String, String>();
		v.put(prefix + "password", cfg.getPassword());
		v.put(prefix + "wanRetry", String.valueOf(cfg.getWanRetry()));
		for (int j = 0; j < cfg.getCSIPLinks().length; j++) {
			String lp = prefix + "link." + (j + 1) + ".";
			v.put(lp + "csIp", cfg.getCSIPLinks()[j][0]);
			v.put(lp + "localIp", cfg.getCSIPLinks()[j][1]);
			v.put(lp + "timeout", String.valueOf(cfg.getCSTimeouts()[j]));
		}
		BrokerDbConn db = cfg.getBrokerConn();
		v.put(prefix + "db.url", db.getJdbcUrl());
		v.put(prefix + "db.username", db.getUsername());
		v.put(prefix + "db.password", db.getPassword());
		v.put(prefix + "db.reqRespTable", db.getReqRespTable());
		v.put(prefix + "db.execReportTable", db.getExecReportTable());
		EzStepConfig.saveProperties(fileName, v, prefix + "link.");
	}

	/** 公共数据(PubData、ExternalRefData)所在数据库 */
	public BrokerDbConn getPubDataDbConnection() {
		return pubDataDbConnection;
	}
}

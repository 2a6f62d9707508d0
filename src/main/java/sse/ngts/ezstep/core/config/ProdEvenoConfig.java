/*
 * Holds the set of production environment numbers that init reads from the application config, and
 * answers membership checks. Until init succeeds the set is empty, so every check returns false.
 */
package sse.ngts.ezstep.core.config;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import sse.ngts.common.core.util.ValidityUtil;

/**
 * 生产环境号配置：应用配置文件中的 prodEnvNos（逗号分隔）。
 */
public class ProdEvenoConfig {
	private static ProdEvenoConfig instance = null;

	private final String fileName;

	private Set<String> prodEnvNos = new HashSet<String>();

	public static synchronized ProdEvenoConfig getInstance() {
		if (instance == null) {
			instance = new ProdEvenoConfig(EzStepConfig.CONFIG_FILE);
		}
		return instance;
	}

	ProdEvenoConfig(String fileName) {
		this.fileName = fileName;
	}

	public void init() throws Exception {
		Properties p = EzStepConfig.loadProperties(fileName);
		String v = p.getProperty("prodEnvNos");
		if (!ValidityUtil.isValid(v)) {
			throw new Exception(fileName + ": prodEnvNos not configured");
		}
		Set<String> set = new HashSet<String>();
		// Entries are trimmed, and entries failing ValidityUtil.isValid are dropped, so " 01, 02"
		// yields {01, 02}.
		for (String s : v.split(",")) {
			if (ValidityUtil.isValid(s)) {
				set.add(s.trim());
			}
		}
		prodEnvNos = set;
	}

	/** 是否生产环境号 */
	public boolean isProdEnvNo(String envNo) {
		// A null argument gives false; any other argument is trimmed before the lookup.
		return envNo != null && prodEnvNos.contains(envNo.trim());
	}
}

/*
 * Loads version.properties once into a singleton, and the getters return its raw property values.
 * A missing or unreadable file is only logged, so startup goes on and both getters then return
 * null.
 */
package sse.ngts.common.core;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 程序版本，取自类路径上的sse/ngts/common/core/version.properties：
 * version(版本号，如"1.0")，FEVersion(外部版本号，如"1.32 Update10")。
 */
public class Version {
	private static final Logger log = Logger.getLogger(Version.class);
	private static final Version instance = new Version();

	private final Properties props = new Properties();

	public static Version getInstance() {
		return instance;
	}

	private Version() {
		// A name without a leading slash resolves against the package of Version on the classpath.
		InputStream in = Version.class.getResourceAsStream("version.properties");
		if (in == null) {
			log.warn("version.properties not found");
			return;
		}
		try {
			props.load(in);
			in.close();
		} catch (Exception e) {
			log.warn("version.properties can't be read", e);
		}
	}

	/**
	 * 版本号，没有时为null
	 */
	public String getVersionAttr() {
		return props.getProperty("version");
	}

	/**
	 * 外部版本号，没有时为null
	 */
	public String getFEVersion() {
		return props.getProperty("FEVersion");
	}
}

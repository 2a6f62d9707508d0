/*
 * Singleton that checks the jar paths set by setJars in order and reports the first missing or
 * unreadable one. executeCheck opens each jar with verification on, reads every entry to its end,
 * and turns any exception into a message; setJars must come first, since the list starts empty and
 * executeCheck then returns null.
 */
package sse.ngts.common.core.util;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 检查给定jar包是否存在且完整：每个条目都能读完(签名的jar同时校验签名)。
 */
public class JarIntegralityCheck {
	private static final JarIntegralityCheck instance = new JarIntegralityCheck();

	private String[] jars = new String[0];

	public static JarIntegralityCheck getInstance() {
		return instance;
	}

	private JarIntegralityCheck() {
	}

	public void setJars(String[] jars) {
		this.jars = jars;
	}

	/**
	 * @return 全部完好时为null，否则为第一个问题的说明
	 */
	public String executeCheck() {
		// One buffer is reused for all entries; only the reading matters, the bytes are discarded.
		byte[] buffer = new byte[8192];
		for (String jar : jars) {
			if (!new File(jar).isFile()) {
				return jar + " not found";
			}
			JarFile jarFile = null;
			try {
				// true turns on verification: for a signed jar, reading an entry through fully
				// checks its digest and throws a SecurityException on mismatch.
				jarFile = new JarFile(jar, true);
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					InputStream in = jarFile.getInputStream(entries.nextElement());
					try {
						// The entry is read to its end, since a damaged compressed entry or a bad
						// signature is only detected while its data is read.
						while (in.read(buffer) != -1) {
						}
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				return jar + " is damaged: " + e.getMessage();
			} finally {
				if (jarFile != null) {
					try {
						// Close errors are ignored so they cannot replace the result already
						// found.
						jarFile.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}
}

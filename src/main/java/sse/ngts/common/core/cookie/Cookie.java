/*
 * Reads a session's saved 8-byte cookie from "<session name>.cookie" in a configurable directory.
 * Static setters turn reuse on and set the directory; readCookie checks the reuse switch, then the
 * file length, and only then reads the file.
 */
package sse.ngts.common.core.cookie;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * 会话的cookie(8字节)，存放在cookie目录下的"<会话名>.cookie"文件中。
 */
public class Cookie {
	private static final Logger log = Logger.getLogger(Cookie.class);
	private static final int COOKIE_LEN = 8;

	private static volatile boolean cookieKept = false;
	private static volatile String cookieDir = ".";

	/**
	 * 是否沿用保存的cookie；false时readCookie总为null
	 */
	public static void setCookieKept(boolean kept) {
		cookieKept = kept;
	}

	public static void setCookieDir(String dir) {
		cookieDir = dir;
	}

	/**
	 * @return 保存的8字节cookie；不沿用、没有或长度不对时为null
	 */
	public static byte[] readCookie(String sessionName) {
		if (!cookieKept) {
			return null;
		}
		File file = new File(cookieDir, sessionName + ".cookie");
		// A missing file reports length 0, so a missing file and a file of any size other than 8
		// bytes both give null without an exception.
		if (file.length() != COOKIE_LEN) {
			return null;
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			log.warn(sessionName + " cookie can't be read from " + file, e);
			return null;
		}
	}
}

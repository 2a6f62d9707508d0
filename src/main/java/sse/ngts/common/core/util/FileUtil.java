/*
 * Writes rows of values as comma-separated lines to a file in UTF-8.
 */
package sse.ngts.common.core.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class FileUtil {
	/**
	 * 每行写一条记录，各值以','分隔(null写为空)，UTF-8编码
	 * 
	 * @param append true为追加，false为覆盖
	 */
	public static void write(List<List<?>> rows, String filename, boolean append) throws IOException {
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename, append),
				"UTF-8"));
		try {
			for (List<?> row : rows) {
				for (int i = 0; i < row.size(); i++) {
					// The separator goes before every value but the first: a row of a, null, 3
					// becomes "a,,3".
					if (i > 0) {
						writer.write(',');
					}
					if (row.get(i) != null) {
						writer.write(row.get(i).toString());
					}
				}
				// newLine writes the platform line separator, also after an empty row.
				writer.newLine();
			}
		} finally {
			// Closing the writer also closes the file stream, even when a write fails.
			writer.close();
		}
	}
}

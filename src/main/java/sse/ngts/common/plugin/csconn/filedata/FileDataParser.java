/*
 * Callback for FileDataMgr: parseFileData reads the unzipped entry and reports success, and
 * postProcessFileData runs only after that succeeds.
 */
package sse.ngts.common.plugin.csconn.filedata;

import java.io.IOException;
import java.io.InputStream;

public interface FileDataParser {
    /**
     * 解析电子文件
     * @param is
     */
   boolean parseFileData(InputStream is)  throws IOException;

    /**
     * 电子文件解析后，进一步处理
     */
    void postProcessFileData();
}

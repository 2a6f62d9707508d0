/*
 * Rebuilds a zipped data file that arrives as numbered pieces and hands it to a pluggable parser.
 * A single shared instance stores pieces passed to insertZippedFilePiece in an array sized by the
 * first piece's count. fetchFile sends a request over the UD connector and, after each success or
 * timeout, calls processFileData, which joins the pieces in order, unzips the first file entry for
 * the FileDataParser and then runs its post-processing. init and setFileDataParser must be called
 * before fetching, and reset clears pieces and status before another file.
 */
package sse.ngts.common.plugin.csconn.filedata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

import sse.ngts.common.core.exception.TimeOutException;
import sse.ngts.common.plugin.csconn.CsConnConstant;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.ud.BeNetConnector;

public class FileDataMgr {

    private static final Logger log = Logger.getLogger(FileDataMgr.class);

    public static final int FETCH_STATUS_FINISHED = 1;
    public static final int FETCH_STATUS_NOT_START = 0;
    public static final int FETCH_STATUS_FILE_NOT_INTEGER = 2;
    public static final int FETCH_STATUS_FILE_PARSE_FAIL = 3;


    private ICsConnection conn;
    private BeNetZippedFilePiece[] pieceArray = null;
    private int retryTimes;
    private int status = FETCH_STATUS_NOT_START;

    private FileDataParser fdp = null;

    /**
     * Created eagerly and returned by getInstance, so every caller shares the same pieces, status
     * and parser.
     */
    private static FileDataMgr mgr = new FileDataMgr();

    public static FileDataMgr getInstance() {
        return mgr;
    }

    private FileDataMgr() {

    }

    /**
     * 重置电子文件相关属性
     */
    public void reset() {
        pieceArray = null;
        status = FETCH_STATUS_NOT_START;
    }

    public void setFileDataParser(FileDataParser fdp) {
        this.fdp = fdp;
    }

    /**
     * Must run before fetchFile, which reads conn; a retryTimes of 0 makes fetchFile return false
     * without sending anything.
     */
    public void init(ICsConnection conn, int retryTimes) {
        this.conn = conn;
        this.retryTimes = retryTimes;
    }

    /**
     * 重新取文件，在已经取到数据时会立即返回
     */
    public boolean fetchFile(String txnCode, String sessionId) {
        return fetchFile(txnCode, sessionId, conn.getUDConnector().getTimeout());
    }

    /**
     * 重新取文件，在已经取到数据时会立即返回
     */
    public boolean fetchFile(String txnCode, String sessionId, int timeout) {

        // A finished fetch short-circuits later calls until reset or setStatus changes status.
        if (status == FETCH_STATUS_FINISHED) {
            return true;
        }

        log.info(sessionId + "file data is not ready, try to fetch file txtCod=["
                + txnCode + "]");

        // The request carries an empty body; only the transaction code and header fields identify
        // which file is wanted.
        BeNetDataAdapter ud = new BeNetDataAdapter(0);

        BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp(txnCode, ud, true);
        bnmReq.setEnvNo(conn.getEnvNo());
        bnmReq.setMissId(conn.getMissId());
        bnmReq.setWstnId(CsConnConstant.XWAN_FAKE_WSTN_ID);
        bnmReq.setConnId(conn.getConnId());
        bnmReq.setDwSltNo(0xFFFF);

        BeNetMsgReqRsp bnpd = null;

        // Each pass sends the request once; a missing or unsuccessful response, or pieces still
        // missing after assembly, moves on to the next pass, while a parse failure stops the loop.
        for (int i = 0; i < retryTimes; i++) {
            try {
                // The UD connector must be a BeNetConnector; any other type throws
                // ClassCastException, which the generic catch below turns into a false result.
                bnpd = (BeNetMsgReqRsp) ((BeNetConnector) conn.getUDConnector())
                        .send(bnmReq, timeout).getResponse();
                log.info(sessionId + "fetch file["
                        + txnCode + "] req sent for " + (i + 1) + " times");

                if (bnpd == null || !bnpd.isSuccessful()) {
                    log.info(sessionId + "fetch file["
                            + txnCode + "] failed for " + (i + 1) + " times");
                    continue;
                }

                // Pieces still missing leave status at FETCH_STATUS_FILE_NOT_INTEGER and the loop
                // sends the request again.
                status = processFileData();

                if (status == FETCH_STATUS_FINISHED) {
                    return true;
                } else if (status == FETCH_STATUS_FILE_PARSE_FAIL) {
                    return false;
                }
            } catch (TimeOutException toe) {
                log.warn(sessionId
                        + " TimeOutException caught while fetch reference data ",
                        toe);
                try {
                    // The 50 ms pause gives pieces still in flight time to reach
                    // insertZippedFilePiece before assembly is tried again.
                    Thread.sleep(50);
                } catch (Exception e) {
                    // Restores the interrupt flag and gives up at once instead of running the
                    // remaining passes.
                    Thread.currentThread().interrupt();
                    return false;
                }

                // 超时后分片可能已全部到达，再尝试组装一次
                status = processFileData();

                if (status == FETCH_STATUS_FINISHED) {
                    return true;
                } else if (status == FETCH_STATUS_FILE_PARSE_FAIL) {
                    return false;
                }

            } catch (Exception ex) {
                // Any other failure ends the fetch at once with no further attempt.
                log.error(sessionId
                        + "Exception caught while fetch reference data ", ex);
                return false;
            }
        }

        return false;
    }

    /**
     * Synchronized so pieces from several threads can be added safely. The first valid piece fixes
     * the array size from its count, and later counts are not checked. Sequence numbers index from
     * 0, so with count 3 only 0, 1 and 2 are accepted. A piece already held for a slot is kept,
     * and later duplicates are ignored.
     */
    public synchronized void insertZippedFilePiece(BeNetZippedFilePiece piece) {
        int pieceSeqNo = piece.getPieceSeq();
        int pieceLen = piece.getZippedFilePieceLength();
        byte[] pieceData = piece.getZippedFilePiece();
        if (pieceData == null || pieceLen < 0 || pieceLen > pieceData.length) {
            log.warn("Ignore file piece with invalid length: " + pieceLen);
            return;
        }
        if (pieceArray == null) {
            int pieceCount = piece.getPieceCount();
            if (pieceCount <= 0) {
                log.warn("Ignore file piece with invalid piece count: " + pieceCount);
                return;
            }
            pieceArray = new BeNetZippedFilePiece[pieceCount];
        }
        if (pieceSeqNo < 0 || pieceSeqNo >= pieceArray.length) {
            log.warn("Ignore file piece with invalid piece seq: " + pieceSeqNo);
            return;
        }
        if (pieceArray[pieceSeqNo] == null) {
            pieceArray[pieceSeqNo] = piece;
        }
    }

    /**
     * Requires setFileDataParser beforehand, because a successful unzip calls fdp; post-processing
     * runs only when parsing reports success.
     */
    public int processFileData() {
        byte[] rawData = constructZippedFilePiece();

        if (rawData == null) {
            return FETCH_STATUS_FILE_NOT_INTEGER;
        }

        if (processZippedFileData(rawData)) {
            fdp.postProcessFileData();
            return FETCH_STATUS_FINISHED;
        }
        return FETCH_STATUS_FILE_PARSE_FAIL;

    }

    /**
     * Returns null while no array exists or any slot is still empty. Otherwise the valid bytes are
     * joined in sequence order; for example, pieces of 1024, 1024 and 300 bytes give a 2348-byte
     * array filled at offsets 0, 1024 and 2048.
     */
    private byte[] constructZippedFilePiece() {
        if (pieceArray == null || pieceArray.length == 0) {
            return null;
        }
        int len = 0, size = pieceArray.length;
        for (int i = 0; i < size; i++) {
            if (pieceArray[i] == null) {
                return null;
            }
            len += pieceArray[i].getZippedFilePieceLength();
        }
        byte[] rawData = new byte[len];
        int offset = 0;
        for (int i = 0; i < size; i++) {
            int pieceLen = pieceArray[i].getZippedFilePieceLength();
            System.arraycopy(pieceArray[i].getZippedFilePiece(), 0, rawData,
                    offset, pieceLen);
            offset += pieceLen;
        }
        return rawData;
    }

    /**
     * Only the first non-directory entry reaches the parser; an archive with no file entry, or an
     * IOException, returns false, which processFileData reports as a parse failure.
     */
    private boolean processZippedFileData(byte[] rawData) {
        boolean flag = false;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new ByteArrayInputStream(rawData));
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.isDirectory()) {
                    flag = fdp.parseFileData(zis);
                    break;
                }
            }
        } catch (IOException ioe) {
            flag = false;
            log.error("Fail to handle file data: ", ioe);
        } finally {
            try {
                if (zis != null) {
                    zis.close();
                    zis = null;
                }
            } catch (IOException ioe) {
                log.error("Close ZipInputStream has error:", ioe);
            }
        }
        return flag;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Lets callers set any status directly, for example FETCH_STATUS_FINISHED so fetchFile returns
     * at once.
     */
    public void setStatus(int status) {
        this.status = status;
    }
}

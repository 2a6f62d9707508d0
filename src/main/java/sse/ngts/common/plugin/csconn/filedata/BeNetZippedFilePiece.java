/*
 * Holds one piece of a zipped file sent in several packets: a two-digit ASCII sequence number, a
 * two-digit ASCII piece count, then the compressed bytes. fillBuffer writes that layout and parse
 * reads it into a reusable 4096-byte buffer, while FileDataMgr gathers pieces by sequence number
 * and joins them in order.
 */
package sse.ngts.common.plugin.csconn.filedata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

public class BeNetZippedFilePiece implements BeNetData, NgtsConstant {
    /**
     * The payload is what remains after the two 2-byte header fields; for example, dataLength 1028
     * leaves 1024 payload bytes for parse to read.
     */
    public BeNetZippedFilePiece(int dataLength) {
        this.dataLength = dataLength;
        zippedFilePieceLength = dataLength
                - BeNetZippedFilePiece.PIECE_COUNT_LEN
                - BeNetZippedFilePiece.PIECE_SEQ_LEN;
    }

    public BeNetZippedFilePiece(int dataLength, int zDataLength, int seq,
                                int count, byte[] piece) {
        this.dataLength = dataLength;
        zippedFilePieceLength = zDataLength;
        pieceSeq = seq;
        pieceCount = count;
        zippedFilePiece = piece;
    }

    public void fillBuffer(ByteBuffer buffer) {
        String seq = Integer.toString(pieceSeq);
        String count = Integer.toString(pieceCount);
        // Padding covers single digits only, so the fixed two-byte layout holds for values 0 to
        // 99; for example, seq 7 is written as "07".
        if (seq.length() == 1) {
            seq = "0" + seq;
        }
        if (count.length() == 1) {
            count = "0" + count;
        }
        buffer.put(seq.getBytes());
        buffer.put(count.getBytes());
        buffer.put(zippedFilePiece);
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public int getPieceSeq() {
        return pieceSeq;
    }

    public byte[] getZippedFilePiece() {
        return zippedFilePiece;
    }

    public int getZippedFilePieceLength() {
        return zippedFilePieceLength;
    }

    public int length() {
        return dataLength;
    }

    public void parse(ByteBuffer in) {
        byte[] bPieceSeq = new byte[2];
        in.get(bPieceSeq);
        // Integer.parseInt throws NumberFormatException if the two bytes are not decimal digits,
        // so a malformed header stops parsing before the payload is read.
        pieceSeq = Integer.parseInt(new String(bPieceSeq));
        byte[] bPieceCount = new byte[2];
        in.get(bPieceCount);
        pieceCount = Integer.parseInt(new String(bPieceCount));
        if (zippedFilePieceLength < 0 || zippedFilePieceLength > zippedFilePiece.length) {
            throw new IndexOutOfBoundsException("Invalid zipped file piece length: " + zippedFilePieceLength);
        }
        // Copies exactly zippedFilePieceLength bytes into the start of the buffer; any bytes after
        // that keep earlier contents and are not part of this piece.
        in.get(zippedFilePiece, 0, zippedFilePieceLength);
    }

    @Override
    public String toString() {
        return "BeNetZippedFilePiece{" +
                "pieceSeq=" + pieceSeq +
                ",pieceCount=" + pieceCount +
                ",data=" + HexUtils.byteArrayToHex(zippedFilePiece, 0,
                zippedFilePieceLength)
                + "}";
    }

    /**
     * Total wire length including the 4 header bytes, as returned by length().
     */
    private int dataLength = 0;
    /**
     * Default receive buffer for parse; the five-argument constructor replaces it with the
     * caller's array.
     */
    protected byte[] zippedFilePiece = new byte[4096];
    protected int pieceCount = 0;
    protected int pieceSeq = 0;

    /**
     * Count of valid payload bytes at the start of zippedFilePiece; FileDataMgr uses it when
     * checking and joining pieces.
     */
    protected int zippedFilePieceLength = 0;

    private static final int PIECE_COUNT_LEN = 2;
    private static final int PIECE_SEQ_LEN = 2;
}

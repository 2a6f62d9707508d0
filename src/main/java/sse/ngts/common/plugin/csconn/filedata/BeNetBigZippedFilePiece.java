/*
 * A file piece whose sequence number and piece count are 2-byte binary unsigned shorts rather than
 * the parent's 2-digit ASCII text, so each can run from 0 to 65535 instead of 0 to 99; the payload
 * handling is inherited.
 */
package sse.ngts.common.plugin.csconn.filedata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.HexUtils;

public class BeNetBigZippedFilePiece extends BeNetZippedFilePiece {

    public BeNetBigZippedFilePiece(int dataLength) {
        super(dataLength);
    }

    public BeNetBigZippedFilePiece(int dataLength, int zDataLength, int seq, int count, byte[] piece) {
        super(dataLength, zDataLength, seq, count, piece);
    }

    @Override
    public void fillBuffer(ByteBuffer buffer) {
        // The casts keep only the low 16 bits, matching the unsigned shorts that parse reads back.
        buffer.putShort((short) pieceSeq);
        buffer.putShort((short) pieceCount);
        // Writes every byte of the zippedFilePiece array, whose length comes from the constructor
        // used, not just zippedFilePieceLength bytes.
        buffer.put(zippedFilePiece);
    }

    @Override
    public void parse(ByteBuffer in) {
        pieceSeq = in.getUnsignedShort();
        pieceCount = in.getUnsignedShort();
        // The payload length is fixed before parsing and must fit the buffer, so a length over
        // 4096 with the default buffer is rejected here before any payload is read.
        if (zippedFilePieceLength < 0 || zippedFilePieceLength > zippedFilePiece.length) {
            throw new IndexOutOfBoundsException("Invalid zipped file piece length: " + zippedFilePieceLength);
        }
        in.get(zippedFilePiece, 0, zippedFilePieceLength);
    }

    @Override
    public String toString() {
        return "BeNetBigZippedFilePiece{" +
                "pieceSeq=" + pieceSeq +
                ",pieceCount=" + pieceCount +
                ",data=" + HexUtils.byteArrayToHex(zippedFilePiece, 0, zippedFilePieceLength) +
                "}";
    }
}

/*
 * Frames telegrams on a MINA connection whose messages begin with a two-byte unsigned length, with
 * one object acting as both the encoder and the decoder registered with the demultiplexing
 * factory. decodable peeks at the length without moving the buffer. It accepts only lengths 1 to
 * 4096, and only once that many bytes are buffered. decode then repeatedly hands complete frames
 * to Telegram.parse and emits each result. Encoding writes the byte buffer that the Telegram
 * already holds.
 */
package sse.ngts.common.plugin.csconn.md;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.codec.demux.MessageDecoder;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.apache.mina.filter.codec.demux.MessageEncoder;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.msg.Telegram;

/**
 *	编码解码factory
 */
public class MDCodecFactory extends DemuxingProtocolCodecFactory implements MessageEncoder, MessageDecoder, NgtsConstant {
	
	//长度域长度
	private static final int FIELD_MSG_LEN_LENGTH = 2;
	
	private static final Logger log = Logger.getLogger(MDCodecFactory.class);
	
	/**
	 * Static, so every instance shares it; each constructor adds Telegram.class again, which the
	 * set ignores, so it stays a single entry.
	 */
	private static final Set<Class<?>> TYPES = new HashSet<Class<?>>();
	
	public MDCodecFactory() {
		TYPES.add(Telegram.class);
		// The same object is registered as both encoder and decoder, so the demux factory routes
		// every Telegram write and every inbound buffer back to this class.
		super.register((MessageEncoder)this);
		super.register((MessageDecoder)this);
	}

	// ------------ public methods ------------
	
	// ---- interface org.apache.mina.filter.codec.demux.MessageDecoder ----
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
		// check header length
		if (in.remaining() < FIELD_MSG_LEN_LENGTH) return MessageDecoderResult.NEED_DATA;
		
		in.mark();	// to reset the buffer as it was before adjusted by getUnsignedShort()
		// The length counts from the start of the length field: the check below compares it with
		// remaining bytes that still include those two bytes, so a header of 16 needs 16 buffered
		// bytes.
		int msgLength = in.getUnsignedShort();
		in.reset();
		// Zero or anything above 4096 is rejected outright; NOT_OK tells the demux factory that
		// this decoder cannot handle the data, rather than waiting for more.
		if (msgLength == 0 || msgLength > 4096) {
			//close the session
			log.error("Fatal invalid message received, close the session. the msg length is " + msgLength);
			return MessageDecoderResult.NOT_OK;
		}
		
		if (msgLength > in.remaining()) return MessageDecoderResult.NEED_DATA;
		
		return MessageDecoderResult.OK;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		int messageCount = 0;
		// Each pass emits at most one telegram, so looping drains every complete frame already
		// buffered; returning NEED_DATA when none was complete keeps the partial bytes for the
		// next read.
		while (parseMessage(in, out)) {
			messageCount++;
		}
		
		if (messageCount > 0) {
			return MessageDecoderResult.OK;
		} else {
			return MessageDecoderResult.NEED_DATA;
		}
	}
	
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
		
	}
	// ---- END OF interface org.apache.mina.filter.codec.demux.MessageDecoder ----
	
	// ---- interface org.apache.mina.filter.codec.demux.MessageEncoder ----
	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// Objects that are not Telegrams are refused with a codec exception rather than written.
		if (message instanceof Telegram) {
			Telegram tg = (Telegram)message;
			ByteBuffer buffer = tg.getByteBuffer();
			out.write(buffer);
			return;
		} else {
			throw new ProtocolCodecException("Invalid Telegram message object type: " + message.getClass());
		}
	}
	// ---- END OF interface org.apache.mina.filter.codec.demux.MessageEncoder ----
	
	@Override
	public Set<Class<?>> getMessageTypes() {
		return TYPES;
	}
	
	// ------------ END OF public methods ------------
	
	// ------------ private methods ------------
	private Telegram getMessage(ByteBuffer in, int length) {
		// Marks the frame start before Telegram.parse reads from the buffer.
		in.mark();
		return Telegram.parse(in);
	}

	private boolean parseMessage(ByteBuffer in, ProtocolDecoderOutput out) throws ProtocolCodecException {
		try {
			boolean messageFound = false;

			if (in.remaining() < FIELD_MSG_LEN_LENGTH)
				return messageFound;

			while (in.hasRemaining() && !messageFound) {
				// Absolute read: it peeks at the length without moving the position, so parse sees
				// the frame from its first byte.
				int msgLength = in.getUnsignedShort(in.position());
				if (in.remaining() >= msgLength) {
					// current message telegram
					Telegram message = this.getMessage(in, msgLength);
					out.write(message);
					messageFound = true;
				} else {
					break; // only first time will enter into this else branch
				}
			}

			return messageFound;
		} catch (Throwable t) {
			// Any failure during parsing reaches MINA as a ProtocolCodecException, wrapped unless
			// it already is one.
			if (t instanceof ProtocolCodecException) {
				throw (ProtocolCodecException) t;
			} else {
				throw new ProtocolCodecException(t);
			}
		}
	}

}

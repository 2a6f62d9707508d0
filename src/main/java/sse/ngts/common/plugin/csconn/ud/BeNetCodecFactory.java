/*
 * Frames a MINA byte stream into BeNet messages and packages, and turns outgoing ones back into
 * bytes, with one object serving as both encoder and decoder. Each frame starts with a two-byte
 * unsigned length that counts itself. decodable checks that length against the buffered bytes
 * before decode runs. decode then calls parseMessage once per complete frame, and the sign of the
 * byte after the length picks package or message parsing. A frame that fails to parse is logged
 * and dropped, and checkPosition realigns the buffer to the next frame.
 */
package sse.ngts.common.plugin.csconn.ud;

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
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgDataAdapter;
import sse.ngts.common.plugin.csconn.msg.BeNetMsg;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgBcast;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgMgt;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BeNetPackage;
import sse.ngts.common.plugin.csconn.msg.BeNetShtData;

public class BeNetCodecFactory extends DemuxingProtocolCodecFactory implements MessageEncoder, MessageDecoder, NgtsConstant {
	/**
	 * The length header is part of the frame, so a frame of length 2 carries no body.
	 */
	private static final int FIELD_MSG_LEN_LENGTH = 2;
	private static final Logger log = Logger.getLogger(BeNetCodecFactory.class);
	
	/**
	 * Static, so all instances share it; each constructor re-adds the same five classes, and the
	 * set keeps each class only once.
	 */
	protected static final Set<Class<?>> msgTypes = new HashSet<Class<?>>();
	/**
	 * Passed to BeNetPackage.parse, so packages are decoded for this request/response direction.
	 */
	private byte direction = BeNetShtData.DIRECTION_RESPONSE;
	
	public BeNetCodecFactory() {
		this(BeNetShtData.DIRECTION_RESPONSE);
	}
	
	public BeNetCodecFactory(byte direction) {
		this.direction = direction;
		msgTypes.add(BeNetMsg.class);
		msgTypes.add(BeNetMsgReqRsp.class);
		msgTypes.add(BeNetMsgMgt.class);
		msgTypes.add(BeNetMsgBcast.class);
		msgTypes.add(BeNetPackage.class);
		// Both registrations pass this same instance, so the demux factory encodes and decodes
		// through one object.
		super.register((MessageEncoder)this);
		super.register((MessageDecoder)this);
	}
	
	/**
	 * Moves the buffer to the end of the frame whatever the parser consumed: a 40-byte frame from
	 * which 36 bytes were read skips 4. A parser that read past the frame gives a negative
	 * difference, which moves the position back.
	 */
	private void checkPosition(ByteBuffer in, int msgLength, int originPosition, Object msg) {
		// Update the position
		int readLength = in.position() - originPosition;
		if(readLength != msgLength) {
			// Skip if no match really
			int skippedLength = msgLength - readLength;
			in.skip(skippedLength);
			log.warn("Skipped "+skippedLength+" bytes to avoid confusion: "+msg);
		}
	}
	
	/**
	 * mark/reset only peeks at the length, leaving the position at the frame start for decode.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
		// Must have the length field at least.
		if(in.remaining() < FIELD_MSG_LEN_LENGTH)
			return MessageDecoderResult.NEED_DATA;
		// Valid message?
		in.mark();
		int msgLength = in.getUnsignedShort();		
		in.reset();
		// A length outside 3..BE_NMSG_LEN cannot be resynchronised, so the session is closed and
		// join waits for the close to complete.
		if(msgLength <= FIELD_MSG_LEN_LENGTH || msgLength > BeNetMsg.BE_NMSG_LEN) {
			log.error("Fatal invalid message received, close the session. the msg length is "+msgLength);
			session.close().join();
			log.error("Auto close UD connection as undecodable msg arrived");
			
			return MessageDecoderResult.NOT_OK;
		}
		return (msgLength > in.remaining()) ? MessageDecoderResult.NEED_DATA : MessageDecoderResult.OK;
	}
	
	/**
	 * Drains every complete frame in the buffer; NEED_DATA tells MINA to keep the bytes and call
	 * again when more arrive.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception {
		int messageCount = 0;
		while (parseMessage(in, out)) {
			messageCount++;
		}
		
        if (messageCount > 0) {
            return MessageDecoderResult.OK;
        } else {
            return MessageDecoderResult.NEED_DATA;
        }
	}
	
	/**
	 * Only BeNetMsg and BeNetPackage are accepted, and the buffer's remaining bytes must equal
	 * length(). For example, a 60-byte message whose buffer has 58 bytes left throws instead of
	 * sending a short frame.
	 */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		ByteBuffer outBuffer = null;
		int msgLength = 0;
		// Check message type
		if(message instanceof BeNetMsg) {
			BeNetMsg bnm = (BeNetMsg)message;
			outBuffer = bnm.getByteBuffer();
			msgLength = bnm.length();
		} else if(message instanceof BeNetPackage) {
			BeNetPackage bnp = (BeNetPackage)message;
			outBuffer = bnp.getByteBuffer();
			msgLength = bnp.length();
		} else {
			throw new ProtocolCodecException("Invalid BeNetMsg message object type: "+message.getClass());
		}
		if(outBuffer.remaining() == msgLength) {
			out.write(outBuffer);
		} else {
			throw new ProtocolCodecException("Invalid length for message " +
					message+",length ="+msgLength+" but "+outBuffer.remaining()+" bytes available!");
		}
	}
	
	/**
	 * Nothing is held between calls, so there is nothing to flush when the session ends.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
	}
	
	/**
	 * On a parse failure the mark lets the frame be re-read from its start as raw bytes for the
	 * log. The caller then gets null and skips the frame through checkPosition.
	 */
	private BeNetMsg getMessage(ByteBuffer in, int length) {
		BeNetMsg message;
		try {
			in.mark();
			message = BeNetMsg.parseMsg(in);
		} catch(Throwable t) {
			BeNetDataAdapter ud = new BeNetDataAdapter(length);
			in.reset();
			ud.parse(in);
			log.warn("Invalid BeNetMsg received: length="+length+", msg="+ud.toDetailString()+": ", t);
			message = null;
		}
		return message;
	}
	
	public Set<Class<?>> getMessageTypes() {
		return msgTypes;
	}
	
	/**
	 * Same recovery as getMessage, except that packages are parsed with the configured direction
	 * and failures are logged at error level.
	 */
	private BeNetPackage getPackage(ByteBuffer in, int length) {
		BeNetPackage pkg;
		try {
			in.mark();
			pkg = BeNetPackage.parse(in, this.direction);
		} catch(Throwable t) {
			BeNetPkgDataAdapter ud = new BeNetPkgDataAdapter(length);
			in.reset();
			ud.parse(in);
			log.error("Invalid BeNetPackage received: length="+length+", msg="+ud.toDetailString()+": ", t);
			pkg = null;
		}
		return pkg;
	}
	
	/**
	 * Handles at most one frame per call, since the loop ends once messageFound is set. It returns
	 * false, with the position still at the frame start, when fewer than two bytes remain or the
	 * frame is too short or incomplete.
	 */
	protected boolean parseMessage(ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		try
		{
			boolean messageFound = false;
			if(in.remaining() < FIELD_MSG_LEN_LENGTH) {
				return messageFound;
			}
			while(in.hasRemaining() && !messageFound){
				// The absolute get reads the length without moving the position.
				int msgLength = in.getUnsignedShort(in.position());
				// A frame too short for its type byte is left to decodable, which rejects it
				if(msgLength <= FIELD_MSG_LEN_LENGTH || in.remaining()<msgLength) {
					return messageFound;
				}
				int pos = in.position();
				// A negative byte after the length field marks a package
				if(in.get(pos+FIELD_MSG_LEN_LENGTH)<0) {
					// Get and Out the package
					BeNetPackage bnp = getPackage(in, msgLength);
					if( null==bnp ) {
						// failed to get the msg
						log.warn("Skipped "+msgLength+" bytes pkg");
					} else {
						out.write(bnp);
					}
					checkPosition(in,msgLength,pos,bnp);
				} else {
					// Get the message and out it
					BeNetMsg message = getMessage(in, msgLength);
					if( null==message ) {
						// failed to get the msg
						log.warn("Skipped "+msgLength+" bytes msg");
					} else {
						out.write(message);
					}
					checkPosition(in,msgLength,pos,message);
				}
				// Set even when parsing failed and the frame was dropped, so decode keeps going
				// with the next frame.
				messageFound = true;
			}
			return messageFound;
		} catch (Throwable t) {
			// Any other failure is wrapped so that MINA always sees a codec exception.
			if(t instanceof ProtocolCodecException) {
				throw (ProtocolCodecException)t;
			} else {
				throw new ProtocolCodecException(t);
			}
		}
	}
}

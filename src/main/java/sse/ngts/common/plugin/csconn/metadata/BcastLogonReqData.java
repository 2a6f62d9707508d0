/*
 * Builds the logon message for broadcast streams. It has a 6-byte header of group, trading type,
 * stream count and starting sequence, followed by one BcastSubItem per stream. The constructor and
 * addStream keep the stream count equal to the list size, and parse rebuilds the list from the
 * count it reads.
 */
package sse.ngts.common.plugin.csconn.metadata;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class BcastLogonReqData implements BeNetData{
	/**
	 * MISS 组号
	 */
	private byte missGroupId;
	/**
	 * 交易类型
	 */
	private byte trdTyp;
	/**
	 *  通道数
	 */
    private int  numberOfStreams;
    /**
     * 
     * 消息开始的次序
     */
    private int  logonMsgSeq;
    /**
     * 通道参数列表
     */
    private List <BcastSubItem> streamList;
    public BcastLogonReqData( byte missGroupId,byte trdTyp,int logonMsgSeq,List <BcastSubItem> streamList){
    	this.missGroupId=missGroupId;
    	this.trdTyp=trdTyp;
		// An empty list is refused because length sizes every entry by the first one.
		if( streamList==null || streamList.isEmpty() )
			throw new RuntimeException("Stream list can not be empty");
    	this.streamList = streamList; 
    	this.numberOfStreams=streamList.size();
    	this.logonMsgSeq=logonMsgSeq;
    }
    @Override
	public int length() {
		if( streamList==null || streamList.isEmpty() ){
			throw new RuntimeException("Stream list is empty");
		}
		// Assumes all items share the first item's width. With a 2-byte bcastType each item is 12
		// bytes, so two streams give 6 + 24 = 30.
		return 6 + numberOfStreams * streamList.get(0).length();
	}
	@Override
	public void fillBuffer(ByteBuffer buffer) {
		  buffer.put(this.missGroupId);
		  buffer.put(this.trdTyp);
		  // Count and sequence are truncated to 16 bits on the wire, and parse reads them back
		  // unsigned.
		  buffer.putShort((short)numberOfStreams);
		  buffer.putShort((short)logonMsgSeq);
		for( BcastSubItem bsi : streamList ){
			bsi.fillBuffer(buffer);
		}
	}

	public void addStream(BcastSubItem bsi ){
		this.streamList.add(bsi);
		this.numberOfStreams= streamList.size();
	}
	@Override
	public void parse(ByteBuffer in) {
		this.missGroupId = in.get();
		this.trdTyp  =in.get();
		this.numberOfStreams= in.getUnsignedShort();
		this.logonMsgSeq = in.getUnsignedShort();
		// Clears and refills the list passed to the constructor, so that list must be mutable;
		// addStream needs the same.
		this.streamList.clear();
		for( int i=0;i<this.numberOfStreams;++i ){
			BcastSubItem bsi = new BcastSubItem();
			bsi.parse(in);
			this.streamList.add(bsi);
		}
		
	}
	@Override
	public String toString() {
		return "BcastLogonReqData[missGroupId="+missGroupId+",trdTyp="+trdTyp+",numberOfStreams="+numberOfStreams
				+",logonMsgSeq="+logonMsgSeq+",streams:"+streamList+"]";
	}
	
}

/*
 * Loads exchange reference data from a downloaded byte stream into the shared RefData, ExtRefData,
 * ATPRefData and ExternalRefData singletons, and serves it to the rest of the connection. The
 * constructor registers this object as the FileDataMgr parser; fetchRefData clears the stores and
 * asks FileDataMgr for a platform-specific file. parseFileData splits the bytes into tagged
 * records and stores each one through parseRecord. postProcessFileData then builds the cross-links
 * and set lists from what parsing stored, so it only gives complete results after parsing has
 * finished. Changing the trade date clears all stores and announces the new date as an event.
 */
package sse.ngts.common.plugin.csconn.ref;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.reff.ATPInstrument;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.reff.ExtRefData;
import sse.ngts.common.core.reff.ExternalRefData;
import sse.ngts.common.core.reff.ExternalRefRecord;
import sse.ngts.common.core.reff.IndexInstrExt;
import sse.ngts.common.core.reff.Instrument;
import sse.ngts.common.core.reff.InstrumentExt;
import sse.ngts.common.core.reff.NonTrdInstrExt;
import sse.ngts.common.core.reff.NonTrdInstrument;
import sse.ngts.common.core.reff.RefData;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.CsConnEID;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.filedata.FileDataMgr;
import sse.ngts.common.plugin.csconn.filedata.FileDataParser;

public class RefManager implements FileDataParser {
	
	private static final Logger log = Logger.getLogger(RefManager.class);
	public static final String TRADE_DATE_PATTERN = "yyyyMMdd";
	
	/**
	 * Byte length of each record body that follows its one-byte table code; parseFileData steps by
	 * these values, so each must equal what the matching parseData reads, or every later record is
	 * read from the wrong offset.
	 */
	private static final int FIELDS_LENGTH_INSTRUMENT = 19;
	private static final int FIELDS_LENGTH_NONTRDINSTRUMENT = 15;
	private static final int FIELDS_LENGTH_INSTRUMENT_EXT = 21;
	private static final int FIELDS_LENGTH_INDEX_EXT = 19;
	private static final int FIELDS_LENGTH_NONTRDINSTRUMENT_EXT = 14;
	private static final int FIELDS_LENGTH_ATPINSTRUMENT = 21;
	private static final int FIELDS_LENGTH_DTPINSTRUMENT = 23;
	private static final int FIELDS_LENGTH_BCASTINSTRUMENT = 7;
	
	/**
	 * Chunk size used when reading the whole input stream into memory.
	 */
	private static final int LENGTH_BUFFER = 1024;
	
	//去掉前导0时的正则表达式
	private static Pattern PATTERN_LEADING_ZERO = Pattern.compile("0*(0|[1-9][0-9]*)");
	
	/**
	 * First byte of every record; parseRecord and parseFileData both switch on these, and any byte
	 * without its own case is read as an external reference record.
	 */
	public static final byte TABIDCOD_INSTRUMENT = 0x33;
	public static final byte TABIDCOD_NONTRDINSTRUMENT = 0x32;
	public static final byte TABIDCOD_INSTRUMENT_EXT = 0x54;
	public static final byte TABIDCOD_INDEX_EXT = 0x58;
	public static final byte TABIDCOD_NONTRDINSTRUMENT_EXT = 0x4E;
	public static final byte TABIDCOD_ATPINSTRUMENT = 65;
	public static final byte TABIDCOD_BCASTTYPE = 66;
	/**
	 * These five codes are skipped: their body length is 0 and parseRecord stores nothing, so only
	 * the code byte itself is consumed.
	 */
	public static final byte TABIDCOD_GTS = 67;
	public static final byte TABIDCOD_RESERVED_D = 68;
	public static final byte TABIDCOD_RESERVED_E = 69;
	public static final byte TABIDCOD_RESERVED_F = 70;
	public static final byte TABIDCOD_RESERVED_G = 71;
	
	private FileDataMgr fileMgr = null;

	//单实例
	private static RefManager mgr = new RefManager();	
	/**
	 * Eagerly created singleton; creating it is what registers this parser with FileDataMgr.
	 */
	public static RefManager getInstance() {
		return mgr;
	}	
	/**
	 * Starts empty, so getFormattedTradeDate returns "" until setTradeDate is called.
	 */
	private String tradeDate = "";

	// 参考数据
	private RefData ref;
	private ExtRefData extRef;
	private ATPRefData atpRef;
	private ExternalRefData externalRefData;
	
	
	private RefManager(){
		// 单实例
		fileMgr = FileDataMgr.getInstance();
		fileMgr.setFileDataParser(this);
		
		// 创建参考数据子对象
		// 在参考数据转载完成后，可以通过该单例访问所有的参考数据
		ref = RefData.getInstance();
		extRef = ExtRefData.getInstance();
		atpRef = ATPRefData.getInstance();
		externalRefData = ExternalRefData.getInstance();
	}
	
	/**
	 * Synchronized like the other state-changing methods, so it cannot interleave with a fetch or
	 * reset.
	 */
	public synchronized void init(ICsConnection conn, int retryTimes){
		fileMgr.init(conn, retryTimes);
	}
	
	public RefData getRef(){
		return ref;
	}
	
	public ExtRefData getExtRef(){
		return extRef;
	}
	
	public ATPRefData getAtpRef(){
		return atpRef;
	}
	
	public ExternalRefData getExternalRefData(){
		return externalRefData;
	}
	
	/* 格式化的交易日期，yyyy-MM-dd */
	public String getFormattedTradeDate() {
		// An eight-character yyyyMMdd value becomes yyyy-MM-dd; shorter values come back
		// unchanged, and characters past the eighth stay in the day part.
		if (null != tradeDate && tradeDate.length() >= 8) {
			return tradeDate.substring(0, 4) + "-" + tradeDate.substring(4, 6)
					+ "-" + tradeDate.substring(6);
		} else
			return tradeDate;
	}
	
	/* 原始的交易日期，yyyyMMdd */
	public String getTradeDate() {
		return tradeDate;
	}
	
	/* 转成更易于使用的交易日期，yyyyMMdd */
	public Date getTradeDateFormat(){
		Date trDate;
		// Returns null instead of throwing when the date is missing or unparseable; a new
		// formatter per call is used because SimpleDateFormat is not thread-safe.
		if(!ValidityUtil.isValid(tradeDate)){
			log.error("the tradeDate=null");
			return null;
		}
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(TRADE_DATE_PATTERN);
			trDate = formatter.parse(tradeDate);
		} catch (ParseException e) {
			log.error("Parse Trade date has exception, the tradeDate=" + tradeDate + " : ", e);
			return null;
		}
		return trDate;
	}
	
	/* 设置交易日期 */
	public synchronized void setTradeDate(String tradeDate){
		// Setting the same date again is a no-op, with no reset and no event; any other value,
		// null included, clears all reference data before EID_UPD_EXCH_DATE is fired with the new
		// date.
		if (this.tradeDate != null && this.tradeDate.equals(tradeDate)) {
			return;
		}
		this.tradeDate = tradeDate;
		reset();
		
		// 发布事件
		Event e = new SimpleEvent(CsConnEID.EID_UPD_EXCH_DATE, tradeDate, null, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(e);
		
	}
	
	/**
	 * 重设参考数据
	 */
	public synchronized void reset(){
		ref.reset();
		extRef.reset();
		atpRef.reset();
		externalRefData.reset();
		fileMgr.reset();
	}
	
	/**
	 * With no market, a set id is valid if RefData or the ATP set list holds it; with a market,
	 * only that market's RefData list is checked and ATP sets are ignored.
	 */
	public boolean isValidSetId(String mktId, short setId) {
		boolean valid = false;
		if (mktId == null) {
			// 不指定市场，直接使用setId判断
			for (Short set : ref.getAllSetId()) {
				if (setId == set) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				for (Short set : atpRef.getAtpSetList()) {
					if (setId == set) {
						valid = true;
						break;
					}
				}
			}
		} else {
			// 从特定市场的setId列表中检查
			for (Short set : ref.getSetIdList(mktId)) {
				if (setId == set) {
					valid = true;
					break;
				}
			}
		}
		return valid;
	}
	
	/**
	 * The offset points at the first byte after the table code; each parseData reads its record
	 * from there.
	 */
	private void parseRecord(byte tabIdCod, byte[] record, int offset){
		switch(tabIdCod){
		case TABIDCOD_NONTRDINSTRUMENT:
			NonTrdInstrument tmpNt = NonTrdInstrument.parseData(record, offset);
			// Non-trading instruments are indexed twice, by ISIN plus business type and by old
			// instrument id plus buy code; the counter counts records read, not distinct keys.
			ref.getNonInstruByIsin().put(tmpNt.getNonTrdIsinCod() + tmpNt.getBizTyp(), tmpNt);
			ref.getNonInstruByInstId().put(tmpNt.getOldInstId() + tmpNt.getBuyCod(), tmpNt);
			ref.setNonTrdInstrCount(ref.getNonTrdInstrumentCount() + 1);
			break;
		case TABIDCOD_INSTRUMENT:
			Instrument tempInstr = Instrument.parseData(record, offset);
			ref.getInstrumentByIsin().put(tempInstr.getIsinCod(), tempInstr);
			ref.getInstrumentByInstId().put(tempInstr.getInstId(), tempInstr);
			// The ISIX key is stored without leading zeros, so lookups must strip them the same
			// way.
			ref.getInstrumentByIsix().put(removeLeadingZero(tempInstr.getIsixAscii()), tempInstr);
			ref.setInstrCount(ref.getInstrumentCount() + 1);
			break;
		case TABIDCOD_INSTRUMENT_EXT:
			InstrumentExt tempInstrExt = InstrumentExt.parseData(record, offset);
			// The extension is attached only if its instrument record came earlier in the stream,
			// but it is stored in ExtRefData either way.
			Instrument instr = ref.getInstrumentByInstId().get(tempInstrExt.getInstId());
			if (instr == null) {
				log.warn("Unable to find instrument with instrId " + tempInstrExt.getInstId());
			} else {
				instr.setInstrExt(tempInstrExt);
			}
			extRef.getInstrExtByInstrId().put(tempInstrExt.getInstId(), tempInstrExt);
			break;
		case TABIDCOD_INDEX_EXT:
			IndexInstrExt tempIndexInstrExt = IndexInstrExt.parseData(record, offset);
			extRef.getIndexInstrExtByInstrId().put(tempIndexInstrExt.getInstId(), tempIndexInstrExt);
			break;
		case TABIDCOD_NONTRDINSTRUMENT_EXT:
			NonTrdInstrExt tempNonTrdInstrExt = NonTrdInstrExt.parseData(record, offset);
			extRef.getNonTrdInstrExtByInstrId().put(tempNonTrdInstrExt.getLegInstId(), tempNonTrdInstrExt);
			break;
		case TABIDCOD_ATPINSTRUMENT:
			ATPInstrument tmpATPInstr = ATPInstrument.parseData(record, offset, CsConnContext.getInstance().getPlatform());
			atpRef.addInstr(tmpATPInstr);
			break;
		case TABIDCOD_BCASTTYPE:
			BcastInstrument tmpInstr = BcastInstrument.parseData(record, offset);
			atpRef.addBcastInstr(tmpInstr);
			break;
		case TABIDCOD_GTS:
		case TABIDCOD_RESERVED_D:
		case TABIDCOD_RESERVED_E:
		case TABIDCOD_RESERVED_F:
		case TABIDCOD_RESERVED_G:
			break;
		default:
			ExternalRefRecord r = ExternalRefRecord.parseData(record, offset);
			// The table code byte is kept as a one-character string on the external record.
			r.setTablIdCod(String.valueOf((char)tabIdCod));
			externalRefData.addExternalRefRecord(r);
			break;
		}
	}
	
	
	@Override
	public boolean parseFileData(InputStream is) throws IOException {
		
	    // A null stream reports failure without touching any store.
	    if(is == null){
			return false;
		}

	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    int len = 0;
	    byte[] allData = null;
	    byte[] buffer = new byte[LENGTH_BUFFER];
	    // The whole stream is buffered before parsing because records are located by absolute
	    // index in one array.
	    while ((len = is.read(buffer)) > 0) {
	    	os.write(buffer, 0, len);
	        buffer = new byte[LENGTH_BUFFER];
	    }
	    buffer = null;
	    allData = os.toByteArray();
	    log.info("参考数据字节长度["+allData.length+"]");
	    os.close();
	    
		// Each record is a code byte followed by its body; for example, an instrument record at
		// index 0 is parsed from offset 1 and the next code is read at 1 + 19 = 20.
		byte tabIdCod = TABIDCOD_INSTRUMENT;
		int index = 0;
		int tabNeededLen = 0;
		while (index < allData.length) {
			tabIdCod = allData[index];
			index++;
			switch (tabIdCod) {
			case TABIDCOD_INSTRUMENT:
				tabNeededLen = FIELDS_LENGTH_INSTRUMENT;
				break;
			case TABIDCOD_NONTRDINSTRUMENT:
				tabNeededLen = FIELDS_LENGTH_NONTRDINSTRUMENT;
				break;
			case TABIDCOD_INSTRUMENT_EXT:
				tabNeededLen = FIELDS_LENGTH_INSTRUMENT_EXT;
				break;
			case TABIDCOD_INDEX_EXT:
				tabNeededLen = FIELDS_LENGTH_INDEX_EXT;
				break;
			case TABIDCOD_NONTRDINSTRUMENT_EXT:
				tabNeededLen = FIELDS_LENGTH_NONTRDINSTRUMENT_EXT;
				break;
			case TABIDCOD_ATPINSTRUMENT:
				// Platform value 3 uses the 23-byte layout and every other value the 21-byte one;
				// parseRecord passes the same platform to ATPInstrument.parseData, so both choices
				// must agree.
				if(CsConnContext.getInstance().getPlatform() == 3){
					tabNeededLen = FIELDS_LENGTH_DTPINSTRUMENT;
				}
				else{
					tabNeededLen = FIELDS_LENGTH_ATPINSTRUMENT;
				}
				break;
			case TABIDCOD_BCASTTYPE:
				tabNeededLen = FIELDS_LENGTH_BCASTINSTRUMENT;
			break;
			case TABIDCOD_GTS:
			case TABIDCOD_RESERVED_D:
			case TABIDCOD_RESERVED_E:
			case TABIDCOD_RESERVED_F:
			case TABIDCOD_RESERVED_G:
				tabNeededLen = 0;
			break;
			default:
				log.info("ExternalRefData tabIdCod found in ref data, tabIdCod="+(char)tabIdCod);
				// External records carry their own length, read at the byte after the code.
				tabNeededLen = ExternalRefRecord.getLength(allData, index);
				break;
			}
			// The record is parsed before the index moves past it; for a zero-length code the next
			// byte is read straight away as the next table code.
			parseRecord(tabIdCod, allData, index);
			index += tabNeededLen;
		}
		allData = null;
		return true;
	}
	
	/**
	 * Relies on parseFileData having filled the instrument maps; a non-trading instrument is
	 * linked through its new instrument id and indexed by the base ISIX plus business type, and EC
	 * or ER entries add that ISIX to the ETF set.
	 */
	@Override
	public void postProcessFileData() {
		// 处理非交易标的数据
		Iterator<NonTrdInstrument> it = ref.getNonInstruByIsin().values().iterator();
		NonTrdInstrument nonTrdInstrument = null;
		while (it.hasNext()) {
			nonTrdInstrument = it.next();
			Instrument instr = ref.getInstrumentByInstId().get(nonTrdInstrument.getNewInstId());
			if (instr == null) {
				log.warn("No base instrument found for non-trading instrument " + nonTrdInstrument.getOldInstId());
			} else {
				nonTrdInstrument.setBaseInstrument(instr);
				ref.getNonInstruByIsix().put(removeLeadingZero(instr.getIsixAscii()) + nonTrdInstrument.getBizTyp(), nonTrdInstrument);
				if("EC".equals(nonTrdInstrument.getBizTyp()) || "ER".equals(nonTrdInstrument.getBizTyp())){
					ref.getEtfIsixSet().add(removeLeadingZero(instr.getIsixAscii()));
				}
			}
		}
		//生成Set等信息
		Iterator<Instrument> it1 = ref.getInstrumentByIsin().values().iterator();
		Instrument instr = null;
		String mkt = null;
		List<Short> setList = null;
		while (it1.hasNext()) {
			instr = it1.next();
			mkt = instr.getMktId();
			setList = ref.getMktToSetMap().get(mkt);
			if (setList == null) {
				ref.getMarketList().add(mkt);
				setList = new ArrayList<Short>();
				setList.add(instr.getSetId());
				ref.setSetCount(ref.getSetCount() + 1);
				ref.getMktToSetMap().put(mkt, setList);
			} else {
				if (!setList.contains(instr.getSetId())) {
					setList.add(instr.getSetId());
					ref.setSetCount(ref.getSetCount() + 1);
				}
			}
		}
		
		// 生成ntrout的引用
		ref.setNtroutInstr(ref.getInstrumentByInstId().get("NTROUT"));
		if (ref.getNtroutInstr() == null) {
			log.warn("Instrument NTROUT not found");
		}
		// The ATP set list gathers routing set ids from ATP instruments here and from broadcast
		// instruments below, with addAtpSetList dropping duplicates.
		Iterator<ATPInstrument> it2 = atpRef.getAtpInstrMap().values().iterator();
		ATPInstrument atpInstr = null;
		while(it2.hasNext()){
			atpInstr = it2.next();
			this.addAtpSetList(atpInstr.getRoutSetId());
		}
		
		// 打印汇总信息
		log.info("Instrument: " + ref.getInstrumentCount());
		log.info("NonTrdInstrument: " + ref.getNonTrdInstrumentCount());
		log.info("ATPInstrument: " + atpRef.getAtpInstrumentCount());
		log.info("BcastInstrument: " + atpRef.getBcastInstrumentCount());
		log.info("Market: " + ref.getMarketList());
		
		// 打印详细内容
		log.info(" ------ Ref Data, ATP Instrument table: ----------");
		// Each ATP instrument is logged at debug level and each broadcast entry at info level; the
		// broadcast loop also adds routing sets, so it must stay.
		Iterator<ATPInstrument> it3 =  atpRef.getAtpInstrMap().values().iterator();
		while(it3.hasNext()){
			atpInstr = it3.next();
			log.debug(atpInstr);
		}
		
		BcastInstrument bcastInstr = null;
		log.info(" ------ Ref Data, BcastInstrument table: ----------");
		Iterator<BcastInstrument> it4 =  atpRef.getBcastInstrMap().values().iterator();
		while(it4.hasNext()){
			bcastInstr = it4.next();
			this.addAtpSetList(bcastInstr.getRoutSetid());
			log.info("BcastInstrument: BcastType["+bcastInstr.getBcastType()+"]HasBcast["+bcastInstr.hasBcast()+"]BcastPullAndPushMode[" + bcastInstr.isBcastPullAndPushMode()+"]BcastShared["+bcastInstr.isBcastShared()+"]routset[" + bcastInstr.getRoutSetid() + "]");
		}
		
		log.info(" ------ Ref Data, print end ----------");
	
	}
	
	/**
	 * Keeps one final digit, so "00120" becomes "120" and "000" becomes "0"; every run of digits
	 * in the text is handled, and an empty string stays empty.
	 */
	private String removeLeadingZero(String text){
		return PATTERN_LEADING_ZERO.matcher(text).replaceAll("$1");
	}
	
	private void addAtpSetList(short setid){
		List<Short> setList = atpRef.getAtpSetList();
		// The short is boxed to a Short, so contains compares by value.
		if(!setList.contains(setid)){
			setList.add(setid);
			log.info("set list add:"+setid);
		}
	}
	
	public synchronized boolean fetchRefData(String sessionId) {
		// Returns true at once if a fetch has already finished; otherwise it clears all stores and
		// requests PREQRF for platform 0, PREQST for platform 1, and PREQSP for any other value,
		// returning what fetchFile reports.
		if (fileMgr.getStatus() == FileDataMgr.FETCH_STATUS_FINISHED) {
			//参考数据已加载
			return true;
		}
		// 清空所有参考数据
		this.reset();
		if(CsConnContext.getInstance().getPlatform() == 0){
			return fileMgr.fetchFile("PREQRF", sessionId);
		}
		else if(CsConnContext.getInstance().getPlatform() == 1){
			return fileMgr.fetchFile("PREQST", sessionId);
		}
		else  {
			return fileMgr.fetchFile("PREQSP", sessionId);
		}
	}
	
	/**
	 * 下载参考数据，在不通过事件触发的情况下，
	 * 可以主动获取参考数据
	 */
	public synchronized boolean fetchRefData(String sessionId, int timeout) {
		// Same flow as the overload above, with the timeout passed through to fetchFile.
		if (fileMgr.getStatus() == FileDataMgr.FETCH_STATUS_FINISHED) {
			//参考数据已加载
			return true;
		}
		// 清空所有参考数据
		this.reset();
		if(CsConnContext.getInstance().getPlatform() == 0){
			return fileMgr.fetchFile("PREQRF", sessionId, timeout);
		}
		else if(CsConnContext.getInstance().getPlatform() == 1){
			return fileMgr.fetchFile("PREQST", sessionId, timeout);
		}
		else  {
			return fileMgr.fetchFile("PREQSP", sessionId, timeout);
		}
	}
}

/*
 * Moves the external reference records held by RefManager into a database table, and performs the
 * start-of-day backup and clearing of that table. saveExternalRefData first checks that the table
 * holds only current-trade-date rows. It then truncates the table and inserts the records in
 * batches, with IDs continuing from the current maximum; a batch that fails is put back at the
 * front of the record list. dailyClear exports the table in 5000-ID ranges to an archive text
 * file, then truncates it. Both methods connect through the JDBCPersistence singleton, report
 * progress by firing SimpleEvents on the chain, and disconnect in a finally block.
 */
package sse.ngts.ezstep.plugin.app.ref;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.model.Entity;
import sse.ngts.common.core.reff.ExternalRefRecord;
import sse.ngts.common.core.util.FileUtil;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExternalRefData;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;

public class EzStepRefManager
{
    private static final Logger log = Logger.getLogger(EzStepRefManager.class);
    /**
     * The instance is created eagerly at class load, so getInstance needs no locking.
     */
    private static EzStepRefManager instance = new EzStepRefManager();

    public static EzStepRefManager getInstance()
    {
        return instance;
    }

    /**
     * 保存外部参考数据至数据库
     * 
     * @param controller 控制器，为空时不保存
     * @throws Throwable
     */
    public synchronized void saveExternalRefData(Controller controller) throws Throwable
    {
        // A null controller returns without opening a connection or touching the record list.
        if (controller == null)
        {
            return;
        }
        // Records are removed from this list as they are saved. On failure, the unsaved batch is
        // reinserted at its head.
        List<ExternalRefRecord> list = RefManager.getInstance().getExternalRefData().getDataList();
        if (!ValidityUtil.isValid(list))
        {
            return;
        }
        log.info("The size=[" + list.size() + "] ExternalRefData need save to database");
        IPersistence persistence = null;
        // 标记处理失败的外部参考记录
        List<ExternalRefRecord> failureList = new ArrayList<ExternalRefRecord>();
        // 数据转换 model-->entity
        List<Entity> saveList = new ArrayList<Entity>();
        try
        {
            persistence = connectDB();
            // 检查数据库表
            if (!preCheck(persistence, controller))
            {
                log.warn(controller.getName() + " logout due to check failed");
                throw new Exception("检查外部参考数据库失败，详细请参考日志.");
            }
            persistence.truncate(null, ExternalRefData.class);

            // New IDs continue from the current maximum: with max 10, three records receive 11, 12
            // and 13.
            int maxId = persistence.getMaxExternalRefDataId();
            log.debug("The ExternalRefRecord current max id = " + maxId);

            while (!list.isEmpty())
            {
                // 每批最多取出DbTrdDumpUnit条记录
                for (int i = 0; !list.isEmpty() && i < EzStepConfig.getInstance().getDbTrdDumpUnit(); i++)
                {
                    ExternalRefRecord refRecord = list.remove(0);
                    // The record is tracked as unsaved before conversion, so a throw from convert
                    // or insert still lets it be restored.
                    failureList.add(refRecord);
                    maxId++;
                    saveList.add(convert(maxId, refRecord));
                }
                persistence.insert(controller.getPbu(), saveList);
                // Both lists are cleared only after a successful insert, so failureList always
                // holds exactly the batch not yet saved.
                failureList.clear();
                saveList.clear();
            }
        }
        catch (Throwable t)
        {
            log.error("Save ExternalRefData has error", t);
            // Reinserting at index 0 keeps the original order: if batch r1..r3 failed, the list
            // again starts r1, r2, r3 followed by the untouched rest.
            list.addAll(0, failureList);
            throw t;
        }
        finally
        {
            try
            {
                // Disconnect errors are only logged, so they cannot replace the throwable already
                // propagating from the try block.
                disconnectDB(persistence);
            }
            catch (Throwable e)
            {
                log.error("ExternalRefData Fail to close to database :", e);
            }
        }
    }

    /**
     * Returns true only when the table has no rows outside the current trade date. A null
     * persistence is a programming error and throws, while a null controller just fails the check.
     */
    private boolean preCheck(IPersistence persistence, Controller controller)
    {
        if (persistence == null)
        {
            throw new IllegalArgumentException("Persistence is null");
        }
        if (controller == null)
        {
            log.warn("preCheck fail, controller is null ");
            return false;
        }
        // Two events are fired before the check: a log message and one carrying PBU.Work.CHECK_DB
        // for this controller.
        Event event = new SimpleEvent(200001111, null, controller.getName(), "开始检查外部参考数据表");
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        event = new SimpleEvent(200000011, PBU.Work.CHECK_DB, controller.getName(), null);
        ChainServiceImpl.getInstance().getChain().fireEvent(event);

        try
        {
            BrokerDbConn bdc = PbuConfigManager.getInstance().getPubDataDbConnection();
            // Counts rows whose trade date differs from RefManager's formatted trade date.
            int count = persistence.countByNotTrdDate(null, ExternalRefData.class, RefManager.getInstance()
                    .getTradeDateFormat());
            // Even one leftover row from another day fails the check with errorCode 3001, so stale
            // data is never truncated unnoticed by saveExternalRefData.
            if (count > 0)
            {
                String result = "数据库表" + bdc.getExternalRefDataTable() + "中有非本日数据，当前交易日为"
                        + RefManager.getInstance().getTradeDate();
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", LogObject.Type.LOCAL_ERROR);
                data.put("errorCode", 3001);
                event = new SimpleEvent(200001111, data, controller.getName(), "检查外部参考数据表失败:" + result);
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                return false;
            }
            else
            {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("type", LogObject.Type.INFO);
                event = new SimpleEvent(200001111, data, controller.getName(), "检查外部参考数据表成功");
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                return true;
            }
        }
        catch (Throwable t)
        {
            // Any error during the check is reported on two events with code 3000 and logged. It
            // becomes a false result rather than propagating, so the caller raises its own
            // exception.
            String msg = "检查外部参考数据表失败:" + (t.getMessage() == null ? "" : t.getMessage());

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.LOCAL_ERROR);
            data.put("errorCode", 3000);
            String name = controller.getName();
            event = new SimpleEvent(200001111, data, name, msg);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            event = new SimpleEvent(200000010, 3000, name, msg);
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            log.error("externalRefData Fail to preCheck: ", t);

            return false;
        }
    }

    /**
     * 连接至数据库
     * 
     * @return
     * @throws Throwable
     */
    private IPersistence connectDB() throws Throwable
    {
        // Each public operation connects through the shared persistence instance and pairs this
        // call with disconnectDB in its finally block.
        IPersistence persistence = JDBCPersistence.getInstance();
        persistence.connect();
        return persistence;
    }

    /**
     * 关闭与数据库的连接
     * 
     * @param persistence
     * @throws Throwable
     */
    private void disconnectDB(IPersistence persistence) throws Throwable
    {
        if (persistence != null)
        {
            persistence.disconnect();
        }
    }

    /**
     * <p>
     * 转换数据模型
     * </p>
     * 
     * @param id
     * @param beRecord
     * @return
     */
    private static ExternalRefData convert(int id, ExternalRefRecord beRecord)
    {
        // A null record yields null, which would then be added to the insert list as is.
        if (beRecord == null)
        {
            return null;
        }

        ExternalRefData rtnObject = new ExternalRefData();

        rtnObject.setId(id);
        rtnObject.setTablIdCod(beRecord.getTablIdCod());
        // The business date comes from RefManager's current trade date, not from the record
        // itself.
        rtnObject.setBizDate(RefManager.getInstance().getTradeDate());
        rtnObject.setText(beRecord.getText());
        rtnObject.setTimeStamp(new Date());// 以本地当前时间为准

        return rtnObject;
    }


    /**
     * 日初清理及备份
     * 
     * @param isQuartz：true:是定时器使用，自动执行，不提示，false:手动执行，提示
     * @return 执行结果
     */
    public String dailyClear(boolean isQuartz)
    {
        // Returns null on success, or a message when the user declines or an error occurs. With
        // isQuartz true, the confirmation dialog is skipped.
        Event event = new SimpleEvent(200001111, null, null, "开始ExternalRefData外部参考数据库日初清理及备份");
        ChainServiceImpl.getInstance().getChain().fireEvent(event);
        IPersistence persistence = null;
        try
        {
            persistence = connectDB();

            BrokerDbConn bdc = PbuConfigManager.getInstance().getPubDataDbConnection();

            Date curDate = RefManager.getInstance().getTradeDateFormat();
            // If no trade date is set, the current local date is used for the count.
            curDate = curDate == null ? new Date() : curDate;
            int count = persistence.countByTrdDate(null, ExternalRefData.class, curDate);
            // Only manual runs ask for confirmation, and only when rows for the current date
            // exist. Any answer other than No continues with backup and clearing.
            if (!isQuartz && count > 0)
            {
                int result = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(),
                        "ExternalRefData" + "存在当日数据，是否确认备份清理?", "确认", JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.NO_OPTION)
                {
                    event = new SimpleEvent(200001111, null, null, "数据库" + bdc.getExternalRefDataTable()
                            + "存在当日数据，确认不做备份清理");
                    ChainServiceImpl.getInstance().getChain().fireEvent(event);

                    return bdc.getExternalRefDataTable() + "存在当日数据，确认不做备份清理";
                }
            }

            event = new SimpleEvent(200001111, null, null, "开始ExternalRefData数据库备份");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

            // The archive file is named from the trade date string, or from the local date when
            // the trade date is not valid.
            String tradeDateStr = ValidityUtil.isValid(RefManager.getInstance().getTradeDate()) ? RefManager
                    .getInstance().getTradeDate() : TimeUtils.getLocalDateStr();// 本地日期
            String filename = "./archive/ezstep_db_externalrefdata_" + tradeDateStr + ".txt";

            int maxID = persistence.getMaxExternalRefDataId();
            // 按每5000条分批导出的批次数
            count = (maxID % 5000) == 0 ? (maxID / 5000) : (maxID / 5000 + 1);
            int fromReq = 0, toReq = 0;
            boolean append = true;

            // An empty table still produces an archive file, so one exists for every run that
            // reaches this point.
            if (maxID == 0)
            {
                File f = new File(filename);
                if (!f.exists())
                {
                    f.createNewFile();
                }

            }
            else
            {
                while (count > 0 && maxID > 0)
                {
                    count--;
                    fromReq = toReq;
                    // The upper bound is capped at maxID so the last range stops at the highest
                    // ID.
                    toReq = 5000 + toReq > maxID ? maxID : (5000 + toReq);

                    List<List<?>> list = persistence.query(null, ExternalRefData.class, fromReq, toReq);
                    if (list.size() > 0)
                    {
                        // Writing in append mode keeps content already in the file and adds each
                        // range after it.
                        FileUtil.write(list, filename, append);
                        append = true;
                    }
                }
            }
            log.info(ExternalRefData.class.getSimpleName() + "备份成功");

            event = new SimpleEvent(200001111, null, null, "开始ExternalRefData数据库清理");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            // Truncation runs only after every range has been written; an exception during export
            // jumps to the catch block and leaves the table intact.
            persistence.truncate(null, ExternalRefData.class);
            log.info(ExternalRefData.class.getSimpleName() + "清理成功");

            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.INFO);
            event = new SimpleEvent(200001111, data, null, "数据库" + bdc.getExternalRefDataTable() + "日初备份及清理成功");
            ChainServiceImpl.getInstance().getChain().fireEvent(event);

        }
        catch (Throwable t)
        {
            // Failure is reported on a log event with errorCode 3002 and a second event with code
            // 3000. The message is also returned to the caller instead of the exception being
            // rethrown.
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("type", LogObject.Type.LOCAL_ERROR);
            data.put("errorCode", 3002);
            event = new SimpleEvent(200001111, data, null, "数据库日初清理失败:"
                    + (t.getMessage() == null ? "" : t.getMessage()));
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            event = new SimpleEvent(200000010, 3000, null, "数据库日初备份及清理失败:"
                    + (t.getMessage() == null ? "" : t.getMessage()));
            ChainServiceImpl.getInstance().getChain().fireEvent(event);
            log.error("ExternalRefData Fail to clear database: ", t);
            return "数据库日初备份及清理失败:" + t.getMessage();
        }
        finally
        {
            try
            {
                disconnectDB(persistence);
            }
            catch (Throwable e)
            {
                log.error("ExternalRefData Fail to close to database :", e);
            }
        }

        // A null return signals that backup and clearing both completed.
        return null;
    }

}

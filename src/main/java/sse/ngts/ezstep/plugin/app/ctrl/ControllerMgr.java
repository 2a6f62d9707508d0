/*
 * Keeps one controller per PBU name in a static map, creating missing ones through
 * ControllerFactory with the platform from the user context. Lookups by name, PbuConfig or PBU all
 * end in the same map, and only getController(PBU, true) adds entries. The listing methods filter
 * the map by PBU status RUN, or RUN and INIT. Every public method is synchronized on the class, so
 * the check-then-create in getController(PBU, boolean) cannot build two controllers for one name
 * through these methods.
 */
package sse.ngts.ezstep.plugin.app.ctrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sse.ngts.ezstep.core.EnvMgr;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.PbuConfig;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 进程产品置管理类
 */
public class ControllerMgr {

    /**
     * Keyed by PBU name; this class never removes entries.
     */
    private static Map<String, Controller> maps = new ConcurrentHashMap<String, Controller>();

    private ControllerMgr() {
    }

    /**
     * 根据名字获取产品对象
     */
    public synchronized static Controller getController(String pbuName) {
        if (pbuName == null) return null;
        return maps.get(pbuName);
    }

    /**
     * 根据PBU配置，获取产品对象
     *
     * @param pbuConfig
     */
    public synchronized static Controller getController(PbuConfig pbuConfig) {
        if (pbuConfig == null) return null;
        // Resolves the PBU registered under the config's name; if there is none, the null check in
        // getController(PBU, boolean) returns null.
        PBU pbu = PbuConfigManager.getInstance().getPbu(pbuConfig.getName());
        return getController(pbu);
    }

    /**
     * 获取指定PBU的实体
     */
    public synchronized static Controller getController(PBU pbu) {
        // The plain lookup never creates a controller.
        return getController(pbu, false);
    }

    /**
     * 获取指定PBU的实体
     *
     * @param pbu
     * @param create 如果不存在，自动创建
     */
    public synchronized static Controller getController(PBU pbu, boolean create) {
        if (pbu == null) return null;

        // An existing entry is returned whatever the create flag says.
        if (maps.get(pbu.getName()) != null) return maps.get(pbu.getName());

        Controller controller = null;
        if (create) {
            controller = ControllerFactory.createController(EnvMgr.getInstance().getUserContext().getPlatform(), pbu);
        }

        // Null when create is false or the factory returns null; nothing is stored then.
        if (controller == null) return null;

        maps.put(pbu.getName(), controller);

        return controller;
    }

    /**
     * 获取所有的PBU
     *
     * @return 没有数据返回null
     */
    public synchronized static Collection<Controller> getControllers() {
        // An empty map gives null rather than an empty collection; otherwise the map's live values
        // view is returned, not a copy.
        if (maps.size() <= 0) return null;
        return maps.values();
    }

    /**
     * 获取所有正在运行的PBU
     */
    public synchronized static Collection<Controller> getRunningControllers() {
        // Always returns a new list, empty when no controllers exist or none is running.
        List<Controller> allRunningCtrl = new ArrayList<Controller>();
        Collection<Controller> allCtrl = getControllers();
        if (allCtrl != null) {
            for (Controller mc : allCtrl) {
                if (mc.getStatus() == PBU.Status.RUN) {
                    allRunningCtrl.add(mc);
                }
            }
            return allRunningCtrl;
        }
        return allRunningCtrl;
    }

    /**
     * 获取所有正在运行的或者正在初始化的PBU
     */
    public synchronized static Collection<Controller> getInitOrRunningControllers() {
        List<Controller> allInitOrRunningCtrl = new ArrayList<Controller>();
        Collection<Controller> allCtrl = getControllers();
        if (allCtrl != null) {
            for (Controller mc : allCtrl) {
                // INIT is included here, so controllers still starting up are listed together with
                // running ones.
                if (mc.getStatus() == PBU.Status.RUN || mc.getStatus() == PBU.Status.INIT) {
                    allInitOrRunningCtrl.add(mc);
                }
            }
            return allInitOrRunningCtrl;
        }
        return allInitOrRunningCtrl;
    }

}

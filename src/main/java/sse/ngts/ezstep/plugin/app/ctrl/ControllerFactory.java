/*
 * Maps a platform code to a controller: 0 builds a BMPController, 1 to 4 build an ATPController,
 * and any other code or a null PBU yields null.
 */
package sse.ngts.ezstep.plugin.app.ctrl;

import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.atp.ATPController;
import sse.ngts.ezstep.plugin.app.ctrl.bmp.BMPController;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * 产品工厂
 */
public class ControllerFactory {

    /**
     * 根据平台不同，创建不同的产品实体
     */
    public static Controller createController(int platform, PBU pbu) {
        if (pbu == null) return null;

        switch (platform) {
            case 0:
                return new BMPController(pbu);
            case 1:
            case 2:
            case 3:
            case 4:
                return new ATPController(pbu);
            // ControllerMgr treats this null as no controller and caches nothing.
            default:
                return null;
        }
    }

}

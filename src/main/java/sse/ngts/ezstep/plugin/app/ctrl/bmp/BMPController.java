package sse.ngts.ezstep.plugin.app.ctrl.bmp;

import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.def.DefaultController;

public class BMPController extends DefaultController {

    public BMPController(PBU pbu) {
        super(pbu);
    }
    
}

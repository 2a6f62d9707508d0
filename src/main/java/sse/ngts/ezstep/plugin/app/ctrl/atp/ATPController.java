/*
 * Controller that puts an ATPRequester in place of whatever requester the DefaultController
 * constructor left behind, firing that old requester's disposables first.
 */
package sse.ngts.ezstep.plugin.app.ctrl.atp;

import sse.ngts.common.core.dispose.DisposeUtil;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.plugin.app.ctrl.def.DefaultController;

public class ATPController extends DefaultController {
    
    public ATPController(PBU pbu) {
        super(pbu);
        
        if (requester != null) {
            DisposeUtil.fireAllDisposable(requester);
        }
        requester = new ATPRequester(this);
    }
    
}

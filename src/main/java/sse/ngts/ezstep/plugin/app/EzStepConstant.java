/*
 * Gathers the constants of five interfaces into one class, so code can reach all of them through a
 * single type.
 */
package sse.ngts.ezstep.plugin.app;

import sse.ngts.common.core.biz.BizConstant;
import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.CsConnConstant;
import sse.ngts.common.plugin.view.ui.swing.UIConstant;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;

public class EzStepConstant implements BizConstant, NgtsConstant, CsConnConstant, UIConstant, EzSTEPCoreConstant {

}

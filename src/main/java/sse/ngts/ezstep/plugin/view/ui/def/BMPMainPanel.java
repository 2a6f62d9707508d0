/*
 * MainPanel subtype that MainPanelFactory returns for platform 0.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

public class BMPMainPanel extends MainPanel {

    private static final long serialVersionUID = 4975523350524021870L;

}

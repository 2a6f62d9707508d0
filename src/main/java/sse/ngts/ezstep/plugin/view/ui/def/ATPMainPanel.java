/*
 * MainPanel subtype that MainPanelFactory returns for platforms 1 to 4.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

public class ATPMainPanel extends MainPanel {

    private static final long serialVersionUID = -3218286223040464243L;

}

/*
 * Base type for the main panel variants that MainPanelFactory builds; subclasses supply two init
 * steps and expose their PBU table and console panels.
 */
package sse.ngts.ezstep.plugin.view.ui;

import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.ezstep.plugin.view.ui.def.PbuTablePanel;
import sse.ngts.ezstep.plugin.view.ui.def.console.ConsolePanel;

public abstract class AbstractMainPanel extends JEzPanel {
    private static final long serialVersionUID = -7511845682347415758L;

    public abstract void init();

    public abstract void postInit();

    public abstract PbuTablePanel getPbuTablePanel();

    public abstract ConsolePanel getConsolePanel();

}

/*
 * Builds a forced-logout form for one configured PBU: a combo box of PBUs behind a placeholder and
 * a password field whose document gets a maximum length, or a message panel when no PBU is
 * configured. showAsDialog wraps the panel in a dialog and routes button ids to perform, where id
 * 2 triggers doOk. doOk checks that a PBU is chosen and a password typed, then fires chain event
 * 200000020 in a background job with the PBU and password in a shared map. When the job ends, done
 * reads "result" and "message" from that map and shows a success or failure message naming the
 * PBU.
 */
package sse.ngts.ezstep.plugin.view.ui.def;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.common.plugin.view.ui.swing.SwingCommon;
import sse.ngts.common.plugin.view.ui.swing.combobox.JEzComboBox;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialog;
import sse.ngts.common.plugin.view.ui.swing.dialog.JEzDialogInterface;
import sse.ngts.common.plugin.view.ui.swing.pane.JEzPanel;
import sse.ngts.common.plugin.view.ui.swing.text.SimpleDocument;
import sse.ngts.common.plugin.view.ui.swing.thread.TimeConsumeJob;
import sse.ngts.common.plugin.view.ui.swing.thread.WaitDialogProgress;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.PBU;

public class ForceLogoutPanel extends JEzPanel implements JEzDialogInterface{

    private static final long serialVersionUID = -9108941231531465230L;
    
    /**
     * Stays null when no PBU is configured, because only consturctCentrePanel creates it; doOk
     * returns early in that case.
     */
    private JEzComboBox pbuText;
    /**
     * Created together with pbuText, so it is non-null whenever pbuText is; doOk reads it only
     * after the pbuText checks.
     */
    private JPasswordField passwordText;

    
    /**
     * 构造函数
     */
    public ForceLogoutPanel() {
        // init runs here, so both fields are set, or left null, before the dialog can call
        // perform.
        init();
    }

    /**
     * 初始化
     */
    private void init(){
        //设置布局
        setLayout(new BorderLayout());
        
        //构造主面板
        JPanel centerPanel = consturctCentrePanel();
        
        //构造按钮面板
        JPanel southPanel = consturctSouthPanel();
        
        //添加到本面板内
        add(centerPanel, BorderLayout.CENTER);
        add(southPanel, BorderLayout.SOUTH);
    }
    
    /**
     * 构造主面板
     * @return 面板
     */
    private JPanel consturctCentrePanel(){
        List<PBU> pbus = PbuConfigManager.getInstance().getPbus();
        
        // With a null or empty list only a message panel is returned, leaving both fields null.
        if (pbus!=null && pbus.size()>0) {
            JPanel pane = new JEzPanel(new GridBagLayout());
            pane.setBorder(BorderFactory.createTitledBorder("强制注销"));
            
            JLabel pbuLabel = new JLabel("交易员:");
            pbuText = new JEzComboBox();
            
            // The placeholder is a String, so the instanceof PBU check in doOk rejects it with the
            // same message as an empty selection.
            pbuText.addItem("-- 请选择 --");
            
            //获取PBU项
            for (PBU pbu : pbus) {
                pbuText.addItem(pbu);
            }
            
            JLabel pbuLabelDesc = new JLabel("(*请选择要注销的交易员)");
            pbuLabelDesc.setForeground(Color.red);
            
            
            //口令
            JLabel passwordLabel = new JLabel("口令:");
            passwordText = new JPasswordField();
            SimpleDocument pwDoc = new SimpleDocument();
            // setMaxLength(8) is applied to this password's document, whereas the cleanup panel's
            // database password field is given no length.
            pwDoc.setMaxLength(8);
            passwordText.setDocument(pwDoc);
            
            JLabel passwordLabelDesc = new JLabel("(*请输入口令)");
            passwordLabelDesc.setForeground(Color.red);
            
            // Grid columns are 0 label, 1 input, 2 red hint, weighted 0.1, 0.6 and 0.1 so the
            // input takes most extra width; row 0 holds the PBU, row 1 the password.
            pane.add(pbuLabel,
                    new GridBagConstraints(0,
                            0,
                            1,
                            1,
                            0.1,
                            0,
                            GridBagConstraints.EAST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            pane.add(pbuText,
                    new GridBagConstraints(1,
                            0,
                            1,
                            1,
                            0.6,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            pane.add(pbuLabelDesc,
                    new GridBagConstraints(2,
                            0,
                            1,
                            1,
                            0.1,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            
            pane.add(passwordLabel,
                    new GridBagConstraints(0,
                            1,
                            1,
                            1,
                            0.1,
                            0,
                            GridBagConstraints.EAST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            pane.add(passwordText,
                    new GridBagConstraints(1,
                            1,
                            1,
                            1,
                            0.6,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            pane.add(passwordLabelDesc,
                    new GridBagConstraints(2,
                            1,
                            1,
                            1,
                            0.1,
                            0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(2, 2, 2, 2),
                            0,
                            0));
            
            
            // Each selection change clears the password, so a password typed for one PBU is not
            // carried over to another; firing on both deselect and select only clears twice.
            pbuText.addItemListener(new ItemListener() {
                
                @Override
                public void itemStateChanged(ItemEvent e) {
                    //清除已输入的口令
                    passwordText.setText("");
                }
            });
            return pane;
        }
        
        return SwingCommon.constructMessagePanel("没有找到对应的PBU信息");
    }

    /**
     * 构造按钮面板
     * @return 面板
     */
    private JPanel consturctSouthPanel(){
        JPanel pane = new JEzPanel(new BorderLayout());
        
        JLabel label = new JLabel("<html><font color='blue'>&nbsp;*&nbsp;请选择需要强制注销的交易员并输入口令.</font></html>");
        // The preferred 30-pixel height sets the hint row's height; the 100-pixel width is
        // stretched by BorderLayout.
        label.setPreferredSize(new Dimension(100, 30));
        
        pane.add(label, BorderLayout.CENTER);
        return pane;
    }
    
    /**
     * 确定
     */
    private void doOk(){
        //没有PBU信息时只构造了提示面板，没有可注销的交易员
        if (pbuText==null) {
            return;
        }
        
        // A null selection and the placeholder share one error, and focus returns to the combo
        // box.
        if (pbuText.getSelectedItem()==null || !(pbuText.getSelectedItem() instanceof PBU)) {
            JOptionPane.showMessageDialog(this,
                    "请选择要注销的交易员",
                    "错误",
                    JOptionPane.ERROR_MESSAGE);
            
            pbuText.requestFocus();
            
            return;
        }
        
        // The password is checked only after a PBU is chosen, so focus goes to whichever field is
        // wrong first.
        if (!ValidityUtil.isValid(passwordText.getPassword())) {
            JOptionPane.showMessageDialog(this,
                    "请输入交易员口令",
                    "错误",
                    JOptionPane.ERROR_MESSAGE);
            
            passwordText.requestFocus();
            
            return;
        }

        
        //取选中的PBU
        final PBU pbu = (PBU)pbuText.getSelectedItem();
        // The chosen PBU is final so the anonymous job can use it in the event and in its
        // messages; the password goes into the map as a String.
        String password = new String(passwordText.getPassword());
        
        final Map<String,Object> map = new HashMap<String,Object>();
        
        // The event receives "pbu" and "password"; done then looks in the same map for "result"
        // and "message".
        map.put("pbu", pbu);
        map.put("password", password);
        
        final WaitDialogProgress progress = new WaitDialogProgress();
        
        // The wait dialog text names the PBU while doInBackground runs the event; done runs once
        // the job ends.
        progress.startJob(new TimeConsumeJob() {
            @Override
            public Object doInBackground() {
                // Besides the map payload, the PBU's name is passed as the event's third argument.
                Event event = new SimpleEvent(200000020,
                                              map,
                                              pbu.getName(),
                                              null);
                
                ChainServiceImpl.getInstance().getChain().fireEvent(event);
                
                return map;
            }
            
            @Override
            public void done() {
                // done goes on only when the job's value is the Map returned by doInBackground;
                // any other value ends it silently.
                if ((progress.get()==null) || !(progress.get() instanceof Map)) {
                    return;
                }
                
                // No "result" key means nothing was written back into the map, reported as an
                // unknown error.
                if (map.get("result")==null) {
                    JOptionPane.showMessageDialog(ForceLogoutPanel.this,
                            "注销PBU失败，出现未知错误",
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                    
                    return;
                }
                
                boolean result = (Boolean)map.get("result");
                String message = (String)map.get("message");
                
                // Both messages name the PBU in brackets; on failure message is appended, and a
                // null message prints as "null".
                if (result) {
                    JOptionPane.showMessageDialog(ForceLogoutPanel.this,
                            "强制注销["+pbu.getName()+"]成功。",
                            "成功",
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(ForceLogoutPanel.this,
                            "强制注销["+pbu.getName()+"]失败:" + message,
                            "错误",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }, "正在向后台提交强制注销[" + pbu.getName() + "]请求");

    }
    

    @Override
    public boolean perform(int nResourceID) {
        // Id 2, the button relabelled "强制注销", runs doOk and returns false; id 16 returns true;
        // every other id returns false.
        switch (nResourceID) {
            
            //按钮--确定
            case 2:
                
                doOk();
                
                return false;
                
            case 16:
                
                return true;
                
            default:
                
                return false;
        }
    }

    @Override
    public void showAsDialog() {
        // The panel is both the dialog content and the JEzDialogInterface that receives button ids
        // through perform.
        JEzDialog dialog = new JEzDialog(UIManager.getInstance().getFrame(),
                                     this,
                                     this,
                                     18,
                                     "PBU强制注销");
        
        dialog.getButtonInstance(2).setText("强制注销");
        
        // The fixed 380x200 size is set before centerDialog, so centering uses the final size.
        dialog.setSize(new Dimension(380,200));
        
        //移到屏幕中间
        dialog.centerDialog();
        
        //显示对话框
        dialog.setVisible(true);
    }


}

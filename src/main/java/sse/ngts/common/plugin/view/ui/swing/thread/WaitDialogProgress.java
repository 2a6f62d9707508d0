/*
 * Runs a TimeConsumeJob's doInBackground on a SwingWorker thread while a modal, uncloseable dialog
 * with an indeterminate progress bar is shown. The worker's done, on the event thread, stores the
 * result, disposes the dialog and calls the job's done. The finished flag makes showDialog skip
 * the dialog when the job has already ended. On the event thread, startJob blocks inside the modal
 * setVisible until done disposes the dialog; from another thread it only queues the dialog and
 * starts the worker.
 */
package sse.ngts.common.plugin.view.ui.swing.thread;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

import sse.ngts.common.plugin.view.UIManager;

/**
 * 等待对话框：在后台线程执行耗时任务，其间显示一个模态的进度对话框，
 * 任务结束后关闭对话框并在事件线程调用任务的done()。
 * 在事件线程调用startJob时，直到任务结束才返回；在其他线程调用时立即返回。
 */
public class WaitDialogProgress {
	private static final Logger log = Logger.getLogger(WaitDialogProgress.class);

	private final Window owner;
	private final String title;
	private final String message;

	/**
	 * volatile, so threads other than the event thread see the value that done stores.
	 */
	private volatile Object result;
	private JDialog dialog;
	/**
	 * Written in done and read in showDialog, and both run on the event thread.
	 */
	private boolean finished;

	public WaitDialogProgress() {
		this(UIManager.getInstance().getFrame(), "信息", "正在处理中，请稍候...");
	}

	public WaitDialogProgress(Window owner, String title, String message) {
		this.owner = owner;
		this.title = title;
		this.message = message;
	}

	/**
	 * 任务doInBackground()的返回值，任务结束前为null。
	 */
	public Object get() {
		return result;
	}

	public void startJob(TimeConsumeJob job) {
		startJob(job, message);
	}

	public void startJob(final TimeConsumeJob job, final String msg) {
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				// Any Throwable from the job is logged and becomes a null result, so get() in done
				// returns null instead of throwing.
				try {
					return job.doInBackground();
				} catch (Throwable t) {
					log.error("job failed: " + msg, t);
					return null;
				}
			}

			@Override
			protected void done() {
				try {
					result = get();
				} catch (Exception e) {
					log.error("job failed: " + msg, e);
				}
				// Set before dispose, so a showDialog still queued behind this done opens no
				// dialog that nothing would close.
				finished = true;
				if (dialog != null) {
					dialog.dispose();
				}
				job.done();
			}
		};

		// The worker starts first; showDialog then blocks in the modal loop, which keeps
		// dispatching events, including done.
		if (SwingUtilities.isEventDispatchThread()) {
			worker.execute();
			showDialog(msg);
		} else {
			// The dialog is queued before the worker starts; if the job finishes first, the
			// finished flag makes the queued showDialog do nothing.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showDialog(msg);
				}
			});
			worker.execute();
		}
	}

	/**
	 * 在事件线程显示模态对话框，任务已结束时不显示。
	 */
	private void showDialog(String msg) {
		if (finished) {
			return;
		}
		dialog = new JDialog(owner, title, ModalityType.APPLICATION_MODAL);
		// The user cannot close the dialog; only done disposes it.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JPanel pane = new JPanel(new BorderLayout(5, 5));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		pane.add(new JLabel(msg), BorderLayout.CENTER);
		pane.add(bar, BorderLayout.SOUTH);
		dialog.getContentPane().add(pane);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}
}

/*
 * Tests the model-backed table. convertModelToRow looks up each column code on the model and
 * appends the model itself. A concrete panel exports the chosen rows to CSV with a header and
 * quoting, and its clear action removes all rows.
 */
package sse.ngts.common.plugin.view.ui.swing.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import sse.ngts.common.core.model.Model;

public class ModelTablePanelTest {

	public static class Row implements Model {
		private final String name;
		private final int count;

		Row(String name, int count) {
			this.name = name;
			this.count = count;
		}

		public String getName() {
			return name;
		}

		public int getCount() {
			return count;
		}

		/**
		 * Derived value, exposed as the active column through an is-getter.
		 */
		public boolean isActive() {
			return count > 0;
		}
	}

	static class RowTablePanel extends AbstractModelTablePanel<Row> {
		private static final long serialVersionUID = 1L;

		protected String[] getColumnsCodes() {
			return new String[] { "name", "count", "active" };
		}

		protected String[] getColumnsNames() {
			return new String[] { "名称", "数量", "有效" };
		}

		protected int[] getColumnWidths() {
			return new int[] { 80, 40, 40 };
		}
	}

	@Test
	public void convertModelToRowTakesValuesByCodeAndAppendsModel() {
		ModelTableModel<Row> model = new ModelTableModel<Row>(new ArrayList<Row>(), Arrays.asList("a", "b", "c", "d"),
				Arrays.asList("count", "name", "active", "unknown"));
		Row row = new Row("x", 3);
		// Values follow the given code order: 3, "x", true, null for the unknown code, and then
		// the Row object itself.
		assertEquals(Arrays.<Object> asList(3, "x", true, null, row), model.convertModelToRow(row));
	}

	@Test
	public void exportWritesHeldRowsAndClearEmptiesTable() throws Exception {
		final RowTablePanel panel = new RowTablePanel();
		panel.initTable();
		// Rows are added and selected on the event thread because these calls change Swing
		// components.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.addRows(Arrays.asList(new Row("a", 1), new Row("b,\"q\"", 0), new Row("c", 2)));
				panel.getTable().setRowSelectionInterval(1, 1);
			}
		});
		File file = File.createTempFile("export", ".csv");
		file.deleteOnExit();

		panel.export(panel.getTable().getSelectedRows(), file);
		// Only selected row 1 is written after the header. Its comma and quotes force quoting,
		// with the inner quotes doubled.
		assertEquals(Arrays.asList("名称,数量,有效", "\"b,\"\"q\"\"\",0,false"), read(file));

		// Exporting again replaces the file's contents: the header plus three rows gives four
		// lines.
		panel.export(new int[] { 0, 1, 2 }, file);
		List<String> lines = read(file);
		assertEquals(4, lines.size());
		assertEquals("a,1,true", lines.get(1));
		assertEquals("c,2,true", lines.get(3));

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getClearAction().actionPerformed(null);
			}
		});
		// Clearing empties both the held models and the visible table.
		assertTrue(panel.getAllRowsModels().isEmpty());
		assertEquals(0, panel.getTable().getRowCount());
	}

	private static List<String> read(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}
}

/*
 * Wraps one PBU code as a model row, with helpers that convert between plain string lists and row
 * lists.
 */
package sse.ngts.ezstep.core.model;

import java.util.ArrayList;
import java.util.List;

import sse.ngts.common.core.model.Model;

/**
 * 执行报告授权的PBU（5位）。
 */
public class AuthorizedPbu implements Model {
	private String pbu;

	public String getPbu() {
		return pbu;
	}

	public void setPbu(String pbu) {
		this.pbu = pbu;
	}

	/**
	 * Both converters keep the element order and return an empty list for null input.
	 */
	public static List<AuthorizedPbu> toModelList(List<String> pbus) {
		List<AuthorizedPbu> list = new ArrayList<AuthorizedPbu>();
		if (pbus != null) {
			for (String s : pbus) {
				AuthorizedPbu a = new AuthorizedPbu();
				a.setPbu(s);
				list.add(a);
			}
		}
		return list;
	}

	public static List<String> toStringList(List<AuthorizedPbu> pbus) {
		List<String> list = new ArrayList<String>();
		if (pbus != null) {
			for (AuthorizedPbu a : pbus) {
				list.add(a.getPbu());
			}
		}
		return list;
	}
}

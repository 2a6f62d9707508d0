/*
 * Focus policy that cycles through components in the order they were added, ignoring the root
 * container.
 */
package sse.ngts.common.plugin.view.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * 按加入顺序循环切换焦点的策略。
 */
public class SmplFocusTraversalPolicy extends FocusTraversalPolicy {
	private final List<Component> chain = new ArrayList<Component>();

	public void addComponentToFocusChain(Component component) {
		chain.add(component);
	}

	@Override
	public Component getComponentAfter(Container root, Component current) {
		int i = chain.indexOf(current);
		// A component not in the chain gives index -1, so focus moves to the first; after the last
		// it wraps to index 0. Duplicates resolve to the first occurrence.
		return chain.isEmpty() ? null : chain.get((i + 1) % chain.size());
	}

	@Override
	public Component getComponentBefore(Container root, Component current) {
		int i = chain.indexOf(current);
		// Before the first, or from an unknown component, focus wraps to the last.
		return chain.isEmpty() ? null : chain.get(i <= 0 ? chain.size() - 1 : i - 1);
	}

	@Override
	public Component getFirstComponent(Container root) {
		return chain.isEmpty() ? null : chain.get(0);
	}

	@Override
	public Component getLastComponent(Container root) {
		return chain.isEmpty() ? null : chain.get(chain.size() - 1);
	}

	@Override
	public Component getDefaultComponent(Container root) {
		return getFirstComponent(root);
	}
}

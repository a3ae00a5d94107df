/*
 * Message in group CONDITION whose payload is the supplied tree itself, which asDataTree returns
 * unchanged.
 */
package com.norvavo.android.messages;

import com.norvavo.android.common.Tree;

public class ConditionMessage extends BaseMessage {

	@Override
	public String getGroup() {
		return "CONDITION";
	}

	private Tree conditionTree;

	public Tree getConditionTree() {
		return conditionTree;
	}

	/**
	 * Null is rejected here because asDataTree hands this tree out directly.
	 */
	public ConditionMessage(Tree tree) {
		if (tree == null) {
			throw new IllegalArgumentException("Condition tree must not be null");
		}
		conditionTree = tree;
	}

	@Override
	public Tree asDataTree() {
		return conditionTree;
	}
}

package com.fenvaza.userInterface.numbers;

import java.util.HashSet;

/**
 * A node in a tree of number variations. Each node holds an arab number, the converter for its
 * subtree, and its parent so the tree can be walked back toward the root.
 */
public class Arab2EnglishNode {

	private HashSet<Arab2EnglishNode> nextNodes = new HashSet<Arab2EnglishNode>();

	private ArabNumber2EnglishNumberConverter thisNodeLogic; // The logic to do
	// the
	// conversion on
	// all nodes that
	// starts from
	// the "next nodes"

	private Arab2EnglishNode parentNode; // this is needed in order to enable a
	// back traverse

	private int number; // This is the arab number

	public Arab2EnglishNode(int number, ArabNumber2EnglishNumberConverter thisNodeLogic,
			Arab2EnglishNode parentNode) {
		this.number = number;
		this.thisNodeLogic = thisNodeLogic;
		this.parentNode = parentNode;
	}

	/**
	 * Children are kept in a HashSet, so their iteration order is not defined.
	 */
	public void addNextVariation(Arab2EnglishNode nextNode) {
		this.nextNodes.add(nextNode);
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<Arab2EnglishNode> getNextNodes() {
		return this.nextNodes;
	}

	public ArabNumber2EnglishNumberConverter getThisNodeLogic() {
		return this.thisNodeLogic;
	}

	public Arab2EnglishNode getParentNode() {
		return this.parentNode;
	}

	public int getNumber() {
		return this.number;
	}
}

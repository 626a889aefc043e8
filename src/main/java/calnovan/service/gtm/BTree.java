/*
 * Keeps String keys mapped to String values in memory as a B-tree of four-slot nodes. Leaves at
 * height 0 hold key/value entries in key order, and each higher entry holds a separating key and a
 * child node. get and insert descend alike, and a node split during insert passes its new half up
 * until put adds a new root.
 */
package calnovan.service.gtm;

//--- Simple in-memory B-Tree
public class BTree {
    private Node root;// root of the B-Tree
	private int height; // height of the B-Tree
	private int size;

	public BTree() {
		this.root = new Node(0);
	}

	public String get(String k) {

		Node x = root;
		int h = height;
		search:
		while (true) {
			BTreeEntry[] children = x.entries;

			if (h == 0) {
				for (int j = 0; j < x.numEntries; j++) {
					if (k.compareTo(children[j].key) == 0)
						return children[j].value;
				}
				// didn't find key
				return null;
			} else {
				for (int j = 0; j < x.numEntries; j++) {
					// Picks the last entry whose next key exceeds k: with keys b,d,f and k=e, the
					// search descends into d's child.
					if ((j + 1 == x.numEntries) || less(k, children[j + 1].key)) {
						x = children[j].node;
						h--;
						continue search;
					}
				}
				return null;
			}
		}
	}


	public void put(String key, String value) {
		Node u = insert(root, key, value, height);
		// Counted even when the key already exists, because an equal key is added after the
		// existing ones, never replacing them.
		size++;
		if (u == null)
			return;

		// need to split root
		Node t = new Node(2);
		t.entries[0] = new BTreeEntry(root.entries[0].key, null, root);
		t.entries[1] = new BTreeEntry(u.entries[0].key, null, u);
		root = t;
		height++;
	}

	private Node insert(Node h, String key, String value, int ht) {
		int j;
		BTreeEntry t = new BTreeEntry(key, value, null);

		if (ht == 0) {
			for (j = 0; j < h.numEntries; j++) {
				if (less(key, h.entries[j].key))
					break;
			}
		} else {
			for (j = 0; j < h.numEntries; j++) {
				if ((j + 1 == h.numEntries) || less(key, h.entries[j + 1].key)) {
					Node u = insert(h.entries[j++].node, key, value, ht - 1);
					if (u == null)
						return null;
					t.key = u.entries[0].key;
					t.node = u;
					break;
				}
			}
		}

		for (int i = h.numEntries; i > j; i--)
			h.entries[i] = h.entries[i - 1];
		h.entries[j] = t;
		h.numEntries++;
		if (h.numEntries < 4)
			return null;

		// split h into two nodes
		Node split = new Node(2);
		// Keys a,b,c plus d leave a,b here and move c,d into split, whose first key the caller
		// stores.
		h.numEntries = 2;
		for (int i = 0; i < 2; i++)
			split.entries[i] = h.entries[i + 2];
		return split;
	}

	private static boolean less(String k1, String k2) {
		return k1.compareTo(k2) < 0;
	}

	static final class Node {
		int numEntries;
		BTreeEntry[] entries = new BTreeEntry[4];

		private Node(int numEntries) {
			this.numEntries = numEntries;
		}
	}
}

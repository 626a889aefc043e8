package calnovan.service.gtm;

//--- Simple in-memory B-Tree
public class BTree {
    private BTree2 root;// root of the B-Tree
	private int height; // height of the B-Tree
	private int size;

	public BTree() {
		this.root = new BTree2(0, (byte) 0);
	}

	public String get(String k) {

		BTree2 x = root;
		int h = height;
		search:
		while (true) {
			BTreeEntry[] children = x.entries;

			if (h == 0) {
				// Leaf entries are compared for equality only; keys are kept sorted by less() on
				// insert.
				for (int j = 0; j < x.depth; j++) {
					if (k.compareTo(children[j].key) == 0)
						return children[j].value;
				}
				// didn't find key
				return null;
			} else {
				for (int j = 0; j < x.depth; j++) {
					// Descend into child j when k sorts before entry j+1's key, or when j is the
					// last entry.
					if ((j + 1 == x.depth) || less(k, children[j + 1].key)) {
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
		BTree2 u = insert(root, key, value, height);
		// size counts every put, including keys already present, which are added again rather than
		// replaced.
		size++;
		if (u == null)
			return;

		// need to split root
		BTree2 t = new BTree2(2, (byte) 0);
		// The new root's two entries are keyed by the first key of each half, so get descends by
		// comparing with the next entry's key.
		t.entries[0] = new BTreeEntry(root.entries[0].key, null, root);
		t.entries[1] = new BTreeEntry(u.entries[0].key, null, u);
		root = t;
		height++;
	}

	private BTree2 insert(BTree2 h, String key, String value, int ht) {
		int j;
		BTreeEntry t = new BTreeEntry(key, value, null);

		if (ht == 0) {
			for (j = 0; j < h.depth; j++) {
				if (less(key, h.entries[j].key))
					break;
			}
		} else {
			for (j = 0; j < h.depth; j++) {
				if ((j + 1 == h.depth) || less(key, h.entries[j + 1].key)) {
					// j is advanced past the child so the separator for the split node is inserted
					// just after it.
					BTree2 u = insert(h.entries[j++].node, key, value, ht - 1);
					if (u == null)
						return null;
					t.key = u.entries[0].key;
					t.node = u;
					break;
				}
			}
		}

		for (int i = h.depth; i > j; i--)
			h.entries[i] = h.entries[i - 1];
		h.entries[j] = t;
		h.depth++;
		// A node holds at most 3 entries; reaching 4 splits it, keeping entries 0-1 here and
		// moving 2-3 to the returned node.
		if (h.depth < 4)
			return null;

		// split h into two nodes
		BTree2 split = new BTree2(2, (byte) 0);
		h.depth = 2;
		for (int i = 0; i < 2; i++)
			split.entries[i] = h.entries[i + 2];
		return split;
	}

	private static boolean less(String k1, String k2) {
		return k1.compareTo(k2) < 0 ? true : false;
	}

}

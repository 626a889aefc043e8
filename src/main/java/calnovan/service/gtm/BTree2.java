package calnovan.service.gtm;

final class BTree2
{
    int depth;
    /**
     * A node holds at most four entries.
     */
    BTreeEntry[] entries = new BTreeEntry[4];
    private BTree2(int depth) {
        this.depth = depth;
    }

    // package-level access to the private constructor
    BTree2(int depth, byte unused) {
        this(depth);
    }
}

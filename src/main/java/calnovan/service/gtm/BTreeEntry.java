/*
 * Pairs a string key and value with a reference to a BTree.Node.
 */
package calnovan.service.gtm;

final class BTreeEntry
{
    // order key
    String key;
    // value
    String value;
    BTree.Node node;
    public BTreeEntry(String key, String value, BTree.Node node) {
        this.key   = key;
        this.value = value;
        this.node  = node;
    }
}

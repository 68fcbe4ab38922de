package com.milavel.utilities.btree;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A B-tree of fixed-length byte values kept in a data file, so that it can hold more values than
 * fit in memory. Nodes read or changed are held in memory until commitTransaction() writes the
 * changed ones to the file and lets them all go.
 */
public class BTree {

    /**
     * @param nodeSize the bytes of values one node holds, a multiple of valueLength
     * @param valueLength the length in bytes of every value
     */
    public BTree(File dataFile, int nodeSize, int valueLength) throws IOException {
        this.valueLength = valueLength;
        this.maxValues = nodeSize / valueLength;
        // a page holds the leaf flag, the value count, the child pages and the values
        this.pageSize = 1 + 4 + 8 * (maxValues + 1) + maxValues * valueLength;
        this.file = new RandomAccessFile(dataFile, "rw");
        this.file.setLength(0);
        this.rootPage = newNode(true).page;
    }

    /**
     * @return null when the value was not in the tree and has been added, else the stored value
     */
    public byte[] insert(byte[] value) throws IOException {
        if (value.length != valueLength)
            throw new IllegalArgumentException("a value must be " + valueLength + " bytes long, not " + value.length);
        Node node = load(rootPage);
        if (node.count == maxValues) {
            Node newRoot = newNode(false);
            newRoot.children[0] = node.page;
            split(newRoot, 0, node);
            rootPage = newRoot.page;
            node = newRoot;
        }
        while (true) {
            int index = find(node, value);
            if (index >= 0) {
                byte[] stored = new byte[valueLength];
                System.arraycopy(node.values, index * valueLength, stored, 0, valueLength);
                return stored;
            }
            index = -index - 1;
            if (node.leaf) {
                System.arraycopy(node.values, index * valueLength, node.values, (index + 1) * valueLength, (node.count - index) * valueLength);
                System.arraycopy(value, 0, node.values, index * valueLength, valueLength);
                node.count++;
                node.dirty = true;
                return null;
            }
            Node child = load(node.children[index]);
            if (child.count == maxValues) {
                split(node, index, child);
                // the middle value moved up to index; go on with this node to pick the side
                continue;
            }
            node = child;
        }
    }

    /**
     * Writes the changed nodes to the data file and frees the memory of all nodes held.
     */
    public void commitTransaction() throws IOException {
        for (Iterator i = cache.values().iterator(); i.hasNext();) {
            Node node = (Node) i.next();
            if (node.dirty) write(node);
        }
        cache.clear();
    }

    public void close() throws IOException {
        if (closed) return;
        commitTransaction();
        file.close();
        closed = true;
    }

    /**
     * @return the index of the value in the node, or -(insertion point) - 1 when it is not there
     */
    private int find(Node node, byte[] value) {
        int low = 0;
        int high = node.count - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int result = comparator.compareBTreeValues(value, node.values, middle * valueLength, valueLength);
            if (result > 0) low = middle + 1;
            else if (result < 0) high = middle - 1;
            else return middle;
        }
        return -low - 1;
    }

    /**
     * Splits the full child at the parent's index in two and moves its middle value up into the
     * parent, which is not full.
     */
    private void split(Node parent, int index, Node child) throws IOException {
        int middle = maxValues / 2;
        Node right = newNode(child.leaf);
        right.count = child.count - middle - 1;
        System.arraycopy(child.values, (middle + 1) * valueLength, right.values, 0, right.count * valueLength);
        if (!child.leaf) System.arraycopy(child.children, middle + 1, right.children, 0, right.count + 1);
        System.arraycopy(parent.values, index * valueLength, parent.values, (index + 1) * valueLength, (parent.count - index) * valueLength);
        System.arraycopy(child.values, middle * valueLength, parent.values, index * valueLength, valueLength);
        System.arraycopy(parent.children, index + 1, parent.children, index + 2, parent.count - index);
        parent.children[index + 1] = right.page;
        parent.count++;
        child.count = middle;
        parent.dirty = true;
        child.dirty = true;
    }

    private Node newNode(boolean leaf) throws IOException {
        Node node = new Node(leaf);
        node.page = pageCount++;
        node.dirty = true;
        cache.put(new Long(node.page), node);
        return node;
    }

    private Node load(long page) throws IOException {
        Node node = (Node) cache.get(new Long(page));
        if (null == node) {
            byte[] bytes = new byte[pageSize];
            file.seek(page * pageSize);
            file.readFully(bytes);
            node = new Node(1 == bytes[0]);
            node.page = page;
            node.count = (int) readLong(bytes, 1, 4);
            for (int i = 0; !node.leaf && i <= maxValues; i++) node.children[i] = readLong(bytes, 5 + 8 * i, 8);
            System.arraycopy(bytes, 5 + 8 * (maxValues + 1), node.values, 0, node.values.length);
            cache.put(new Long(page), node);
        }
        return node;
    }

    private void write(Node node) throws IOException {
        byte[] bytes = new byte[pageSize];
        bytes[0] = (byte) (node.leaf ? 1 : 0);
        writeLong(bytes, 1, node.count, 4);
        for (int i = 0; !node.leaf && i <= maxValues; i++) writeLong(bytes, 5 + 8 * i, node.children[i], 8);
        System.arraycopy(node.values, 0, bytes, 5 + 8 * (maxValues + 1), node.values.length);
        file.seek(node.page * pageSize);
        file.write(bytes);
        node.dirty = false;
    }

    private static void writeLong(byte[] bytes, int offset, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private static long readLong(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) value = (value << 8) | (bytes[offset + i] & 0xff);
        return value;
    }

    private class Node {
        Node(boolean leaf) {
            this.leaf = leaf;
            this.values = new byte[maxValues * valueLength];
            this.children = leaf ? null : new long[maxValues + 1];
        }

        long page;
        int count = 0;
        boolean leaf;
        boolean dirty = false;
        byte[] values;
        long[] children;
    }

    private final int valueLength;
    private final int maxValues;
    private final int pageSize;
    private final RandomAccessFile file;
    private final BTreeValueComparator comparator = new DefaultBTreeValueComparator();
    private final HashMap cache = new HashMap();
    private long rootPage;
    private long pageCount = 0;
    private boolean closed = false;
}

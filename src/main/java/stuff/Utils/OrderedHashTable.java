/*
 * A map that remembers key order. A Vector holds the keys in sequence and a Hashtable holds the
 * values, and each mutator updates both, so index-based and key-based access agree. Hashtable
 * rejects null keys and values.
 */
package stuff.Utils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class OrderedHashTable implements Serializable {
    private static final long serialVersionUID = 6896905805067519417L;
    private Vector<Object> orderedKeys;
    private Hashtable<Object, Object> hashTable;

    public OrderedHashTable() {
        orderedKeys = new Vector<Object>();
        hashTable = new Hashtable<Object, Object>();
    }

    /**
     * Replaces this table's contents with shallow copies of the other table's structures; the key
     * and value objects themselves are shared.
     */
    public void clone(OrderedHashTable otherTable) {
        orderedKeys = (Vector<Object>) otherTable.orderedKeys.clone();
        hashTable = (Hashtable<Object, Object>) otherTable.hashTable.clone();
    }

    public void putByIndex(int index, Object key, Object value) {
        // An existing key is moved, not duplicated; if removing it leaves index past the end, the
        // key is appended. For example, with keys [a,b,c], putByIndex(3,c,v) removes c, leaving
        // size 2, and since 3 > 2 appends c. An index of -1 also appends.
        if (orderedKeys.removeElement(key) && index > orderedKeys.size()) {
            index = -1;
        }
        if (index == -1) {
            orderedKeys.addElement(key);
        } else {
            orderedKeys.add(index, key);
        }
        hashTable.put(key, value);
    }

    public Object put(Object key, Object value) {
        int keyIndex = orderedKeys.indexOf(key);
        // A key already present keeps its position, and only its value is replaced.
        if (keyIndex == -1) {
            orderedKeys.addElement(key);
        } else {
            orderedKeys.setElementAt(key, keyIndex);
        }
        return hashTable.put(key, value);
    }

    public Object getElementByIndex(int index) throws IndexOutOfBoundsException {
        // An out-of-range index throws from elementAt before any lookup.
        return get(orderedKeys.elementAt(index));
    }

    public Object getKeyByIndex(int index) throws IndexOutOfBoundsException {
        return orderedKeys.elementAt(index);
    }

    public Object get(Object key) {
        return hashTable.get(key);
    }

    public Object remove(Object key) {
        orderedKeys.removeElement(key);
        return hashTable.remove(key);
    }

    public Object removeElementByIndex(int index)
            throws IndexOutOfBoundsException {
        return remove(getKeyByIndex(index));
    }

    public boolean containsKey(Object key) {
        return hashTable.containsKey(key);
    }

    public int size() {
        return hashTable.size();
    }

    public void clear() {
        orderedKeys.clear();
        hashTable.clear();
    }
}

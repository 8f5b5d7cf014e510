/*
 * Int-indexed list that stores values in 1024-slot blocks allocated on first write, so a large
 * sparse index range costs memory only where written. Null marks an empty slot: get returns null
 * for unwritten or out-of-range indices, and iteration skips nulls. size is one past the highest
 * index ever put.
 */
package com.alvero.util;

import java.util.Arrays;
import java.util.Iterator;

public final class SparseList implements Iterable {
  public static final int BLOCK_SIZE = 1 << 10;
  public static final int BLOCK_SHIFT = 10;
  public static final int BLOCK_MASK = BLOCK_SIZE - 1;
  private static final int INITIAL_BLOCKS = 1 << (20 - BLOCK_SHIFT);
  /**
   * 1024 blocks of 1024 slots, i.e. 1,048,576 slots before the block table first grows.
   */
  public static final int CAPACITY_LIMIT = BLOCK_SIZE * INITIAL_BLOCKS;
  private Object[][] blocks;
  private int size;

  public SparseList() {
    blocks = new Object[INITIAL_BLOCKS][];
  }

  public SparseList(int size) {
    if (size < 0) {
      Asserts.fail();
    }
    int blockCount = (size >> BLOCK_SHIFT) + 1;
    blocks = new Object[blockCount][];
  }

  public void put(int index, Object value) {
    // e.g. index 2050 goes to block 2, offset 2.
    int block = index >> BLOCK_SHIFT;
    int offset = index & BLOCK_MASK;
    if (block >= blocks.length) {
      // Grows by half or just enough to fit: with 1024 blocks, index 1,048,576 needs block 1024
      // and the table becomes 1536 long.
      int capacity = Math.max(block + 1, blocks.length * 3 / 2);
      blocks = Arrays.copyOf(blocks, capacity);
    }
    // Size grows even when the stored value is null.
    growSizeTo(index);
    Object[] data = blocks[block];
    if (data == null) {
      data = new Object[BLOCK_SIZE];
      blocks[block] = data;
    }
    data[offset] = value;
  }

  public int size() {
    return size;
  }

  public void growSizeTo(int index) {
    if (index >= size) {
      size = index + 1;
    }
  }

  public Object get(int index) {
    Object result = null;
    int block = index >> BLOCK_SHIFT;
    if (block < blocks.length) {
      Object[] data = blocks[block];
      if (data != null) {
        int offset = index & BLOCK_MASK;
        result = data[offset];
      } else {
        result = null;
      }
    }
    return result;
  }

  public Object getRequired(int index) {
    Object result = get(index);
    if (result == null) {
      Asserts.fail();
    }
    return result;
  }
  public void clear() {
    size = 0;
    // Drops all blocks but keeps the table's length.
    Arrays.fill(blocks, null);
  }

  /**
   * Looks for a non-null value, so a list that only held nulls is empty even though size may be
   * positive.
   */
  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public boolean nonEmpty() {
    return iterator().hasNext();
  }

  @Override
  public Iterator iterator() {
    return new NonNullIterator();
  }

  private final class NonNullIterator implements Iterator, CountedValue {
    private int index;
    private Object current;

    @Override
    public boolean hasNext() {
      // Scans forward from index to the next non-null slot and caches it; next only steps past it,
      // so hasNext must be called before each next.
      for (; index < size; index++) {
        current = get(index);
        if (current != null) {
          return true;
        }
      }
      return false;
    }

    /**
     * The iterator returns itself as the element; getCount then gives the slot index of the
     * current value.
     */
    public CountedValue advance() {
      index++;
      return this;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getCount() {
      return index - 1;
    }

    @Override
    public Object getValue() {
      Object obj = current;
      if (obj == null) { throw new IllegalStateException("Method must not return null"); }
      return obj;
    }

    @Override
    public Object next() {
      return advance();
    }
  }
}

/*
 * Stores a sparse array of int values keyed by non-negative index, splitting the index space into
 * blocks of 1024 ints. A block is allocated only when a non-zero value is written into it. set
 * grows the capacity and the outer block table as needed, and set and get both use the shift and
 * mask constants to split an index into block number and offset. length tracks one past the
 * highest index ever written, zero or not. forEachSet walks the non-zero entries in index order,
 * and count and isNotEmpty are built on it.
 */
package com.alvero.util;

import lib.collections.BitVisitor;

import org.jetbrains.annotations.NotNull;

public final class SparseBitArray {

  private static final int BLOCK_SHIFT = 10;
  private static final int BLOCK_SIZE = 1 << BLOCK_SHIFT;
  private static final int BLOCK_MASK = BLOCK_SIZE - 1;

  // values are kept in lazily allocated blocks of BLOCK_SIZE ints
  private int[][] blocks;
  /**
   * Index bound below which set needs no growth. It can run ahead of the blocks table, which stays
   * null until the first non-zero write.
   */
  int capacity;
  private int length;

  public SparseBitArray(int capacity) {
    if (capacity < 0) Asserts.fail();
    // Rounds up past the requested size to the next whole block: 0 gives 1024, and 1024 gives
    // 2048.
    this.capacity = (capacity / BLOCK_SIZE + 1) * BLOCK_SIZE;
  }

  /**
   * Drops all blocks but keeps the grown capacity.
   */
  public final void clear() {
    length = 0;
    blocks = null;
  }

  public void set(int index, int value) {
    if (index < 0) Asserts.fail();
    int blockIndex = index >> BLOCK_SHIFT;
    int blockOffset = index & BLOCK_MASK;
    if (index >= capacity) {
      // Below 100 million the block count grows by half plus one; above that it grows by about
      // 10%. Example: index 5000 is in block 4, giving 7 blocks and a capacity of 7168.
      int newBlockCount = index < 100 * 1000 * 1000
          ? blockIndex * 3 / 2 + 1
          : (int) (blockIndex * 1.1);
      // The long multiply avoids int overflow, and the result is capped at Integer.MAX_VALUE.
      int newCapacity = Util.minInt(newBlockCount * (long) BLOCK_SIZE, Integer.MAX_VALUE);
      if (blocks != null) {
        int[][] newBlocks = new int[newBlockCount][];
        System.arraycopy(blocks, 0, newBlocks, 0, blocks.length);
        blocks = newBlocks;
      }
      capacity = newCapacity;
    }
    if (blocks == null) {
      if (value == 0) {
        updateLength(index);
        return;
      }
      // Allocates one spare slot beyond capacity / BLOCK_SIZE.
      blocks = new int[capacity / BLOCK_SIZE + 1][];
    }
    int[] nn = blocks[blockIndex];
    if (nn == null) {
      // Writing zero into a missing block only extends length, since absent blocks already read as
      // zero.
      if (value == 0) {
        updateLength(index);
        return;
      } else {
        nn = new int[BLOCK_SIZE];
        blocks[blockIndex] = nn;
      }
    }
    nn[blockOffset] = value;
    updateLength(index);
  }

  public int getLength() {
    return length;
  }

  public void updateLength(int index) {
    if (index >= length) {
      length = index + 1;
    }
  }

  public int get(int index) {
    if (index < 0) Asserts.fail();
    // Indexes never written, and all indexes after clear, read as 0.
    if (index >= length) return 0;
    int blockIndex = index >> BLOCK_SHIFT;
    if (blocks != null) {
      int[] block = blocks[blockIndex];
      if (block != null) {
        int blockOffset = index & BLOCK_MASK;
        return block[blockOffset];
      }
    }
    return 0;
  }

  public void increment(int index, int diff) {
    // Reads and then writes through set, so a sum of zero still extends length and the two steps
    // are not one atomic update.
    int value = get(index);
    set(index, value + diff);
  }

  public void writeTo(@NotNull MutableInt capacity,
                      @NotNull MutableInt blockCount,
                      @NotNull MutableInt nonNullCount,
                      @NotNull LongCounter bytesCount) {
    capacity.setValue(this.capacity);
    nonNullCount.setValue(0);
    if (blocks != null) {
      blockCount.setValue(blocks.length);
      // bytesCount is added to rather than reset, so repeated calls accumulate. The outer table is
      // counted at 4 bytes per slot.
      bytesCount.add(blocks.length * 4L);
      for (int[] block : blocks) {
        if (block != null) {
          nonNullCount.increment();
          bytesCount.add(block.length * 4L);
        }
      }
    } else {
      // A value of -1 marks a block table that was never allocated.
      blockCount.setValue(-1);
    }
  }

  public void forEachSet(@NotNull final BitVisitor visitor) {
    final int[][] blocks = this.blocks;
    final int length = blocks != null ? blocks.length : 0;
    for (int bigIndex = 0, offset = 0; bigIndex < length; bigIndex++, offset += BLOCK_SIZE) {
      int[] block = blocks[bigIndex];
      if (block != null) {
        for (int i = 0; i < block.length; i++) {
          int value = block[i];
          if (value != 0) {
            // The visitor receives the index and the value, and returning false stops the walk.
            boolean go = visitor.visit(offset + i, value);
            if (!go) return;
          }
        }
      }
    }
  }

  public boolean isNotEmpty() {
    final BooleanHolder found = new BooleanHolder();
    forEachSet(new BitVisitor() {
      public boolean visit(int bit, long value) {
        found.setFlag(true);
        // Returning false at the first non-zero value stops the walk early.
        return false;
      }
    });
    return found.getFlag();
  }

  public int count() {
    final MutableInt counter = new MutableInt();
    forEachSet(new BitVisitor() {
      public boolean visit(int bit, long value) {
        counter.increment();
        return true;
      }
    });
    return counter.getValue();
  }
}

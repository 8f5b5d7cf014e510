/*
 * Sparse array of longs indexed by non-negative int, split into pages of 1024 entries that are
 * allocated only when a nonzero value is written. A page lives in intPages while its values fit in
 * an int. Once a wider value arrives, the page moves to longPages: its ints are copied over and
 * the int page is dropped. get reads whichever page exists. size tracks the highest index set plus
 * one, and capacity grows on demand. forEach, hasNonZero and countNonZero see only nonzero
 * entries, and writeTo reports memory figures.
 */
package com.alvero.util;

import collections.primitive.BitVisitor;
import org.jetbrains.annotations.NotNull;

public final class PagedLongArray {
  private int[][] intPages;
  private long[][] longPages;

  int capacity; // multiple of PAGE_SIZE unless capped at Integer.MAX_VALUE
  private int size; // maximum index that was set, plus 1

  private static final int PAGE_SHIFT = 10;
  private static final int PAGE_SIZE = 1 << PAGE_SHIFT;
  private static final int PAGE_MASK = PAGE_SIZE - 1;

  public PagedLongArray(int initialCapacity) {
    if (initialCapacity < 0) Asserts.fail();
    // Rounds up to the next page boundary and always adds a page: 0 gives 1024, 1500 gives 2048,
    // and 1024 also gives 2048.
    capacity = (initialCapacity / PAGE_SIZE + 1) * PAGE_SIZE;
  }

  /**
   * Drops all pages; capacity keeps its grown value.
   */
  public final void clear() {
    size = 0;
    intPages = null;
    longPages = null;
  }

  public void set(int index, long value) {
    if (index < 0) Asserts.fail();

    final int pagesSubindex = index >> PAGE_SHIFT;
    final int pageSubindex = index & PAGE_MASK;

    if (index >= capacity) {
      // grow by 1.5x, or by 1.1x for very large indices
      final int pages = index < 100000000 ? pagesSubindex * 3 / 2 + 1 : (int) (pagesSubindex * 1.1);
      // Worked example: index 5000 lies in page 4, so pages = 4*3/2+1 = 7 and capacity becomes
      // 7168.
      final long maxCapacity = pages * ((long) PAGE_SIZE);
      final int newCapacity = Util.minInt(maxCapacity, Integer.MAX_VALUE);
      // A page table that does not exist yet stays null; it is sized from the current capacity
      // when it is first created.
      if (intPages != null) {
        int[][] intPages_ = new int[pages][];
        System.arraycopy(intPages, 0, intPages_, 0, intPages.length);
        intPages = intPages_;
      }
      if (longPages != null) {
        long[][] longPages_ = new long[pages][];
        System.arraycopy(longPages, 0, longPages_, 0, longPages.length);
        longPages = longPages_;
      }
      capacity = newCapacity;
    }

    // The int path is taken only when the value fits in an int and this page has not been widened.
    // Once a page is in longPages, every later write to it goes there.
    if (Integer.MIN_VALUE <= value && value <= Integer.MAX_VALUE && (longPages == null || longPages[pagesSubindex] == null)) {
      if (intPages == null) {
        // Writing zero where no storage exists allocates nothing, since get already returns 0
        // there, but size is still extended.
        if (value == 0L) {
          extendTo(index);
          return;
        }
        intPages = new int[capacity / PAGE_SIZE + 1][];
      }

      int[] page = intPages[pagesSubindex];
      if (page == null) {
        if (value == 0L) {
          extendTo(index);
          return;
        }
        page = new int[PAGE_SIZE];
        intPages[pagesSubindex] = page;
      }
      page[pageSubindex] = (int) value;
    } else {
      if (longPages == null) longPages = new long[capacity / PAGE_SIZE + 1][];

      long[] page = longPages[pagesSubindex];
      // A page is widened on its first out-of-range value. Existing int values are copied into a
      // fresh long page and the int slot is cleared, so get never finds both.
      if (page == null) {
        page = new long[PAGE_SIZE];
        if (intPages != null) {
          int[] prev = intPages[pagesSubindex];
          if (prev != null) {
            for (int i = PAGE_SIZE - 1; i >= 0; i--) page[i] = prev[i];
            intPages[pagesSubindex] = null;
          }
        }
        longPages[pagesSubindex] = page;
      }
      page[pageSubindex] = value;
    }
      
    // size rises even for zero writes, so getSize reflects the highest index ever set.
    extendTo(index);
  }

  public int getSize() {
    return size;
  }

  public void extendTo(int index) {
    if (index >= size) size = index + 1;
  }

  public long get(int index) {
    if (index < 0) Asserts.fail();

    // Indices at or beyond size read as 0 before any page lookup.
    if (index >= size) return 0L;
    final int pagesSubindex = index >> PAGE_SHIFT;
    if (intPages != null) {
      int[] page = intPages[pagesSubindex];
      if (page != null) return page[index & PAGE_MASK];
    }
    if (longPages != null) {
      long[] page = longPages[pagesSubindex];
      if (page != null) return page[index & PAGE_MASK];
    }
    return 0L;
  }

  /**
   * Read-modify-write through set, so a sum that leaves the int range widens the page.
   */
  public void add(int index, long delta) {
    set(index, get(index) + delta);
  }

  /**
   * Reports capacity, each table's length (-1 when the table does not exist) and the number of
   * allocated pages. It adds to outBytesLength rather than setting it, estimating 4 bytes per int
   * slot and 8 per long slot over both table slots and page contents. For example, one int page in
   * a 3-slot table adds 4*3 + 4*1024 = 4108.
   */
  public void writeTo(@NotNull MutableInt outCapacity, @NotNull MutableInt outIntPages, @NotNull MutableInt outFilledIntPages, @NotNull MutableInt outLongPages, @NotNull MutableInt outFilledLongPages, @NotNull LongCounter outBytesLength) {
    if (outCapacity == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (outIntPages == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (outFilledIntPages == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (outLongPages == null) throw new IllegalArgumentException("Parameter 4 must not be null");
    if (outFilledLongPages == null) throw new IllegalArgumentException("Parameter 5 must not be null");
    if (outBytesLength == null) throw new IllegalArgumentException("Parameter 6 must not be null");

    outCapacity.setValue(capacity);
    outFilledIntPages.setValue(0);

    if (intPages != null) {
      outIntPages.setValue(intPages.length);
      final long[] COUNT = {4};
      outBytesLength.add(COUNT[0] * intPages.length);
      for (final int[] page : intPages) {
        if (page != null) {
          outFilledIntPages.increment();
          outBytesLength.add(COUNT[0] * page.length);
        }
      }
    } else {
      outIntPages.setValue(-1);
    }

    outFilledLongPages.setValue(0);

    if (longPages != null) {
      outLongPages.setValue(longPages.length);
      final long[] COUNT = {8};
      outBytesLength.add(COUNT[0] * longPages.length);
      for (final long[] page : longPages) {
        if (page != null) {
          outFilledLongPages.increment();
          outBytesLength.add(COUNT[0] * page.length);
        }
      }
    } else {
      outLongPages.setValue(-1);
    }
  }

  public void forEach(@NotNull BitVisitor visitor) {
    if (visitor == null) throw new IllegalArgumentException("Parameter 1 must not be null");

    final int[][] intPages_ = intPages;
    final long[][] longPages_ = longPages;
    // Entries come out in ascending index order, since each page index is held by at most one
    // table. Zero values are skipped, and a visitor returning false ends the walk.
    final int max = Math.max(intPages_ == null ? 0 : intPages_.length, longPages_ == null ? 0 : longPages_.length);

    int pageIndex = 0;
    for (int base = 0; pageIndex < max; base += PAGE_SIZE, pageIndex++) {
      if (intPages_ != null) {
        final int[] intPage = intPages_[pageIndex];
        if (intPage != null) {
          for (int i = 0; i < intPage.length; i++) {
            final long val = intPage[i];
            if (val != 0 && !visitor.visit(base + i, val)) return;
          }
        }
      }
      if (longPages_ != null) {
        final long[] longPage = longPages_[pageIndex];
        if (longPage != null) {
          for (int i = 0; i < longPage.length; i++) {
            final long val = longPage[i];
            if (val != 0 && !visitor.visit(base + i, val)) return;
          }
        }
      }
    }
  }

  /**
   * Stops at the first nonzero entry by returning false from the visitor.
   */
  public boolean hasNonZero() {
    final BooleanHolder result = new BooleanHolder();
    forEach(new BitVisitor() {
      @Override
      public boolean visit(int id, long count) {
        result.setFlag(true);
        return false;
      }
    });
    return result.getFlag();
  }

  /**
   * Counts nonzero entries only; explicitly written zeros are not counted.
   */
  public int countNonZero() {
    final MutableInt result = new MutableInt();
    forEach(new BitVisitor() {
      @Override
      public boolean visit(int id, long count) {
        result.increment();
        return true;
      }
    });
    return result.getValue();
  }
}

/*
 * Pair whose equality ignores order: (a, b) equals (b, a), and null elements are allowed. hashCode
 * adds the two element hashes, which is symmetric, so swapped pairs hash alike as equals requires.
 */
package com.alvero.util;

public final class UnorderedPair {
  private final Object first;
  private final Object second;

  public UnorderedPair(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof UnorderedPair)) return false;

    final UnorderedPair that = (UnorderedPair) obj;

    return Util.equalsNullSafe(first, that.first) && Util.equalsNullSafe(second, that.second)
        || Util.equalsNullSafe(first, that.second) && Util.equalsNullSafe(second, that.first);
  }

  @Override
  public int hashCode() {
    return (first != null ? first.hashCode() : 0) + (second != null ? second.hashCode() : 0);
  }
}

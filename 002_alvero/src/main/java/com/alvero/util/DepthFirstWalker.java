/*
 * Walks a graph depth first without recursion. Subclasses supply visit and children, and walk
 * keeps a stack of child arrays alongside a parallel stack holding the next position in each. A
 * CONTINUE result descends into the node, SKIP_CHILDREN does not, and STOP ends the whole walk. No
 * visited set is kept, so a node reachable by two paths is visited twice.
 */
package com.alvero.util;

import collections.primitive.IntArrayList;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

/**
 * Use this class to perform classical depth-first search on a graph.
 */
public abstract class DepthFirstWalker {
  public static enum VisitResult {
    CONTINUE, SKIP_CHILDREN, STOP;

    public static VisitResult[] copyValues() {
      return values().clone();
    }
  }

  protected abstract VisitResult visit(final Object obj);

  /**
   * The result must be non-null; pushChildren rejects null with IllegalArgumentException.
   */
  protected abstract Object[] children(final Object obj);

  
  /**
   * Returns the start node's result when it is not CONTINUE, STOP if any later visit stops, and
   * CONTINUE once every reachable node is done.
   */
  @NotNull
  public VisitResult walk(final Object nodeToStartWalkingFrom) {
    // The two stacks stay the same size: entry k of indexStack is the next unvisited slot in the
    // array at entry k of childHolderStack.
    final ArrayList childHolderStack = new ArrayList();
    final IntArrayList indexStack = new IntArrayList();
    final VisitResult r = visit(nodeToStartWalkingFrom);
    if (r == VisitResult.CONTINUE) {
      pushChildren(childHolderStack, indexStack, children(nodeToStartWalkingFrom));
      do {
        if (childHolderStack.isEmpty()) {
          VisitResult visitResult = VisitResult.CONTINUE;
          if (visitResult != null) {
            return visitResult;
          } else {
            throw new IllegalStateException("Method must not return null");
          }
        }
        final int topIndex = childHolderStack.size() - 1;
        final Object[] topHolder = (Object[]) childHolderStack.get(topIndex);
        final int indexInTopHolder = indexStack.get(topIndex);
        // An exhausted array is popped together with its index, and the loop resumes in the
        // parent's array.
        if (indexInTopHolder >= topHolder.length) {
          childHolderStack.remove(topIndex);
          indexStack.removeAt(topIndex);
          continue;
        }
        final Object node = topHolder[indexInTopHolder];
        final VisitResult result = visit(node);
        if (result == VisitResult.STOP) {
          if (result != null) {
            return result;
          } else {
            throw new IllegalStateException("Method must not return null");
          }
        }
        // The index advances before the children are pushed, so when the child array is later
        // popped, the parent continues at the next sibling.
        indexStack.incrementAt(topIndex, 1);
        if (result != VisitResult.SKIP_CHILDREN) pushChildren(childHolderStack, indexStack, children(node));
      } while (true);
    }
    if (r != null) {
      return r;
    } else {
      throw new IllegalStateException("Method must not return null");
    }
  }

  private void pushChildren(final ArrayList childrenStack, final IntArrayList indexStack, final Object[] children) {
    if (childrenStack == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (indexStack == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (children == null) throw new IllegalArgumentException("Parameter 3 must not be null");

    // Empty child arrays are never pushed, so every array on the stack has at least one element
    // when it is added.
    if (children.length == 0) return;
    childrenStack.add(children);
    indexStack.add(0);
  }
}

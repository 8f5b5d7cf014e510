/*
 * Sequence addressed by absolute indices from head (inclusive) to tail (exclusive). With a
 * capacity it keeps only the newest items, dropping the oldest by advancing head; without one it
 * grows without limit.
 */
package com.alvero.util;

import com.alvero.runtime.UnexpectedValueException;

import java.util.ArrayList;

public class RingBuffer {
  private final ArrayList myBuffer;
  private int myHead;
  private int myTail;
  private Integer myCapacity;

  public RingBuffer(int capacity) {
    if (capacity <= 0) {
      Asserts.fail();
    }
    this.myCapacity = capacity;
    myBuffer = new ArrayList(capacity);
    while (myBuffer.size() < capacity) {
      myBuffer.add(null);
    }
  }

  public RingBuffer() {
    myCapacity = null;
    myBuffer = new ArrayList();
  }

  public int getHead() {
    return myHead;
  }
  public int getTail() {
    return myTail;
  }
  public boolean isEmpty() {
    return myHead == myTail;
  }

  public void resetTo(int newStart) {
    if (newStart < 0) {
      throw new UnexpectedValueException(newStart);
    }
    // Only an empty buffer is moved; the next add then gets absolute index newStart.
    if (myHead == myTail) {
      myHead = newStart;
      myTail = newStart;
    }
  }
  public Object get(int index) {
    Object result = null;
    if (index >= myHead && index < myTail) {
      Integer capacity = myCapacity;
      if (capacity == null) {
        result = myBuffer.get(index - myHead);
      } else {
        // Capacity 3 after adding a, b, c, d: tail is 4 and head 1, so get(3) reads slot 0 (d) and
        // get(0) returns null.
        result = myBuffer.get(index % capacity);
      }
    }
    return result;
  }

  public void add(Object value) {
    if (value == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); }
    Integer capacity = myCapacity;
    if (capacity == null) {
      myBuffer.add(value);
      myTail++;
    } else {
      myBuffer.set(myTail++ % capacity, value);
      if (myTail - myHead > capacity) {
        myHead++;
      }
    }
  }
}

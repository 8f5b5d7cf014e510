package com.alvero.util;

/**
 * Counter (increments are not synchronized, so this might be incorrect).
 */
public class LongCounter
{
  /**
   * Reads and writes are not atomic; add may lose updates made from several threads.
   */
  private long value;


  public LongCounter(long initialValue)
  {
    value = initialValue;
  }


  public LongCounter()
  {
    value = 0;
  }


  public void setValue(long value)
  {
    this.value = value;
  }


  /**
   * Overflow wraps: Long.MAX_VALUE plus 1 gives Long.MIN_VALUE.
   */
  public void add(long num)
  {
    value += num;
  }


  public long getValue()
  {
    return value;
  }


  public String toString()
  {
    return Long.toString(value);
  }

}

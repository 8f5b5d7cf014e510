package com.alvero.api;

/**
 * Receives the progress of a snapshot capture, in percent from 0 to 99.
 */
public interface ProgressListener {
  void update(int percent);
}

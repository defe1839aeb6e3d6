package com.galderia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, for PendingIntents that must not replace one another.
 */
public class RequestCodes
{
  private static final AtomicInteger last = new AtomicInteger();

  public static int next()
  {
    return last.incrementAndGet();
  }
}

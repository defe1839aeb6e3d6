package com.galderia;

import java.io.File;
import java.io.IOException;

/**
 * Starts the stand-in server of stubs/ for the tests, once for the whole run.
 */
final class TestServer
{
  static StandInServer start()
  {
    try
    {
      return StandInServer.start(new File("stubs/www"));
    }
    catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

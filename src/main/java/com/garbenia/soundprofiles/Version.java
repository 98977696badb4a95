package com.garbenia.soundprofiles;

/**
 * Determines whether this is the full or the basic app
 * 
 */
public class Version {
  /**
   * A compile-time constant, so code that tests it is fixed when the app is built.
   */
  public static final boolean DEMO = false;

}

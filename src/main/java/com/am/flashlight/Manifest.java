/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.am.flashlight;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.am.flashlight.permission.C2D_MESSAGE";
  }
}

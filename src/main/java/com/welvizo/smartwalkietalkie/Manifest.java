/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.welvizo.smartwalkietalkie;

public final class Manifest {
  public static final class permission {
    public final static String C2D_MESSAGE = "com.welvizo.smartwalkietalkie.permission.C2D_MESSAGE";
  }

}

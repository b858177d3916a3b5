package com.selnenix.cartunes;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  public static final class permission {
    /**
     * Permission name string used for C2D messaging under the application ID.
     */
    public static final String C2D_MESSAGE="com.diabolicalsoftware.cartunes.permission.C2D_MESSAGE";
  }
}

package com.elderex.shayaribazar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public final static class permission {
    /**
     * Package-qualified permission name, so it stays unique to this app.
     */
    public static final String C2D_MESSAGE="com.elderex.shayaribazar.permission.C2D_MESSAGE";
  }
}

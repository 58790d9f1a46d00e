/*
 * Holds one static flag, read and set through its two accessors.
 */
package com.lanvivia.glbase.gllib;

public class GLGAE {

  private static boolean _usingGAE;

  public static boolean getUsingGAE() {
    return _usingGAE;
  }

  public static void setUsingGAE(boolean usingGAE) {
    _usingGAE = usingGAE;
  }

}

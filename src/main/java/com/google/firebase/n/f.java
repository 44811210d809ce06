package com.google.firebase.n;

public interface f {
  /**
   * Codes 0 to 3 equal declaration order; getCode returns the stored field.
   */
  public static enum a_2 {
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);
    
    private final int code;

    private a_2(int code) {
      this.code = code;
    }

    public int getCode() {
      return this.code;
    }
  }

  a_2 a(String str);
}

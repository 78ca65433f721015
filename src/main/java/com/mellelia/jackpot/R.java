package com.mellelia.jackpot;

public final class R {
  private R() {
  }

  public static final class string {
    public static final int bootup_stopped = 2131886182;

    private string() {
    }
  }
}

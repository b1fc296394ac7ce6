package com.alibaba.layermanager;

public final class R {

  public final static class style {
    public final static int AppBaseTheme = 0x7f0e0007;
    public final static int AppTheme = 0x7f0e0008;
  }

  public final static class string {
    public final static int app_name = 0x7f0d0022;
  }

  public final static class drawable {
    public final static int ic_launcher = 0x7f0700bf;
  }

}

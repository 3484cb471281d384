/*
 * Four static int tables of length three, one slot per DnsEnvType position, filled once when the
 * class loads; a position of three or more falls outside them.
 */
package app.dns.host;

import app.httpdns.core.DnsEnvType;

public final class SwitchMapHolder {
  public static final int[] $EnumSwitchMapping$0;
  public static final int[] $EnumSwitchMapping$1;
  public static final int[] $EnumSwitchMapping$2;
  public static final int[] $EnumSwitchMapping$3;

  static {
    DnsEnvType.values();
    // Tables 0 to 2 map positions 1 and 2 to 1 and 2 and leave position 0 at 0; table 3 sets only
    // position 1.
    $EnumSwitchMapping$0 = new int[3];
    $EnumSwitchMapping$0[1] = 1;
    $EnumSwitchMapping$0[2] = 2;
    DnsEnvType.values();
    $EnumSwitchMapping$1 = new int[3];
    $EnumSwitchMapping$1[1] = 1;
    $EnumSwitchMapping$1[2] = 2;
    DnsEnvType.values();
    $EnumSwitchMapping$2 = new int[3];
    $EnumSwitchMapping$2[1] = 1;
    $EnumSwitchMapping$2[2] = 2;
    DnsEnvType.values();
    $EnumSwitchMapping$3 = new int[3];
    $EnumSwitchMapping$3[1] = 1;
  }
}

/*
 * Holds shared settings; the mine command overwrites BlockSize and TimeToMine.
 */
package com.mycompany.blockchainnode;

public class Constants {

    public static String ControllerIp = "localhost";
    public static int ControllerPort = 12121;
    public static int BlockSize = 0;
    public static int TimeToMine = 0;
}

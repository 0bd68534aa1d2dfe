/*
 * Plain holder for card-reader configuration values, with public fields and no behaviour.
 */
package com.solrovik.pmod.nayax;

/**
 * 刷卡器的配置信息
 */
public class NayaxVposConfigInfo {
    public int level;
    public String countryCode;
    public int scaleFactor;
    public int decimial;
    public int appResponseTime;
    public int otherSetting;
    public int otherData;

}

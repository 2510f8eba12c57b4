/*
 * Plain data holder for one active SIM subscription, filled by SimCardReader.loadSims; -1 and
 * empty strings mark values that could not be read.
 */
package com.seltera.sentinel;

/**
 * 一张插在手机里的卡。{@code phoneNumber} 是读到的本机号码，{@code numberSource}
 * 是它的来源；读不到就空着。
 */
public final class SimCardInfo {
    public int slotIndex = -1;
    public int subscriptionId = -1;
    public String carrierName = "";
    public String displayName = "";
    public String mccMnc = "";
    public String countryIso = "";
    public String phoneNumber = "";
    public String numberSource = "";
    /**
     * Holds a second, differing number as "source number", or stays empty.
     */
    public String label = "";
    public boolean isDefaultVoice;
    public boolean isDefaultSms;
    public boolean isDefaultData;
    public boolean isActiveData;
    public int carrierId = -1;

    /** 单行描述：卡槽 + 运营商名。 */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Slots are shown one-based, so slot 0 prints as 卡槽1; a negative slot prints the
        // unknown-slot text.
        sb.append(slotIndex >= 0 ? "卡槽" + (slotIndex + 1) : "未知卡槽");
        // A null or blank carrier name is left out, so the result can be just the slot part.
        if (carrierName != null && !carrierName.trim().isEmpty()) {
            sb.append(' ').append(carrierName.trim());
        }
        return sb.toString();
    }
}

/*
 * Maps a numeric buyer id to a cell in 0..255 and resolves its LDC, or the buyer's LDC through the
 * whitelist, using LDCHelper's Yg lookups.
 */
package com.mivaro.rsf.consumer;

public class YGBuyerHashProviderQualifier extends AbstractBuyerProviderQualifier {
    @Override
    protected String getLDCByWhiteList(String buyer, QualifyContext context) {
        return context.getLDCHelper().getYgLDCByWhiteList(buyer);
    }

    @Override
    protected String getLDC(int cell, QualifyContext context) {
        return context.getLDCHelper().getYgLDC(cell);
    }

    @Override
    protected int getCell(String buyer, QualifyContext context) {
        // The buyer must parse as a long, or Long.valueOf throws NumberFormatException. For
        // example, buyer "1000" gives 1000 % 256 = 232.
        return (int)(Math.abs(Long.valueOf(buyer)) % 256);
    }
}

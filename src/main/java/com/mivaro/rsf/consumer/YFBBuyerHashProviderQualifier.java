/*
 * Maps a buyer string to a cell in 0..255 and resolves the LDC for that cell, or for the buyer
 * through the whitelist, using LDCHelper's Yfb lookups.
 */
package com.mivaro.rsf.consumer;

public class YFBBuyerHashProviderQualifier extends AbstractBuyerProviderQualifier {

    @Override
    protected String getLDCByWhiteList(String buyer, QualifyContext context) {
        return context.getLDCHelper().getYfbLDCByWhiteList(buyer);
    }

    @Override
    protected String getLDC(int cell, QualifyContext context) {
        return context.getLDCHelper().getYfbLDC(cell);
    }

    @Override
    protected int getCell(String buyer, QualifyContext context) {
        // The remainder by 10000 lies in -9999..9999, abs makes it 0..9999, and % 256 yields
        // 0..255. For example, "A" hashes to 65, giving cell 65.
        return Math.abs(buyer.hashCode() % 10000) % 256;
    }
}

package com.mivaro.rsf.consumer;

import com.mivaro.rsf.util.LDCHelper;

public class YGBuyerHashProviderQualifier extends AbstractBuyerProviderQualifier {
    @Override
    protected String getLDCByWhiteList(String buyer, QualifyContext context) {
        LDCHelper ldcHelper = context.getLDCHelper();
        return ldcHelper.getYgLDCByWhiteList(buyer);
    }

    @Override
    protected String getLDC(int cell, QualifyContext context) {
        LDCHelper ldcHelper = context.getLDCHelper();
        return ldcHelper.getYgLDC(cell);
    }

    @Override
    protected int getCell(String buyer, QualifyContext context) {
        // buyer must be a decimal number, or Long.valueOf throws NumberFormatException. A buyer of
        // 1000 gives cell 232.
        return (int)(Math.abs(Long.valueOf(buyer)) % 256);
    }
}

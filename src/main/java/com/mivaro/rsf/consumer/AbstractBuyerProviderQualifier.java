package com.mivaro.rsf.consumer;

import com.mivaro.rsf.Invocation;
import com.mivaro.rsf.RSFException;
import com.mivaro.rsf.model.ProviderQualifierConfig;
import com.mivaro.rsf.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

public abstract class AbstractBuyerProviderQualifier implements ProviderQualifier {

    private static ExpressionParser parser     = new SpelExpressionParser();

    /**
     * Shared by every subclass and keyed by expression text, so each text is normally parsed once.
     * Two threads may both parse the same text; the later put wins.
     */
    private static Map<String, Expression> expressionCache = new ConcurrentHashMap<String, Expression>();

    @Override
    public ProviderQualification qualify(Invocation invocation, QualifyContext qualifyContext) {
        // 1.get user from invocation arguments
        String buyer = getBuyer(invocation, qualifyContext);
        // 2.qualify
        return qualify(buyer, qualifyContext);
    }

    /**
     * Get buyer infos from invocation.
     *
     *
     * @param invocation
     * @param qualifyContext
     * @return
     */
    protected String getBuyer(Invocation invocation, QualifyContext qualifyContext) {
        // 1.Get user by getUserExpr from invocation arguments
        ProviderQualifierConfig config = qualifyContext.getQualifierConfig();
        // Every failure is wrapped in one RSFException with the original as cause: an index
        // outside the arguments, a null argument, a bad expression or an empty result.
        try {
            Object arg = invocation.getArguments()[config.getArgIndex()];
            if (arg == null) {
                throw new Exception("Argument is null.");
            }

            // [1]. Without an expression the argument itself is the user.
            String el = config.getExpression();
            if (StringUtils.isEmpty(el)) {
                return arg.toString();
            }

            // [2]. Parse el with SpelExpressionParser
            Expression expression = expressionCache.get(el);
            if (expression == null) {
                expression = parser.parseExpression(el);
                expressionCache.put(el, expression);
            }
            // The argument is the root object of the expression, and the value is converted to
            // String.
            String user = expression.getValue(arg, String.class);
            if (StringUtils.isEmpty(user)) {
                throw new Exception("Parser user result is empty.");
            }
            return user;

        } catch (Throwable e) {
            throw new RSFException("Can not parser user from invocation argument.", e);
        }
    }

    /**
     * Do a qualify according to user and application deploy information.
     *
     * @param buyer
     * @param qualifyContext
     * @return
     */
    protected ProviderQualification qualify(String buyer, QualifyContext qualifyContext) {
        // 1.Get buyer's LDC from white list
        String ldc = getLDCByWhiteList(buyer, qualifyContext);

        // The white list wins. The cell lookup runs only when it gives no LDC, and a missing LDC
        // from the cell is an error.
        if (StringUtils.isEmpty(ldc)) {
            // 2.Get user cell
            int cell = getCell(buyer, qualifyContext);
            // 3.Get buyer's LDC by buyer's cell
            ldc = getLDC(cell, qualifyContext);

            if (StringUtils.isEmpty(ldc)) {
                throw new RSFException("Can not find proper ldc basing cell value " + cell);
            }
        }

        // [1]. Construct Qualification.
        Qualification qualification = new Qualification(ldc);

        // The result only carries the LDC, wrapped for LDC/region/group matching.
        return new LDCRegionGroupQualification(qualification);
    }

    /**
     * Get buyer cell from him code.
     *
     * @param buyer
     * @param qualifyContext
     * @return
     */
    protected abstract int getCell(String buyer, QualifyContext qualifyContext);

    /**
     * Get buyer ldc from his cell.
     *
     * @param cell
     * @param qualifyContext
     * @return
     */
    protected abstract String getLDC(int cell, QualifyContext qualifyContext);

    /**
     * Get buyer ldc from whiteList
     *
     * @param buyer
     * @param qualifyContext
     * @return
     */
    protected abstract String getLDCByWhiteList(String buyer, QualifyContext qualifyContext);

}

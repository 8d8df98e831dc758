/*
 * Shared constants: type and point codes, result-field names for calculation output, an upper
 * bound for gear numbers, decimal scales and the CNY currency code.
 */
package yrpg.gmscm.rc.rcd.tools;

import java.io.Serializable;
import java.math.BigDecimal;

public class Const implements Serializable {
    public static final String FLOW_DIRECTION = "2002";
    public static final  String END_POINT= "2011";
    public static  final String PURCHASE_PRICE_DIFFERENCE_NO = "RM140";
    //销售退货类型编码
    public static final String SALE_RETURN_NO = "2101";
    /**
     * Unlike the codes above, this and the later non-final fields can be reassigned at runtime,
     * and every class that reads them sees the change.
     */
    public static String RESULT_FIELD = "calcResult";
    public static String RESULT_FIELD_TWO = "calcResultTwo";
    public static String RESULT_FIELD_TAX = "calcResult_tax";
    public static BigDecimal MAX_GEAR_NUM = new BigDecimal(9999999999999L);
    public static Integer DECIMAL_BIT = 2;
    //币别，人民币CNY
    public static final String  CNY_CURRENCY_NUMBER = "CNY";
    //金额小数位
    public static  Integer BALANCE_DECIMAL_BIT = 10  ;
}

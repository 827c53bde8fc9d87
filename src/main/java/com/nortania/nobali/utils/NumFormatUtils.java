package com.nortania.nobali.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 数字格式化，按指定小数位输出
 */
public class NumFormatUtils {

  /**
   * The symbols are Locale.US's, with Latin digits, and the separator is forced to '.', so the
   * output is the same in every locale: 3.14159 gives "3.14" and 0.5 gives "0.50". DecimalFormat
   * rounds HALF_EVEN, so 0.125 gives "0.12".
   */
  public static String makeTwo(double d) {
    DecimalFormat df = new DecimalFormat("#0.00");
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
    dfs.setDecimalSeparator('.');
    df.setDecimalFormatSymbols(dfs);
    try {
      return df.format(d);
    } catch (NumberFormatException ex) {
      return "0.00";
    }
  }

  public static String makeOne(double d) {
    DecimalFormat df = new DecimalFormat("#0.0");
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
    dfs.setDecimalSeparator('.');
    df.setDecimalFormatSymbols(dfs);
    try {
      return df.format(d);
    } catch (NumberFormatException ex) {
      return "0.0";
    }
  }

  //数据保留两位小数
  public static String makeTwo(String strNum) {
    try {
      return makeTwo(Double.parseDouble(strNum));
    } catch (NumberFormatException ex) {
      return "0.00";
    }
  }

  //保留两位小数精度
  public static double keepTwoDecimals(double num) {
    try {
      // Rounds to two decimals by formatting and parsing back, e.g. 3.14159 gives 3.14.
      return Double.parseDouble(makeTwo(num));
    } catch (NumberFormatException ex) {
      return 0.00;
    }
  }

  //数据保留两位小数
  public static String getFormatNumber(String strNum) {
    try {
      return makeTwo(Double.parseDouble(strNum));
    } catch (NumberFormatException ex) {
      return "0.00";
    }
  }

  //字符串转为double，无法解析时返回0
  public static double getFormatDoubleNumber(String strNum) {
    // Only NumberFormatException maps to 0. A null string throws NullPointerException.
    try {
      return Double.parseDouble(strNum);
    } catch (NumberFormatException ex) {
      return 0;
    }
  }

  //每小时的次数，保留一位小数
  public static String getPerHourPause(String num, String second) {
    // Computes events per hour as num * 3600 / seconds, with one decimal: 5 events in 600 s gives
    // 5 * 3600 / 600 = "30.0". Zero seconds in any spelling, such as "0.0", gives "0.0".
    if ("0".equals(num) || "0".equals(second))
      return "0.0";
    try {
      if (Double.parseDouble(second) == 0)
        return "0.0";
      return  makeOne(Double.parseDouble(num) * 3600 / Double.parseDouble(second)) ;
    } catch (NumberFormatException ex) {
      return "0.0";
    }
  }
}

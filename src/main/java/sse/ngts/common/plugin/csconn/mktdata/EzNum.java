/*
 * Holds a number as a long plus a count of implied decimal places, and getStringFormat turns it
 * into text. It writes the long in base 10, moves the point left by decimal places, strips
 * redundant zeros with a regex, then rounds half-up with BigDecimal. For example value 1234500
 * with decimal 5 becomes "12.34500", then "12.345", and getStringFormat(2) returns "12.35".
 */
package sse.ngts.common.plugin.csconn.mktdata;

import java.math.BigDecimal;
import java.util.regex.Pattern;

public class EzNum
{
    /**
     * Group 1 keeps the sign, group 3 the integer part without leading zeros, and group 6 the
     * fraction up to its last non-zero digit. An all-zero fraction matches group 7 and is dropped,
     * so "-007.500" becomes "-7.5" and "0.000" becomes "0".
     */
    private static Pattern patternSimpleValue = Pattern.compile("(-|)(0*)(0|[1-9][0-9]*)((([.][0-9]*[1-9])0*|([.]0+))|)");
    /**
     * Padding source for getShiftLeft, which can therefore insert at most 20 zeros after "0.".
     */
    private static final char[] DEFAULT_ZERO_CHAR_ARRAY =
        {'0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
         '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};

    private long value;
    private int decimal;

    public EzNum(long value, int decimal)
    {
        this.value = value;
        this.decimal = decimal;
    }

    public EzNum()
    {

    }

    public int getDecimal()
    {
        return decimal;
    }

    public void setDecimal(int decimal)
    {
        this.decimal = decimal;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public String getStringFormat(int decimalLength)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(simpleValue(getShiftLeft("" + value, "" + decimal)));
        return getRoundedString(sb.toString(), decimalLength);
    }

    private String getRoundedString(String value, int dec)
    {
        return new BigDecimal(value).setScale(dec, BigDecimal.ROUND_HALF_UP).toString();
    }

    private String simpleValue(String value)
    {
        return patternSimpleValue.matcher(value).replaceAll("$1$3$6");
    }

    /**
     * 小数点向左移动 step 位
     */
    private String getShiftLeft(String val, String step)
    {
        // Works purely on text, setting a leading minus aside and writing it back in front.
        // Without a dot the point goes step characters from the end, so "12345" with step 3 gives
        // "12.345". A shorter number is padded after "0.", so "5" with step 3 gives "0.005".
        if ((val == null) || (step == null)) return "";

        int leftStep = Integer.parseInt(step);

        if (leftStep == 0) return val;

        StringBuffer sb = new StringBuffer();

        if (val.startsWith("-"))
        {
            val = val.substring(1);
            sb.append('-');
        }

        int dotIndex = val.indexOf(".");

        if (dotIndex == -1)
        {
            int len = val.length();

            if (len > leftStep)
            {
                sb.append(val.substring(0, len - leftStep));
                sb.append('.');
                sb.append(val.substring(len - leftStep));
            } else
            {
                sb.append('0');
                sb.append('.');
                sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, leftStep - len);
                sb.append(val);
            }

        } else
        {
            if (dotIndex > leftStep)
            {
                sb.append(val.substring(0, dotIndex - leftStep));
                sb.append('.');
                sb.append(val.substring(dotIndex - leftStep, dotIndex));
                sb.append(val.substring(dotIndex + 1));
            } else
            {
                sb.append('0');
                sb.append('.');
                sb.append(DEFAULT_ZERO_CHAR_ARRAY, 0, leftStep - dotIndex);
                sb.append(val.substring(0, dotIndex));
                sb.append(val.substring(dotIndex + 1));
            }
        }

        return sb.toString();
    }

}

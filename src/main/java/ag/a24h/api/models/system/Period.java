package ag.a24h.api.models.system;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A billing or trial period in years, months and days, shown as text ("1 month", "7 days").
 */
public class Period extends DataObject {
    @SerializedName("days")
    public int days;
    @SerializedName("months")
    public int months;
    @SerializedName("years")
    public int years;

    public Period(int days, int months, int years) {
        this.days = days;
        this.months = months;
        this.years = years;
    }

    private static final Pattern ISO = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");

    /**
     * Parses a period as the packets give it, in ISO 8601 form: "P1M" is one month, "P1Y6M" a year
     * and a half, "P2W" fourteen days. Text that is not such a period gives an empty period.
     */
    public Period(String period) {
        if (period == null) return;
        Matcher m = ISO.matcher(period.trim());
        if (!m.matches()) return;
        years = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        months = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
        int weeks = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        days = (m.group(4) == null ? 0 : Integer.parseInt(m.group(4))) + weeks * 7;
    }

    /**
     * The non-zero parts, largest first, with declined units: 1 year 2 months.
     */
    public String timeString() {
        StringBuilder sb = new StringBuilder();
        append(sb, years, "years");
        append(sb, months, "months");
        append(sb, days, "days");
        return sb.toString();
    }

    private static void append(StringBuilder sb, int value, String unit) {
        if (value == 0) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(GlobalVar.decline(value, unit));
    }
}

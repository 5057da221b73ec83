/*
 * Keeps a cached UTC offset and a set of lazily created date formatters, and converts between
 * timestamps, strings and seconds. Most formatter getters create their SimpleDateFormat on first
 * call and return that same instance afterwards, so every caller shares it and any change made to
 * it, such as a new time zone. clear() drops most cached formatters so they are rebuilt on next
 * use. Two of the formatters take the language from the app configuration through getLocale(),
 * which is why they are cleared and rebuilt rather than kept for good.
 */
package ag.common.tools;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Для работы со временем
 */
public class TimeFunc
{
    private static final String TAG = TimeFunc.class.getSimpleName();
    
    /**
     * Cached offset, where -1 means not yet computed; gmt() and gmtMillisecond() share it, so
     * whichever runs first fixes the value both then return: 0 if gmt() ran first, or the offset
     * in milliseconds if gmtMillisecond() did.
     */
    private static int gmt = -1;
    
    public static int gmt()
    {
        if( gmt == -1 )
        {
            // the offset is computed, but the shift in seconds is always forced to zero
            int offset = TimeZone.getDefault().getOffset( new Date().getTime() ) / 1000;
            gmt = 0;
        }
        
        return gmt;
    }
    
    /**
     * Returns the default zone's current offset in milliseconds only when the shared field is
     * still -1; otherwise it returns whatever gmt() or an earlier call stored.
     */
    public static int gmtMillisecond()
    {
        if( gmt == -1 )
            gmt = TimeZone.getDefault().getOffset( new Date().getTime() );

        return gmt;
    }
    
    private static int now() {
        // Current time in whole seconds, cut down to int.
        return (int) (System.currentTimeMillis() / 1000L);
    }
    
    public static boolean checkNow(long timeStamp)
    {
        // True when timeStamp, taken as seconds, is later than the current second.
        return now() < timeStamp;
    }
    
    
    private static SimpleDateFormat dateFormat;
    public static SimpleDateFormat dateFormat()
    {
        if(dateFormat==null) dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat;
    }
    
    public static SimpleDateFormat fullDay()
    {
        return new SimpleDateFormat("dd.MM.yyyy, HH:mm");
    }

    /**
     * Nulls the cached formatters so the next getter call builds them again, for example with the
     * current locale; timeShortH, timeShortMM and timeShortSS keep their instances.
     */
    public static void clear()
    {
        dataShort = null;
        dataShort2 = null;
        dateFormat = null;
        dayFormatHuman = null;
        dayFormatHuman2 = null;
        dayFormat2 = null;
        dayFormatHumanEpg = null;
        dayFormatTimeZone = null;
        fullDate = null;
        fullDate2 = null;
        fullDate3 = null;
        fullDate4 = null;
        timeCard = null;
        timeShort = null;
        timeShort2 = null;
        timeShort3 = null;
    }

    public static Locale getLocale()
    {
        // Language comes from the configuration of the context WinTools returns, not from
        // Locale.getDefault(), and it is logged on each call.
        Locale locale = WinTools.getContext().getResources().getConfiguration().locale;
        Log.i(TAG, "locale: "+locale.getLanguage());
        return locale;
    }

    public static SimpleDateFormat tabDay()
    {
        return new SimpleDateFormat("dd MMM", getLocale());
    }
    
    public static SimpleDateFormat tabDayWeek()
    {
        // "cccc" is the stand-alone full weekday name, in the default locale.
        return new SimpleDateFormat("cccc");
    }

    public static Date parse(String time)
    {
        // A null input gives the current time rather than failing.
        if(time==null) return new Date();
        // Keeps the first 19 characters, the date and time up to whole seconds, so fractional
        // seconds and any zone suffix are dropped; a shorter string throws
        // StringIndexOutOfBoundsException.
        time = time.substring(0,19);
        DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The trimmed text is read as UTC.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            return timeFormat.parse(time);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            // On a parse error the current time is returned, so callers cannot tell a failure from
            // a valid result.
            return new Date();
        }
    }
    
    private static SimpleDateFormat dayFormatHumanEpg;
    public static SimpleDateFormat dayFormatHumanEPG()
    {
        if(dayFormatHumanEpg==null) dayFormatHumanEpg = new SimpleDateFormat("EEEE, dd MMMM", getLocale());
        return dayFormatHumanEpg;
    }
    private static SimpleDateFormat dayFormatHuman2;
    public static SimpleDateFormat dayFormatHuman2()
    {
        if(dayFormatHuman2==null) dayFormatHuman2 = new SimpleDateFormat("dd MMMM yyyy");
        return dayFormatHuman2;
    }


    private static SimpleDateFormat dayFormatTimeZone;
    public static SimpleDateFormat dayFormatTimeZone()
    {
        if(dayFormatTimeZone==null) dayFormatTimeZone = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dayFormatTimeZone;
    }
    
    private static SimpleDateFormat dayFormat2;
    public static SimpleDateFormat sysDayFormat()
    {
        if(dayFormat2==null) dayFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        return dayFormat2;
    }

    private static SimpleDateFormat dayFormatHuman;
    public static SimpleDateFormat dayHumanFormat()
    {
        if(dayFormatHuman==null) dayFormatHuman = new SimpleDateFormat("dd.MM.yyyy");
        return dayFormatHuman;
    }
    
    private static SimpleDateFormat dataShort;
    public static SimpleDateFormat dataShort()
    {
        // Also builds the cached EPG day formatter as a side effect.
        if(dayFormatHumanEpg==null) dayFormatHumanEpg = new SimpleDateFormat("EEEE, dd MMMM",getLocale());
        if(dataShort==null) dataShort = new SimpleDateFormat("HH:mm");
        return dataShort;
    }
    
    private static SimpleDateFormat timeShort2;
    public static SimpleDateFormat timeShort2()
    {
        if(timeShort2==null) timeShort2 = new SimpleDateFormat("HH:mm");
        return timeShort2;
    }
    
    /**
     * Formats a count of seconds as minutes and seconds, each padded to two digits, with minutes
     * not wrapped into hours: 3725 gives ss=5, mm=62, so "62:05".
     */
    public static String showTime(long timeLeft)
    {
        long ss = timeLeft%60;
        String ic = ss<10 ? "0"+ss : ss+"";
        long mm = (timeLeft-ss)/60;
        String cc = mm+"";
        cc = mm<10 ? "0"+cc : cc;
        return cc+":"+ic;
    }
    
    private static SimpleDateFormat dataShort2;
    public static SimpleDateFormat dataShort2()
    {
        if(dataShort2==null) dataShort2 = new SimpleDateFormat("HH.mm");
        return dataShort2;
    }

    private static SimpleDateFormat timeShort;
    public static SimpleDateFormat timeShort()
    {
        if(timeShort==null) timeShort = new SimpleDateFormat("HH:mm:ss");
        return timeShort;
    }
    
    private static SimpleDateFormat timeShortH;
    public static SimpleDateFormat timeShortH()
    {
        if(timeShortH==null) timeShortH = new SimpleDateFormat("HH");
        return timeShortH;
    }
    
    private static SimpleDateFormat timeShortMM;
    public static SimpleDateFormat timeShortMM()
    {
        if(timeShortMM==null) timeShortMM = new SimpleDateFormat("mm");
        return timeShortMM;
    }

    private static SimpleDateFormat timeShortSS;
    public static SimpleDateFormat timeShortSS()
    {
        if(timeShortSS==null) timeShortSS = new SimpleDateFormat("ss");
        return timeShortSS;
    }
    
    private static SimpleDateFormat timeCard;
    public static SimpleDateFormat timeCard()
    {
        if(timeCard==null) timeCard = new SimpleDateFormat(" dd.MM, HH:mm ");
        return timeCard;
    }

    private static SimpleDateFormat timeShort3;
    public static SimpleDateFormat timeShort3()
    {
        if(timeShort3==null) timeShort3 = new SimpleDateFormat("H:mm:ss");
        return timeShort3;
    }
    
    private static SimpleDateFormat fullDate;
    public static SimpleDateFormat fullDate()
    {
        if(fullDate==null) fullDate = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");    
        return fullDate;
    }
    
    private static SimpleDateFormat fullDate2;
    public static SimpleDateFormat fullDate2()
    {
        // The 'Z' is a literal marking UTC, so the formatter writes in UTC.
        if(fullDate2==null) {
            fullDate2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            fullDate2.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return fullDate2;
    }
    
    protected static SimpleDateFormat fullDate3;
    public static SimpleDateFormat fullDate3()
    {
        if(fullDate3==null) {
            // hh is the 12-hour field (01–12) and the pattern has no AM/PM marker.
            fullDate3 = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSS'Z'");
            fullDate3.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return fullDate3;
    }

    protected static SimpleDateFormat fullDate4;
    public static SimpleDateFormat fullDate4()
    {
        // Z writes the numeric zone offset, such as +0300, in the default zone.
        if(fullDate4==null) fullDate4 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ" , Locale.getDefault());
        return fullDate4;
    }

    /**
     * Formats seconds as [H:]MM:SS with hours wrapped at 24: 3725 gives second=5,
     * minute=round(3720/60)%60=2, hour=round(3600/3600)%24=1, so "1:02:05".
     */
    public static String time2String( int secInt )
    {
        int second  = secInt % 60;
        String ss = ""+(second<10 ? "0"+second : second);
        int minute = Math.round( (secInt - second) / 60f ) % 60;
        // Because minute is already taken mod 60, the remainder here is always a whole number of
        // hours, so round changes nothing.
        int hour = Math.round( (secInt - minute * 60 - second) / (60f * 60f) ) % 24;

        String time = (minute < 10 ? ("0" + minute ):minute) + ":" + ss;
        // The hour part is shown only when above zero and is not padded, so 125 seconds gives
        // "02:05".
        if( hour > 0 )
            time = hour + ":" + time;
        return time;
    }
}

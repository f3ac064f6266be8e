/*
 * Static helpers for the app: Gson-based JSON conversion, conversion between timestamp strings and
 * epoch milliseconds, mapping sensor attribute names to a show/hide decision, a unit and an icon,
 * and formatting of colors, names, MD5 digests and dp/px sizes. The nested Event_List gathers
 * timed events through Add_Event and turns them into chart inputs. Build_Values gives one bar
 * entry of durations, Get_Dates and Get_Values give index-aligned start times and labels, and
 * Get_Colors gives one color per event. Set_Colors must run before Get_Colors, because Add_Event
 * leaves each event's Color at 0.
 */
package com.client.smarthomeassistant.services;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.client.smarthomeassistant.MainActivity;
import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtil
{
    /**
     * Any parse failure is caught, logged through Show_Debug and turned into a null result, so
     * callers must check for null rather than catch JsonParseException.
     */
    static <T> T inflate(String json, Class<T> classOfT) throws JsonParseException
    {
        try
        {
            Gson gson = new Gson();
            return gson.fromJson(json, classOfT);
        }
        catch (Exception e)
        {
            Show_Debug("Inflate Exception", "Cause: " + e.getMessage());
            return null;
        }
    }
    /**
     * Same as the Class-based overload but for generic types such as lists; failures return null
     * without logging.
     */
    public static <T> T inflate(String json, Type typeOfT) throws JsonParseException
    {
        try
        {
            Gson gson = new Gson();
            return gson.fromJson(json, typeOfT);
        }
        catch (Exception e)
        {
            return null;
        }
    }
    static String deflate(Object what)
    {
        Gson gson = new Gson();
        return gson.toJson(what);
    }
    public static void MyDelay(int time)
    {
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            @Override
            public void run() {

            }
        }, time);
    }

    /**
     * Keeps digits and dots only, so "12.5 h" becomes "12.5" and "48h" becomes "48".
     */
    public static String Remove_Non_Digits(String value)
    {
        return value.replaceAll("[^\\d.]", "");
    }
    /**
     * The string is parsed by Get_TimeStampt, which adds the zone's raw offset, and the result is
     * formatted with the device locale as "dd/MM/yyyy - HH:mm:ss".
     */
    public static String Get_Date_String(String date)
    {
        String ret="";
        Date fi = new Date(Get_TimeStampt(date));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss", Locale.getDefault());
        ret=dateFormat.format(fi);
        return ret;
    }

    /**
     * Returns the moment that lies back_hours before now, formatted with millisecond precision and
     * an offset such as "+0100". "48h" gives 48 hours back; input that is not a whole number after
     * stripping, such as "1.5", falls back to 96 hours.
     */
    public static String Get_Start_From_Now(String back_hours)
    {
        int n_back_hours=96;
        try
        {
            n_back_hours=Integer.parseInt(Remove_Non_Digits(back_hours));
        }
        catch (Exception ex)
        {
        }
        Show_Debug("Calculating date...", "Back_Hours [" + n_back_hours + "] ");
        SimpleDateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        Calendar calendar = Calendar.getInstance();

        calendar.add(Calendar.HOUR, (-1 * n_back_hours));
        return dtfmt.format(calendar.getTime());
    }
    /**
     * Current time cut to whole seconds and shifted by the raw zone offset, through the null
     * branch of Get_TimeStampt.
     */
    public static long NowTS()
    {
        return Get_TimeStampt(null);
    }

    /**
     * Case-insensitive: true when the name contains BATTERY or LINKQUALITY, or equals HUMIDITY,
     * PRESSURE or TEMPERATURE; false for null or any other name.
     */
    public static Boolean Should_Paint_Attribute(String name)
    {
        Boolean ret=false;

        if (name==null)
            return ret;

        if (name.toUpperCase().contains("BATTERY"))
            return true;

        if (name.toUpperCase().equals("HUMIDITY"))
            return true;

        if (name.toUpperCase().equals("PRESSURE"))
            return true;

        if (name.toUpperCase().equals("TEMPERATURE"))
            return true;

        if (name.toUpperCase().contains("LINKQUALITY"))
            return true;

        if (name.toUpperCase().equals("HUMIDITY"))
            return true;

        if (name.toUpperCase().equals("PRESSURE"))
            return true;

        if (name.toUpperCase().equals("TEMPERATURE"))
            return true;

        return ret;
    }

    /**
     * Unlike Should_Paint_Attribute, LINKQUALITY must match exactly here; PRESSURE, null and
     * unknown names get an empty unit.
     */
    public static String Get_Units_Of_Measure(String name)
    {
        String ret="";

        if (name==null)
            return ret;

        if (name.toUpperCase().contains("BATTERY"))
            return "%";

        if (name.toUpperCase().equals("TEMPERATURE"))
            return "º";

        if (name.toUpperCase().equals("HUMIDITY"))
            return "%";

        if (name.toUpperCase().equals("LINKQUALITY"))
            return "%";

        return ret;
    }
    /**
     * "hELLO" gives "Hello"; an empty string makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String UpperCapital(String value)
    {
        return value.substring(0,1).toUpperCase()+value.substring(1).toLowerCase();
    }
    /**
     * Null and unrecognised names both map to the dead-emoticon glyph, so the result is always a
     * lookup through MDIFont.
     */
    public static String Get_Icon_String(String name)
    {
        if (name==null)
            return MDIFont.getIcon("mdi:emoticon-dead");

        if (name.toUpperCase().contains("BATTERY"))
            return MDIFont.getIcon("mdi:battery");

        if (name.toUpperCase().equals("TEMPERATURE"))
            return MDIFont.getIcon("mdi:thermometer");

        if (name.toUpperCase().equals("HUMIDITY"))
            return MDIFont.getIcon("mdi:water");

        if (name.toUpperCase().equals("LINKQUALITY"))
            return MDIFont.getIcon("mdi:signal");

        if (name.toUpperCase().equals("PRESSURE"))
            return MDIFont.getIcon("mdi:speedometer");

        return MDIFont.getIcon("mdi:emoticon-dead");
    }
    /**
     * Fewer than three components or a null list fall back to yellow. Each component is cut to an
     * integer and written as upper-case hex padded to two digits: [255, 8, 0] gives "#FF0800".
     * Values above 255 produce more than two digits per component.
     */
    public static String Get_RGB_Color(ArrayList<BigDecimal> rgb)
    {
        if (rgb==null)
            return "#FFFF00";

        if (rgb.size()<3)
            return "#FFFF00";

        String smy;
        String ret;
        BigInteger my = rgb.get(0).toBigInteger();
        BigInteger my2 = rgb.get(1).toBigInteger();
        BigInteger my3 = rgb.get(2).toBigInteger();

        smy=String.format("%X",my);
        String smy2=String.format("%X",my2);
        String smy3=String.format("%X",my3);

        if (smy.length()<2)
            smy="0"+smy;

        if (smy2.length()<2)
            smy2="0"+smy2;

        if (smy3.length()<2)
            smy3="0"+smy3;

        ret="#"+smy+smy2+smy3;

        return ret;
    }
    public static String Get_Icon(Entity entity)
    {
        String ret=entity.getMdiIcon();

        if (ret==null)
            ret=MDIFont.getIcon(ret);

        return ret;
    }
    /**
     * Parses only the leading "yyyy-MM-dd'T'HH:mm:ss" part in the default zone; text after the
     * seconds, such as fractions or an offset, is ignored by DateFormat.parse. Null or empty input
     * means now, cut to whole seconds.
     */
    public static long Get_TimeStampt(String ts)
    {
        long ret;
        DateFormat dtfmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        if (ts==null)
            ts=dtfmt.format(new Date());
        else if (ts.length()==0)
            ts=dtfmt.format(new Date());

        Date dt;
        try
        {
            // A string that does not start with the pattern throws here, and the method returns 0
            // instead of a timestamp.
            dt=dtfmt.parse(ts);
        }
        catch (Exception ex)
        {
            return 0;
        }
        GregorianCalendar calendar2 = new GregorianCalendar();
        TimeZone tz = calendar2.getTimeZone();
        // Raw offset excludes daylight saving, so the shift is the same all year.
        int rawOffset = tz.getRawOffset(); // units: ms

        return dt.getTime() + rawOffset;
    }
    /**
     * Null or unparsable text yields 0.0f, so a real zero and a failure look the same to callers.
     */
    public static float Get_Float(String str)
    {
        float ret;

        if (str==null)
            return 0.0f;

        try
        {
            ret= Float.parseFloat(str);
        }
        catch (Exception ex)
        {
            return 0.0f;
        }
        return  ret;
    }
    /**
     * Unlike inflate and deflate, this instance reads and writes Date fields in the same
     * second-precision pattern used by Get_TimeStampt.
     */
    public static Gson getGson()
    {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }
    /**
     * Capitalises the first letter and each letter after a space, apostrophe, hyphen or slash, and
     * lowers the rest: "o'brien-smith" gives "O'Brien-Smith". Null is returned unchanged.
     */
    public static String getNameTitleCase(String value)
    {
        String ret="";
        StringBuilder sb=new StringBuilder();
        boolean last_space=true;
        char lc;
        char[] toks;

        if (value==null)
            return value;

        if (value.isEmpty())
            return ret;


        toks=value.toCharArray();
        for (char c: toks)
        {
            if (last_space)
                lc = Character.toUpperCase(c);
            else
                lc = Character.toLowerCase(c);
            sb.append(lc);
            last_space=(" '-/".indexOf(lc) >= 0);
        }
        ret=sb.toString();

        // Scottish prefixes get their next letter raised: "mcdonald" gives "McDonald" and
        // "macarthur" gives "MacArthur", unless that letter is a separator.
        if (ret.startsWith("Mc") && ret.length()>2)
        {
            if (" '-/".indexOf(ret.charAt(2)) < 0)
                ret=ret.substring(0, 2) + ret.substring(2, 3).toUpperCase() + ret.substring(3);
        }
        else if (ret.startsWith("Mac") && ret.length()>3)
        {
            if (" '-/".indexOf(ret.charAt(3)) < 0)
                ret=ret.substring(0, 3) + ret.substring(3, 4).toUpperCase() + ret.substring(4);

        }
        return ret;
    }
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // the device setting.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns negative bytes into 0 to 255, and padding keeps two hex
                // digits per byte, giving 32 characters in all.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when hashing throws; callers get an empty string instead of an exception.
        return "";
    }
    public static void Show_Debug(String title,String Msg)
    {
        MainActivity.Show_Debug(title, Msg);
    }
    /**
     * With a density of 2.0, 20 px gives 10 dp and pxFromDp turns 10 dp into 20 px; the int cast
     * cuts off fractions.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
    public static int pxFromDp(final Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * One entry per distinct event type with the color chosen when that type was first added.
     */
    public static class Event_Types
    {
        int Color;
        String Event_Type;
    }
    public static class Event_Detail
    {
        /**
         * Build_Values treats start and stop as milliseconds.
         */
        long Event_Start;
        long Event_Stop;
        String Msg;
        String Event_Type;
        int Color;
    }
    public static class Event_List
    {
        ArrayList<Event_Detail> Evt_Detail;
        ArrayList<Event_Types> Evt_Types;

        public Event_List()
        {
            Evt_Detail=new ArrayList<Event_Detail>();
            Evt_Types=new ArrayList<Event_Types>();
        }
        /**
         * A Color of -1 means the type's color is taken from Get_Color_Event; the color goes only
         * to the type list, not to the stored event.
         */
        public void Add_Event(long st,long stp, String Msg,String Event_Type,int Color)
        {
            Event_Detail event_detail=new Event_Detail();

            event_detail.Event_Start=st;
            event_detail.Event_Stop=stp;
            event_detail.Msg=Msg;
            event_detail.Event_Type=Event_Type;
            Evt_Detail.add(event_detail);

            if (Color==-1)
                Color=Get_Color_Event(Event_Type);

            Add_Event_Type(Event_Type,Color);
        }
        public int Get_Color_Event(String Evt_Type)
        {
            int ret;

            // Matching ignores case, so "on" and "On" both map to green; blank and unavailable
            // states are light grey, button presses blue, anything else black. A null type throws
            // NullPointerException at toUpperCase.
            switch (Evt_Type.toUpperCase())
            {
                case "UNKNOWN":
                case "":
                case " ":
                case "UNAVAILABLE":
                    ret=Color.LTGRAY;
                    break;

                case "SINGLE":
                case "DOUBLE":
                case "TRIPLE":
                    ret=Color.BLUE;
                    break;

                case "ON":
                    ret=Color.GREEN;
                    break;

                case "OFF":
                    ret=Color.RED;
                    break;

                default:
                    ret=Color.BLACK;
                    break;
            }

            return ret;
        }
        public ArrayList<BarEntry> Build_Values()
        {
            ArrayList<BarEntry> ret=new ArrayList<BarEntry>();
            float[] tot_values;
            float min_value=20f;

            //
            // Float values array
            //
            tot_values=new float [Evt_Detail.size()];
            //
            // Get the Average
            //
            float total=0f;
            for (int i=0;i< Evt_Detail.size();i++)
            {
                // Each duration is cut to whole seconds by long division before it is added to the
                // float total.
                total+=(Evt_Detail.get(i).Event_Stop - Evt_Detail.get(i).Event_Start)/1000;
            }
            total=total/ Evt_Detail.size();
            //
            //Populate the values array
            //
            for (int i=0;i< Evt_Detail.size();i++)
            {
                tot_values[i]=(Evt_Detail.get(i).Event_Stop - Evt_Detail.get(i).Event_Start)/1000;

                //
                // granted minimum value in visibility
                //
                if (tot_values[i]<total)
                {
                    tot_values[i] = total;
                    continue;
                }
                //
                // Granted visibility, value 0 not visible
                //
                if (tot_values[i]==0f)
                {
                    tot_values[i] =total/min_value;
                }
            }
            //
            // add to the list of barEntry
            //
            ret.add(new BarEntry(0f,tot_values));

            return ret;
        }
        public ArrayList<Long> Get_Dates()
        {
            ArrayList<Long> ret=new ArrayList<Long>();

            for (int i=0;i< Evt_Detail.size();i++)
            {
                // Events with an empty Msg are skipped here and in Get_Values, so the two lists
                // stay aligned by index.
                if (Evt_Detail.get(i).Msg.length()>0)
                    ret.add(Evt_Detail.get(i).Event_Start);
            }
            return ret;
        }
        public ArrayList<String>  Get_Values()
        {
            ArrayList<String> ret=new ArrayList<String>();

            for (int i=0;i< Evt_Detail.size();i++)
            {
                if (Evt_Detail.get(i).Msg.length()>0)
                    ret.add(Evt_Detail.get(i).Msg);
            }
            return ret;
        }
        public void Set_Colors()
        {
            for (int i=0;i< Evt_Detail.size();i++)
            {
                // Colors come from each event's Msg, not its Event_Type.
                Evt_Detail.get(i).Color=Get_Color_Event(Evt_Detail.get(i).Msg);
            }
        }
        public ArrayList<Integer> Get_Colors()
        {
            ArrayList<Integer> ret=new ArrayList<Integer>();

            for (int i=0;i< Evt_Detail.size();i++)
            {
                ret.add(Evt_Detail.get(i).Color);
            }
            return ret;
        }
        private void Add_Event_Type(String Event_Type,int Color)
        {
            Event_Types Evt_Type;

            for (int i=0;i<Evt_Types.size();i++)
            {
                // Comparison is exact and case-sensitive, so the first color stored for a type is
                // kept and later ones are ignored.
                if (Evt_Types.get(i).Event_Type.equals(Event_Type))
                    return;
            }

            Evt_Type=new Event_Types();
            Evt_Type.Event_Type=Event_Type;
            Evt_Type.Color=Color;
            Evt_Types.add(Evt_Type);
        }

        public int Size()
        {
            return Evt_Detail.size();
        }
    }
}

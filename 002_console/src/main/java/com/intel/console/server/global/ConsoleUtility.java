package com.intel.console.server.global;

import com.intel.console.server.bean.dataAccess.BirthdayQuarterInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ConsoleUtility {

    /** the form the BIRTHDAY property is stored in */
    private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    private ConsoleUtility() {
    }

    /**
     * The quarter and year a device was born in and its age in whole quarters since; null if the
     * birthday does not parse or lies in the future.
     */
    public static BirthdayQuarterInfo getBirthdayQuarterInfo(String birthday) {
        Calendar born = Calendar.getInstance();
        try {
            born.setTime(new SimpleDateFormat(BIRTHDAY_FORMAT).parse(birthday));
        } catch (ParseException e) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        int birthQuarter = born.get(Calendar.MONTH) / 3 + 1;
        int ageInQuarters = (now.get(Calendar.YEAR) * 4 + now.get(Calendar.MONTH) / 3)
                - (born.get(Calendar.YEAR) * 4 + birthQuarter - 1);
        if (ageInQuarters < 0) {
            return null;
        }
        BirthdayQuarterInfo info = new BirthdayQuarterInfo();
        info.setAgeInQuarters(ageInQuarters);
        info.setBirthQuarter(birthQuarter);
        info.setBirthYear(born.get(Calendar.YEAR));
        return info;
    }

    /**
     * The value of the property name among props, or null if it is not there.
     */
    public static String getProperty(Property[] props, EntityProperty name) {
        if (props != null) {
            for (Property prop : props) {
                if (prop.getName() == name) {
                    return prop.getValue();
                }
            }
        }
        return null;
    }
}

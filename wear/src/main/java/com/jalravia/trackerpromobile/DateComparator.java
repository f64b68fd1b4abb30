package com.jalravia.trackerpromobile;

import Model.ModuleDataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orders newest startDate first. Dates use the 12-hour "dd/MM/yy hh:mm a" pattern with an English
 * AM/PM marker; a date that does not match counts as the oldest.
 */
class DateComparator implements Comparator<ModuleDataModel.ModuleDetails> {
    /**
     * SimpleDateFormat is not thread-safe, so do not share this comparator across threads.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
    @Override
    public int compare(ModuleDataModel.ModuleDetails v1, ModuleDataModel.ModuleDetails v2) {

        Date d1 = new Date(0);
        Date d2 = new Date(0);
        try {
            d1 = formatter.parse(v1.startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            d2 = formatter.parse(v2.startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return Long.compare(d2.getTime(), d1.getTime());
    }
}

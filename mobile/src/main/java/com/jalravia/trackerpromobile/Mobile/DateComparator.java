package com.jalravia.trackerpromobile.Mobile;

import com.jalravia.trackerpromobile.Model.JobDataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Orders job entries by startDate: newest first by default, oldest first when ascending is passed.
 */
class DateComparator implements Comparator<JobDataModel.ModuleDataModel> {

        /**
         * "hh" together with "a" is a 12-hour clock with an AM/PM marker, read in English as the
         * server sends it, whatever the device language. SimpleDateFormat is not thread-safe, so
         * one comparator should not sort on several threads at once.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a", Locale.US);
        Helpers.comparison comparison=Helpers.comparison.descending;

        public DateComparator(Helpers.comparison comparisonType){
            this.comparison=comparisonType;
        }
        @Override
        public int compare(JobDataModel.ModuleDataModel x, JobDataModel.ModuleDataModel y) {
            // A start date that does not parse counts as the oldest, so such jobs sort together.
            Date d1 = new Date(0), d2 = new Date(0);
            try {
                d1 = formatter.parse(x.startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                d2 = formatter.parse(y.startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if(this.comparison==Helpers.comparison.ascending)
            {
                return Long.compare(d1.getTime(), d2.getTime());

            }
            else
            {
                return Long.compare(d2.getTime(), d1.getTime());
            }

        }
    }

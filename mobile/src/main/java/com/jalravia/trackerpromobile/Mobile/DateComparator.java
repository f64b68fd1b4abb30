package com.jalravia.trackerpromobile.Mobile;

import com.jalravia.trackerpromobile.Model.JobDataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders job entries by startDate: newest first by default, oldest first when ascending is passed.
 */
class DateComparator implements Comparator<JobDataModel.ModuleDataModel> {

        /**
         * "hh" together with "a" is a 12-hour clock with an AM/PM marker, and the marker text
         * follows the default locale. SimpleDateFormat is not thread-safe, so one comparator
         * should not sort on several threads at once.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy hh:mm a");
        Helpers.comparison comparison=Helpers.comparison.descending;

        public DateComparator(Helpers.comparison comparisionType){
            this.comparison=comparisionType;
        }
        @Override
        public int compare(JobDataModel.ModuleDataModel x, JobDataModel.ModuleDataModel y) {
            Date d1 = null, d2 = null;
            try {
                d1 = formatter.parse(x.startDate);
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

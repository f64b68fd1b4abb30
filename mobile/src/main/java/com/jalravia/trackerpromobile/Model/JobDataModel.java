/*
 * Plain data holders for job work: two request objects whose company, engineer, database, device
 * code and module values are set once by their constructors, and two Serializable records whose
 * public fields start as empty strings, zero or false, so a partly filled record holds no nulls.
 * All four are non-static inner classes, so creating any of them needs an enclosing JobDataModel
 * instance.
 */
package com.jalravia.trackerpromobile.Model;

import java.io.Serializable;

public class JobDataModel implements Serializable {


    /**
     * Request for the dashboard; the fields are package-private and set only through the
     * constructor.
     */
    public class dashboardRequest {
        String CompanyName;
        String EngineerName;
        String DatabaseName;

        String DeviceCode;
        String Module;

        /**
         * The dbName argument is stored in DatabaseName; the other arguments keep their own names.
         */
        public dashboardRequest(String CompanyName,String EngineerName, String dbName, String DeviceCode, String Module) {
            this.CompanyName = CompanyName;
            this.EngineerName = EngineerName;
            this.DatabaseName = dbName;
            this.DeviceCode = DeviceCode;
            this.Module = Module;            
        }
    }

    /**
     * Carries the device's OS and model along with the same identifying values as
     * dashboardRequest.
     */
    public class AddDeviceRequest {
        String DeviceOs;
        String DeviceModel;
        String companyName;
        String EngineerName;
        String DatabaseName;
        String DeviceCode;
        String Module;

        public AddDeviceRequest(String DeviceOs, String DeviceModel, String CompanyName, String EngineerName, String DatabaseName,
                                String DeviceCode, String Module) {
            this.DeviceOs = DeviceOs;
            this.DeviceModel = DeviceModel;
            // The field here is companyName with a lowercase c, while dashboardRequest uses
            // CompanyName, so any name-based mapping of the two classes yields different keys.
            this.companyName = CompanyName;
            this.EngineerName = EngineerName;
            this.DatabaseName = DatabaseName;
            this.DeviceCode = DeviceCode;
            this.Module = Module;
        }

    }

    /**
     * One entry of a module list: ids, schedule strings, customer, address parts, contacts and
     * coordinates, all kept as strings apart from the two ints and two flags.
     */
    public class ModuleDataModel implements Serializable {
        public String header = "";
        public int Id = 0;
        public int AppointmentId = 0;

        public String subject = "";
        public String startDate = "";
        public String endDate = "";
        public String propertyName = "";
        public String module = "";

        /**
         * These are boxed Booleans, so they start as false here but can still be set to null.
         */
        public Boolean isStarted = false;
        public Boolean isStopped = false;
        public String jobType = "";
        public String customerName = "";


        public String address1 = "";
        public String address2 = "";
        public String address3 = "";
        public String address4 = "";
        public String address5 = "";
        public String contact1 = "";
        public String contact2 = "";
        public String contact3 = "";
        public String longitude = "";
        public String latitude = "";
        public String address = "";
        public String description = "";

    }

    /**
     * Detail record for a single job; it is keyed by JobID and has fewer contact fields than
     * ModuleDataModel.
     */
    public class JobDetails implements Serializable {
        public int JobID = 0;
        public String Subject = "";
        public String StartDate = "";
        public String EndDate = "";
        public String CustomerName = "";
        public String Address1 = "";
        public String Address2 = "";
        public String Address3 = "";
        public String Address4 = "";
        public String Address5 = "";
        public String Contact1 = "";
        public String Contact2 = "";

        public String Longitude = "";
        public String Latitude = "";
        public String Address = "";
        public String PropertyName = "";

    }
}

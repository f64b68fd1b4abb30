package Model;

/**
 * Rows the watch parses from the phone's replies. ModuleDetails and ModuleDetail are inner
 * classes (built as model.new ModuleDetails()); ModuleData is static.
 */
public class ModuleDataModel {

    /**
     * One row of a module's Open or Closed array; fields keep the reply's text as read.
     */
    public class ModuleDetails {
        public int Id;
        public String subject, startDate, endDate, propertyName, address5, module, customerName;
        public String contact1, contact2, contact3, address, description, latitude, longitude;
    }

    /**
     * One dashboard page: module name, page title, counts and the raw reply for that module.
     */
    public static class ModuleData {
        public String module, title, data;
        public int openCount, closedCount;
    }

    /**
     * One details row: type 0 shows subject as a heading, type 1 a title and value pair.
     */
    public class ModuleDetail {
        public int type;
        public String subject, title, value;
    }
}

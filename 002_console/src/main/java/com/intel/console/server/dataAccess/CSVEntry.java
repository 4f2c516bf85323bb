/*
 * Builds one CSV row per name and timestamp from raw data points, plus the matching header line
 * for a data export. A row starts with every reading at -1. fillValue stores each point's value by
 * its type and records the first sampling period seen for the inlet temperatures and for the other
 * types. toString prints negatives as empty cells. Four per-thread switches, set through
 * setHeaderStatus, decide whether the outlet temperature, airflow, CPU utilization and humidity
 * columns appear, so getHeader and toString must run after it in the same thread to agree on the
 * column layout.
 */
package com.intel.console.server.dataAccess;

import com.intel.dcm.api.helpers.RawPtData;

import java.text.SimpleDateFormat;
import java.util.Date;

class CSVEntry {
    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared static instance is
     * synchronized on it.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");
    /**
     * These column switches are kept per thread, so every entry an export writes after its
     * setHeaderStatus follows the same layout as its header, whatever other exports run meanwhile.
     */
    private static final ThreadLocal<Boolean> withCPUData = ThreadLocal.withInitial(() -> true);
    private static final ThreadLocal<Boolean> withOutletData = ThreadLocal.withInitial(() -> true);
    private static final ThreadLocal<Boolean> withAirflowData = ThreadLocal.withInitial(() -> true);
    private static final ThreadLocal<Boolean> withHumidityData = ThreadLocal.withInitial(() -> true);
    //the parameters for data and parsing
    private String name;
    private Date time;
    private int itPwr;
    private int maxPwr;
    private int minPwr;
    private int cpuUsed;
    private int memUsed;
    private int ioUsed;
    /**
     * pFreq and cpuFreq both take the period of the first point that is not an inlet temperature
     * or PDU_PWR; cpuFreq is blanked in toString when cpuUtil was never filled.
     */
    private int pFreq;
    private float maxTemp;
    private float avgTemp;
    private float minTemp;
    private float avgOutletTemp;
    private int airflow;
    private int tFrep;
    private int cpuUtil;
    private int cpuFreq;
    private int pduPwr;
    private boolean showFahrenheit;
    private int humidity;

    public CSVEntry(String name, Date time, boolean showFahrenheit) {
        this.name = name;
        this.time = time;
        this.itPwr = -1;
        this.maxPwr = -1;
        this.minPwr = -1;
        this.cpuUsed = -1;
        this.memUsed = -1;
        this.ioUsed = -1;
        this.pFreq = -1;
        this.maxTemp = -1;
        this.avgTemp = -1;
        this.avgOutletTemp = -1;
        this.airflow = -1;
        this.minTemp = -1;
        this.tFrep = -1;
        this.cpuUtil = -1;
        this.cpuFreq = -1;
        this.pduPwr = -1;
        this.showFahrenheit = showFahrenheit;
        this.humidity = -1;
    }

    /**
     * Writes data's value into the field matching type, converting the four temperature types with
     * convertTemp; types the switch does not list change no reading. A later point of the same
     * type overwrites the earlier value.
     */
    public void fillValue(RawDataType type, RawPtData data) {
        int value = data.getValue();

        switch (type) {
            case IT_EQPMNT_PWR:
                this.itPwr = value;
                break;
            case MAX_PWR:
                this.maxPwr = value;
                break;
            case MIN_PWR:
                this.minPwr = value;
                break;
            case CPU_USED:
                this.cpuUsed = value;
                break;
            case MEMORY_USED:
                this.memUsed = value;
                break;
            case IO_USED:
                this.ioUsed = value;
                break;
            case MAX_INLET_TEMP:
                this.maxTemp = convertTemp(value);
                break;
            case AVG_INLET_TEMP:
                this.avgTemp = convertTemp(value);
                break;
            case MIN_INLET_TEMP:
                this.minTemp = convertTemp(value);
                break;
            case AVG_OUTLET_TEMP:
                this.avgOutletTemp = convertTemp(value);
                break;
            case AIRFLOW:
                this.airflow = value;
                break;
            case CPU_UTIL:
                this.cpuUtil = value;
                break;
            case PDU_PWR:
                this.pduPwr = value;
                break;
            case HUMIDITY:
                this.humidity = value;
                break;
            default:
                break;
        }

        // Only the first period counts. The three inlet temperature types fill tFrep and PDU_PWR
        // fills neither. Any other type, including AVG_OUTLET_TEMP and types the switch ignores,
        // fills pFreq and cpuFreq together. So if a MAX_PWR point with period 300 arrives before a
        // CPU_UTIL point with period 60, both granularity columns show 300.
        if (type == RawDataType.MAX_INLET_TEMP
                || type == RawDataType.AVG_INLET_TEMP
                || type == RawDataType.MIN_INLET_TEMP) {
            if (this.tFrep == -1) {
                this.tFrep = data.getPeriod();
            }
        } else if (type != RawDataType.PDU_PWR) {
            if (this.pFreq == -1) {
                this.pFreq = data.getPeriod();
                this.cpuFreq = data.getPeriod();
            }
        }
    }

    /**
     * When showFahrenheit is set, value is treated as Celsius and rounded to one decimal: 21 gives
     * 32 + 37.8 = 69.8, times 10 is 698, and rounding and dividing gives 69.8f. Otherwise the
     * integer is returned unchanged as a float. A result below zero, such as -20 giving -4.0,
     * prints as an empty cell like an unset value.
     */
    public float convertTemp(int value) {
        if (this.showFahrenheit) {
            return Math.round((32 + value * 1.8) * 10) / 10.0f;
        } else {
            return value;
        }
    }

    /**
     * Must be called, in the thread that writes the export, before getHeader and before any
     * toString, so that the header and the rows have the same columns.
     */
    public static void setHeaderStatus(boolean cpuStatus,
                                       boolean outletStatus,
                                       boolean airStatus,
                                       boolean humidityStatus) {
        withCPUData.set(cpuStatus);
        withOutletData.set(outletStatus);
        withAirflowData.set(airStatus);
        withHumidityData.set(humidityStatus);
    }

    /**
     * The column order here must stay in step with the appends in toString; the optional columns
     * read the same thread-local switches so both drop the same columns.
     */
    public static String getHeader() {
        StringBuilder sb = new StringBuilder();
        sb.append("Name,");
        sb.append("Time,");
        sb.append("IT Equipment Power,");
        sb.append("Highest Power Consumption,");
        sb.append("Lowest Power Consumption,");
        sb.append("CPU Used,");
        sb.append("Memory Used,");
        sb.append("I/O Used,");
        sb.append("Power Data Granularity,");
        sb.append("Highest Inlet Temperature,");
        sb.append("Average Inlet Temperature,");
        sb.append("Lowest Inlet Temperature,");
        if (withOutletData.get()) {
            sb.append("Average Outlet Temperature,");
        }
        if (withAirflowData.get()) {
            sb.append("Airflow,");
        }
        // This column has no trailing comma, so each block appended after it supplies its own
        // leading comma.
        sb.append("Temperature Data Granularity");
        if (withCPUData.get()) {
            sb.append(",CPU Utilization,");
            sb.append("Utilization Data Granularity");
        }
        sb.append(",PDU Power");
        if (withHumidityData.get()) {
            sb.append(",Humidity");
        }
        return sb.toString();
    }

    /**
     * Negative values, including the -1 sentinel, become empty strings so missing readings leave
     * blank cells.
     */
    private static String formatInt(int value) {
        if (value < 0) {
            return "";
        } else {
            return Integer.toString(value);
        }
    }

    private static String formatFloat(float value) {
        if (value < 0) {
            return "";
        } else {
            return Float.toString(value);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.name);
        sb.append(',');
        synchronized (df) {
            sb.append(df.format(this.time));
        }
        sb.append(',');
        sb.append(formatInt(this.itPwr));
        sb.append(',');
        sb.append(formatInt(this.maxPwr));
        sb.append(',');
        sb.append(formatInt(this.minPwr));
        sb.append(',');
        sb.append(formatInt(this.cpuUsed));
        sb.append(',');
        sb.append(formatInt(this.memUsed));
        sb.append(',');
        sb.append(formatInt(this.ioUsed));
        sb.append(',');
        sb.append(formatInt(this.pFreq));
        sb.append(',');
        sb.append(formatFloat(this.maxTemp));
        sb.append(',');
        sb.append(formatFloat(this.avgTemp));
        sb.append(',');
        sb.append(formatFloat(this.minTemp));
        sb.append(',');
        if (withOutletData.get()) {
            sb.append(formatFloat(this.avgOutletTemp));
            sb.append(',');
        }
        if (withAirflowData.get()) {
            sb.append(formatInt(this.airflow));
            sb.append(',');
        }
        sb.append(formatInt(this.tFrep));
        // Without a utilization value its granularity is blanked too; this changes cpuFreq on the
        // entry itself, so later calls also see -1.
        if (withCPUData.get()) {
            if (this.cpuUtil < 0) {
                this.cpuFreq = -1;
            }
            sb.append(',');
            sb.append(formatInt(this.cpuUtil));
            sb.append(',');
            sb.append(formatInt(this.cpuFreq));
        }
        sb.append(',');
        sb.append(formatInt(this.pduPwr));
        if (withHumidityData.get()) {
            sb.append(',');
            sb.append(formatInt(this.humidity));
        }
        // Each row carries its own CRLF terminator, so callers print it without adding a line
        // break.
        sb.append("\r\n");
        return sb.toString();
    }

    public int getHumidity() {
        return humidity;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }
}

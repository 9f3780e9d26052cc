/*
 * Static helpers that read device and process facts on Android: app version data through
 * PackageManager, CPU tick counters parsed from /proc stat files, memory figures from
 * ActivityManager, the Java runtime and /proc/meminfo, battery values from sysfs power_supply
 * files, CPU core counts and per-core state from sysfs, and display refresh rates. The methods
 * keep no state and need no call order. getMemInfo returns text that getFreeMemSize and
 * getTotalMemSize parse, and calculateCpuRate divides the change in one counter by the change in
 * another, which fits pairs of readings from getAppCpuTime and getTotalCpuTime. Many readers catch
 * exceptions and return a fallback value instead of throwing.
 */
package com.belmeno.mgpa.toolkit.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;

import com.belmeno.mgpa.gradish.SystemPropertyReader;
import com.belmeno.mgpa.toolkit.privacy.PrivacyDeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtil {
    private static final String TAG = "MGPA-DeviceUtil";
    /**
     * Only the first line of this file is read, by getTotalCpuTime; it holds the tick totals
     * summed over all CPUs.
     */
    private static final String statfile = "/proc/stat";

    /**
     * get APP version code
     *
     * @param context     context
     * @param packageName App package name
     * @return version code
     */
    public static long getAPPVersionCode(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);

            // getLongVersionCode exists only from API 28; older platforms expose the int
            // versionCode field instead.
            if (Build.VERSION.SDK_INT >= 28) {
                return pi.getLongVersionCode();
            }

            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug("can not find app: %s , get version code failed.", packageName);
        }
        // Reached only when the package is not installed, so 0 means "unknown" to callers.
        return 0;
    }

    /**
     * get APP version name
     *
     * @param context     context
     * @param packageName App package name
     */
    public static String getAPPVersionName(Context context, String packageName) {
        String version = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug("can not find app: %s , get version name failed.", packageName);
        }
        // Both a missing package and a package without a versionName end up as an empty string, so
        // callers never receive null.
        if (version == null) {
            version = "";
        }
        return version;
    }

    public static long getAppCpuTime() {
        String[] cpuInfos = null;
        BufferedReader reader = null;
        long appTime = 0;
        long appTimcSystemCPuChlid = 0;
        try {
            int pid = android.os.Process.myPid();
            String procStatfile = "/proc/" + pid + "/stat";

            // The file is read from the current process's own /proc entry, so the counters cover
            // this app only.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    procStatfile), "utf-8"), 1000);
            String load = reader.readLine();
            if (load != null) {
                cpuInfos = load.split(" ");
            }
            if (cpuInfos == null) {
                return 0;
            }

            // After a split on single spaces, indices 13 to 16 are utime, stime, cutime and cstime
            // in clock ticks; the method returns all four summed, for example 120 + 40 + 3 + 1 =
            // 164.
            appTime = Long.parseLong(cpuInfos[13])+Long.parseLong(cpuInfos[14])+Long.parseLong(cpuInfos[15]);
            appTimcSystemCPuChlid = Long.parseLong(cpuInfos[16]);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e(TAG,"getTotalCpu: exception.");
            // -1 marks a read or parse failure, distinct from the 0 returned when the file yields
            // no line.
            return -1;
        } finally {
            CloserUtil.close(reader);
        }
        return appTime + appTimcSystemCPuChlid;
    }

    /**
     * 获取应用进程PSS内存使用信息
     *
     * @return 应用进程PSS内存使用信息
     */
    public static int getAppPSSMem(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asking for a single pid yields a one-element array; getTotalPss reports kilobytes.
        int memsize = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0].getTotalPss();
        return memsize;
    }

    /**
     * 系统剩余内存
     */
    public static String getAvailMemory(Context context) {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // formatFileSize turns the byte count into a locale-formatted size string, so the result
        // is for display, not arithmetic.
        am.getMemoryInfo(mi);
        // mi.availMem; 当前系统的可用内存
        return Formatter.formatFileSize(context, mi.availMem);
    }

    /**
     * get batteryCapacity
     */
    public static int getBatteryCapacity() {
        String batCapacity = null;

        // The lowercase "battery" directory is tried first and "Battery" second; sysfs names are
        // case-sensitive, so both spellings are probed.
        try {
            batCapacity = FileUtil.getStringFromFile("/sys/class/power_supply/battery/capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (batCapacity == null) {
            LogUtil.d(TAG,"getBatteryCapacity: battery/capacity  not exsit.");
            try {
                batCapacity = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/capacity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (batCapacity == null) {
            LogUtil.d(TAG,"getBatteryCapacity: Battery/capacity not exsit.");
            return -1;
        }

        // -1 is returned both when neither file can be read and when the content is not a plain
        // integer.
        int ret = -1;
        try {
            ret = Integer.parseInt(batCapacity);

        } catch (NumberFormatException nonum) {
            nonum.printStackTrace();
            return ret;
        }
        LogUtil.d(TAG,"getBatteryCapacity: capacity is " + ret);
        return ret;
    }

    /**
     * get battery temperature
     */
    public static int getBatteryTemperature() {
        String batTemperature = null;
        try {
            // Four locations are tried in order, battery/temp, Battery/temp, battery/batt_temp,
            // Battery/batt_temp, and the first non-null content wins.
            batTemperature = FileUtil.getStringFromFile("/sys/class/power_supply/battery/temp");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (batTemperature == null) {
            LogUtil.d(TAG,"getBatteryTemperature: battery/temp not exsit.");
            try {
                batTemperature = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/temp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (batTemperature == null) {
            LogUtil.d(TAG,"getBatteryTemperature2: Battery/temp not exsit");
            try {
                batTemperature = FileUtil.getStringFromFile("/sys/class/power_supply/battery/batt_temp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (batTemperature == null) {
            LogUtil.d(TAG,"getBatteryTemperature3: battery/batt_temp not exsit");
            try {
                batTemperature = FileUtil.getStringFromFile("/sys/class/power_supply/Battery/batt_temp");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (batTemperature == null) {
            LogUtil.d(TAG,"getBatteryTemperature3: battery/batt_temp not exsit");
            return -1;
        }

        int temperature;
        try {
            // The raw integer from the file is returned with no unit conversion applied.
            temperature = Integer.parseInt(batTemperature);
        } catch (NumberFormatException nonum) {
            nonum.printStackTrace();
            return -1;
        }
        LogUtil.d(TAG,"getBatteryTemperature: temp is " + temperature);
        return temperature;
    }

    /**
     * get build product
     *
     * @return Build.PRODUCT
     */
    @SuppressWarnings("all")
    public static String getBuildProduct() {
        return Build.PRODUCT;
    }

    /**
     * get build sdk version
     *
     * @return build sdk version
     */
    public static int getBuildSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * get build time
     *
     * @return build time
     */
    public static long getBuildTime() {
        return Build.TIME;
    }

    /**
     * get CPU Hardware
     */
    @SuppressWarnings("all")
    public static String getCPUHardware() {
        String hardware = null;
        try {
            // The text returned for the "Hardware" filter is expected to look like "Hardware :
            // Name".
            hardware = FileUtil.getFilterStringFromFile("/proc/cpuinfo", "Hardware");
        } catch (Exception ex) {
            LogUtil.e(TAG,"DeviceUtil:getCPU: Could not open file /proc/cpuinfo");
        }
        if (StringUtil.isEmptyChar(hardware)) {
            // When cpuinfo has no Hardware entry, the ro.hardware system property is used, which
            // may also give null.
            hardware = SystemPropertyReader.getWithDefault("ro.hardware", null);
        } else {
            // The colon after "Hardware" splits the label from the value: "Hardware\t: Board X"
            // yields "Board X" after trim.
            int start = hardware.indexOf(':', hardware.indexOf("Hardware"));
            int end = hardware.length();
            hardware = hardware.substring(start + 1, end).trim();
        }

        return hardware;
    }

    /**
     * get CPU model
     */
    @SuppressWarnings("all")
    public static String getCPUInfo() {
        String hardware = null;
        try {
            hardware = FileUtil.getStringFromFile("/proc/cpuinfo");
        } catch (Exception ex) {
            LogUtil.e(TAG,"DeviceUtil:getCPU: Could not open file /proc/cpuinfo");
        }

        return hardware;
    }

    /**
     * 这里必须显示的进行cpu filter匹配，因为这个cpu列表文件中不止有 cpu0,cpu1,cpu2，还可能有 cpufreq、cpuhotplug、cputemp
     * 这样的其他文件， 所以必须要用正则表达式来匹配 cpu数字 才能真正匹配出来所有 的cpu目录
     *
     */
    public static int getCpuCoreNumFromCpuFileList() {
        /**
         * Private Class to display only CPU devices in the directory
         * listing
         */
        class CpuFilter implements FileFilter {
            /**
             * Pattern.matches needs the whole name to match, so "cpu0" and "cpu12" pass while
             * "cpufreq" and "cpuidle" are rejected.
             */
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by one or more
                // digits
                if (Pattern.matches("cpu[0-9]+$",
                        pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // If the directory cannot be listed, listFiles gives null, reading length throws, and the
        // catch leaves the count at 0.
        int ret = 0;
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            ret = files.length;
        } catch (Exception ex) {
            LogUtil.debug("parse cpu num from cpu list exception. ");
        }

        return ret;
    }

    /**
     * Gets the number of CPU cores from the first line of the file "/sys/devices/system/cpu/possible"
     */
    public static int getCpuCoreNumFromFile() {
        int ret = 0;
        try {
            String line = FileUtil.readFirstLineFromFile("/sys/devices/system/cpu/possible");
            // Only the form "0-N" is accepted; a lone "0" or a list such as "0-3,5" does not match
            // and yields 0.
            if (null == line || !line.matches("0-[\\d]+$")) {
                return 0;
            }
            // The text after "0-" is the highest CPU index, so "0-7" gives 7 and the method
            // returns 7 + 1 = 8 cores.
            ret = Integer.parseInt(line.substring(2));
        } catch (Exception ex) {
            LogUtil.debug("parse cpu num to int exception. ");
            return 0;
        }

        return ret + 1;
    }

    /**
     * 获取cpu 当前运行的频率
     *
     */
    public static int getCpuProcessorCurrentFrequency(int cpuIndex) {
        int ret = -1;
        try {
            String str = FileUtil.readFirstLineFromFile("/sys/devices/system/cpu/cpu" + cpuIndex
                    + "/cpufreq/scaling_cur_freq");
            if (str != null) {
                // scaling_cur_freq is in kHz, so dividing by 1000 gives MHz: 1804800 becomes 1804.
                // A missing file or bad number leaves -1.
                ret = Integer.parseInt(str) / 1000;
            }
        } catch (Exception ex) {
            LogUtil.debug("parse cpu freq num to int exception. ");
        }

        return ret;
    }

    /**
     * 获取cpu 当前处理的状态，如果从文件里面获取不到cpu 是否在线运行的信息，默认返回true
     *
     */
    public static boolean getCpuProcessorOnlineStatus(int cpuIndex) {
        // Starts as true, so a missing or unreadable online file counts as online; a value of 0
        // marks the core offline and any other integer online.
        boolean ret = true;

        try {
            String line = FileUtil.readFirstLineFromFile("/sys/devices/system/cpu/cpu" + cpuIndex + "/online");
            if (null != line) {
                ret = Integer.parseInt(line) != 0;
            }
        } catch (Exception ex) {
            LogUtil.debug("parse cpu online to int exception. ");
        }

        return ret;
    }

    public static int getCurrentAppUsedMemorySize() {
        long ret = 0;
        try {
            Runtime mRuntime = Runtime.getRuntime();
            // Heap in use is the heap the runtime has claimed minus its free part; dividing by
            // 1024 gives kilobytes.
            ret = mRuntime.totalMemory() - mRuntime.freeMemory();
            ret = ret / 1024;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return (int) ret;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static int getDeviceCurrentRefreshRate(Context context) {
        // 60 Hz is the fallback below API 23, when no default display exists, and when the mode
        // query throws.
        int refreshRate = 60;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DisplayManager displayManager  = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                if (display == null) {
                    return 60;
                }

                // The float rate is truncated before snapping, so 59.94 becomes 59.
                refreshRate = (int) display.getMode().getRefreshRate();

                // snap values near the common rates
                if (Math.abs(refreshRate - 60) < 5) {
                    refreshRate = 60;
                } else if (Math.abs(refreshRate - 90) < 5) {
                    refreshRate = 90;
                } else if (Math.abs(refreshRate - 120) < 5) {
                    refreshRate = 120;
                } else if (Math.abs(refreshRate - 144) < 5) {
                    refreshRate = 144;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error("get device current refreshRate exception.");
            refreshRate = 60;
        }
        // A second reading comes from WindowManager without snapping; if it throws it stays 0 and
        // the max keeps the first value.
        int refreshRate2 = 0;
        try {
            WindowManager windowManager = (WindowManager)context.getSystemService(context.WINDOW_SERVICE);
            refreshRate2 = (int) windowManager.getDefaultDisplay().getRefreshRate();
        } catch (Exception e) {
        }
        LogUtil.debug("screen current: %d %d", refreshRate, refreshRate2);
        // The larger of the two readings wins: a mode of 59.94 snapped to 60 and a window rate of
        // 90 give 90.
        refreshRate2 = Math.max(refreshRate, refreshRate2);
        return refreshRate2;
    }

    @SuppressLint("ObsoleteSdkInt")
    public static String getDeviceSupportRefreshRate(Context context) {
        HashSet<Integer> refreshRateSet = getDeviceSupportRefreshRateSet(context);
        // The set is empty below API 23 or when the display query fails; the current rate is
        // returned then.
        if (refreshRateSet.isEmpty()) {
            return String.valueOf(getDeviceCurrentRefreshRate(context));
        }
        // The highest supported rate is returned, so {60, 90, 120} gives "120".
        int max = Collections.max(refreshRateSet);
        return String.valueOf(max);
    }

    @SuppressLint("ObsoleteSdkInt")
    public static HashSet<Integer> getDeviceSupportRefreshRateSet(Context context) {
        // An empty set comes back below API 23 or when the display query throws, and
        // getDeviceSupportRefreshRate treats that case as a fallback signal.
        HashSet<Integer> refreshRateSet = new HashSet<Integer>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                DisplayManager displayManager  = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
                Display.Mode modes[] = display.getSupportedModes();
                for (Display.Mode mode : modes) {
                    // Rates are truncated to int, so 59.94 adds 59, a value distinct from 60; the
                    // set drops exact duplicates across modes.
                    refreshRateSet.add((int) mode.getRefreshRate());

                    // getAlternativeRefreshRates exists from API 31, so alternatives are added
                    // only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        float[] refreshRates = mode.getAlternativeRefreshRates();
                        for (int i = 0; i < refreshRates.length; i++) {
                            refreshRateSet.add((int) refreshRates[i]);
                        }
                    }
                }
                LogUtil.debug("screen support: " + refreshRateSet.toString());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error("get device support refreshRate exception.");
            }
        }
        return refreshRateSet;
    }

    public static int getFreeMemSize(String info) {
        // Matches a meminfo line such as "MemFree:   123456 kB" and returns 123456, in kilobytes;
        // 0 when no line matches, including for an empty string, while a number beyond int range
        // throws NumberFormatException to the caller.
        Pattern p = Pattern.compile("MemFree:\\s+(\\d+)\\s*");
        Matcher m = p.matcher(info);

        int memSize = 0;
        if (m.find()) {
            memSize = Integer.parseInt(m.group(1));
        }
        return memSize;
    }

    public static String getMemInfo() {
        String memInfo = null;
        try {
            memInfo = FileUtil.getStringFromFile("/proc/meminfo");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning an empty string on failure lets the result go straight into getFreeMemSize or
        // getTotalMemSize, which then give 0.
        if (memInfo == null) {
            memInfo = "";
        }
        return memInfo;
    }

    /**
     * Returns the consumer friendly device name
     */
    public static String getProductBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * get product manufacturer
     *
     * @return product manufacturer
     */
    @SuppressWarnings("all")
    public static String getProductManufacture() {
        return PrivacyDeviceInfo.getManufacturer();
    }

    /**
     * get product model
     *
     * @return product model
     */
    @SuppressWarnings("all")
    public static String getProductModel() {
        return PrivacyDeviceInfo.getModel();
    }

    public static int getRunningAppProcessInfo(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int pid ;
        int memSize = 0;
        List<ActivityManager.RunningAppProcessInfo> procList = mActivityManager.getRunningAppProcesses();
        // Sums dalvikPrivateDirty, in kilobytes, over every process the ActivityManager reports,
        // making one memory query per process.
        for (ActivityManager.RunningAppProcessInfo appProcInfo : procList) {
            pid = appProcInfo.pid;
            android.os.Debug.MemoryInfo[] memoryInfo = mActivityManager.getProcessMemoryInfo(new int[] { pid });
            memSize += memoryInfo[0].dalvikPrivateDirty;
        }
        LogUtil.d(TAG,"getRunningAppProcessInfo: "+memSize);
        return memSize;
    }

    public static long getTotalCpuTime() {
        String[] cpuInfos = null;
        BufferedReader reader = null;
        long totalCpu = 0;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                    statfile), "utf-8"), 1000);
            String load = reader.readLine();
            if (load != null) {
                cpuInfos = load.split(" ");
            }
            if (cpuInfos == null) {
                return 0;
            }

             // The first /proc/stat line starts with "cpu" and two spaces, so a split on single
             // spaces leaves an empty string at index 1 and the counters begin at index 2: user,
             // nice, system, idle, iowait, irq, softirq. For "cpu  100 5 50 800 10 0 2" the total
             // is 967 ticks.
             totalCpu = (Long.parseLong(cpuInfos[2]) + Long.parseLong(cpuInfos[3])
                    + Long.parseLong(cpuInfos[4]) + Long.parseLong(cpuInfos[5])
                    + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[7])) + Long.parseLong(cpuInfos[8]);

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e(TAG,"getTotalCpu: exception.");
            return -1;
        } finally {
            CloserUtil.close(reader);
        }
        return totalCpu;
    }


    public static int getTotalMemSize(String info) {
        // Same parsing as getFreeMemSize but for the MemTotal line, also in kilobytes.
        Pattern p = Pattern.compile("MemTotal:\\s+(\\d+)\\s*");
        Matcher m = p.matcher(info);

        int memSize = 0;
        if (m.find()) {
            memSize = Integer.parseInt(m.group(1));
        }
        return memSize;
    }
    /**
     * 系统总内存
     */
    public static String getTotalMemory(Context context) {// 获取android总内存大小
        long totalMemory = 0;
        final String ERROR_RETURN_VALUE = "0";
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            String line = br.readLine();
            if (line != null) {

                // Assumes MemTotal is the first meminfo line: "MemTotal: 3801234 kB" splits to the
                // number at index 1, and multiplying by 1024 gives bytes for formatting.
                totalMemory = Integer.valueOf(line.split("\\s+")[1]).longValue() * 1024L;
            } else {
                return ERROR_RETURN_VALUE;
            }
        } catch (Exception e) {
            // After an exception totalMemory is still 0, so a formatted zero size is returned
            // rather than "0".
            e.printStackTrace();

        } finally {
            CloserUtil.close(br);
        }
        return Formatter.formatFileSize(context, totalMemory);
    }

    public static String getYYBManufacturer() {
        return "YYB";
    }

    /**
     * 是否当前应用缺少指定权限
     */
    public static boolean isLackPermission(String permission){
        int result;
        try {
            // Uses the application context from AppUtil rather than a passed one, so that context
            // must be set before this runs.
            String packageName = AppUtil.getAppContext().getPackageName();
            result = AppUtil.getAppContext().getPackageManager().checkPermission(permission,packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        // Any result other than PERMISSION_GRANTED, and any failure to check, counts as lacking
        // the permission.
        return result != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isRooted() {
        return false;
    }

    public static boolean isAppInstalled(String uri, Context context) {
        return false;
    }
    /**
     * 检测当前连接的是否是wifi
     */
    public static boolean isWifiConnect(){
        boolean isWifi = false;
        try{
            // Returns false when no application context is set, when there is no active network,
            // or when the active network is not Wi-Fi.
            if (AppUtil.getAppContext() != null) {
                ConnectivityManager cm = (ConnectivityManager) AppUtil.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                isWifi = ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return isWifi;
        }
        return isWifi;
    }

    public static boolean isYYBSimulator() {
        return false;
    }

    public static boolean isRunningOnEmulator() {
        // Each test is a case-sensitive substring check on a Build field, and a single hit is
        // enough to return true.
        if (Build.BRAND.contains("generic")
                || Build.DEVICE.contains("generic")
                || Build.PRODUCT.contains("sdk")
                || Build.HARDWARE.contains("goldfish")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("vbox86p")
                || Build.DEVICE.contains("vbox86p")
                || Build.HARDWARE.contains("vbox86")) {
            return true;
        }
        return false;
    }

    public static double calculateCpuRate(long nowTotalTime, long nowAppTime, long lastTtotalTime, long lastAppTime) {
        double usageRate = 0.0;
        // Percentage of total ticks used by the app between two samples: app 20 to 50 and total
        // 1000 to 1600 give 30 * 100 / 600 = 5.0. Equal total readings divide by zero in double
        // arithmetic, giving NaN or Infinity rather than an exception.
        usageRate = ((double) nowAppTime - (double) lastAppTime) * 100D
                 / ((double) nowTotalTime - (double) lastTtotalTime);
        return usageRate;
    }
}

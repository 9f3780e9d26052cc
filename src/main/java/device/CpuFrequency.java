/*
 * Reads each core's current scaling frequency from the kernel cpufreq files in sysfs and returns
 * the values in MHz, one slot per core. The core count is fetched once when the class loads. A
 * single static array is reused and overwritten on every call, so all callers share it.
 */
package device;

import com.tencent.hawk.bridge.DevPacket;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public abstract class CpuFrequency {
    private static int[] frequencies;
    private static int coreCount = DevPacket.getCpuCoreNum();

    public static int[] getCpuFrequencies() {
        // With a core count of zero or above 16, nothing is read and the earlier array is
        // returned, which is null if no valid call has ever run.
        if (coreCount <= 16 && coreCount != 0) {
            if (frequencies == null) {
                frequencies = new int[coreCount];
            }
            // Marker values: 15 = not read, 14 = read failed, 13 = value not a number
            Arrays.fill(frequencies, 15);
            for (int index = 0; index < coreCount; index++) {
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu" + index + "/cpufreq/scaling_cur_freq"));
                    String rawFreq = bufferedReader.readLine();
                    if (rawFreq != null && !"".equals(rawFreq.trim())) {
                        // The file holds kHz, so dividing by 1000 gives truncated MHz: "1804800"
                        // becomes 1804. A blank line leaves the not-read marker in place.
                        frequencies[index] = Integer.parseInt(rawFreq.trim()) / 1000;
                    }
                } catch (IOException e) {
                    frequencies[index] = 14;
                } catch (NumberFormatException e) {
                    frequencies[index] = 13;
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return frequencies;
        }
        return frequencies;
    }
}

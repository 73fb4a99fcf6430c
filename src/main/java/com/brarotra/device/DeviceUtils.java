/*
 * Static helpers that read device facts for the Unity side: CPU frequency and hardware name from
 * system files, the default country, battery readings from the sticky battery broadcast, and a
 * device ID. The ID is a random UUID kept in a file whose path is GetFolder followed by
 * DeviceName. Methods that need a Context use UnityPlayer.currentActivity and return null or an
 * empty string when it is not set.
 */
package com.brarotra.device;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtils
{
	/**
	 * File name appended directly to GetFolder's path, which ends in a slash.
	 */
	private static final String DeviceName = "dvid";

	/**
	 * Reads cpu0's maximum frequency, which cpufreq reports in kHz, and keeps the 1600000 default
	 * when the file is missing or an IO error occurs.
	 */
	public static int GetMaxCpuFreq()
	{
		int freq = 1600000;
		FileReader fr = null;
		BufferedReader br = null;
		try
		{
			fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			br = new BufferedReader(fr);
			String line = br.readLine().trim();
			freq = Integer.parseInt(line);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (fr != null)
			{
				try
				{
					fr.close();
				}
				catch (IOException e)
				{
				}
			}
			if (br != null)
			{
				try
				{
					br.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return freq;
	}

	/**
	 * Returns the first /proc/cpuinfo line that contains "hardware" in any case, then "&", then
	 * Build.HARDWARE. If no line matches, the result starts with "&"; any exception leaves an
	 * empty string.
	 */
	public static String GetCPU()
	{
		String hardware = "";
		try
		{
			String[] CPUInfo = { "", "" };
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader reader = new BufferedReader(fr, 8192);
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.toLowerCase().indexOf("hardware") != -1)
				{
					CPUInfo[0] = line;
					break;
				}

			}

			CPUInfo[1] = Build.HARDWARE;

			reader.close();

			hardware = CPUInfo[0] + "&" + CPUInfo[1];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return hardware;
	}

	public static String GetCountry()
	{
		return Locale.getDefault().getCountry();
	}

	/**
	 * Returns null when there is no activity, no write permission, or the create step fails.
	 * Otherwise it returns the file's content, or a new UUID once that UUID has been written.
	 */
	public static String GetDeviceID()
	{
		if (UnityPlayer.currentActivity == null)
		{
			return null;
		}

		String deviceId = null;
        if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
            return null;
        }

        {

            String folder = GetFolder();
            String path = folder + DeviceName;
            File file = new File(path);
            // When the file is missing, only the folder is made here; the write step below creates
            // the file itself.
            if (!file.exists())
            {
                File folderFile = new File(folder);
                if (!folderFile.exists())
                {
                    folderFile.mkdirs();
                }
            }
            else
            {
                try
                {
                    InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // Lines are joined with no separators. Whatever is read, even from an empty
                    // file, is returned as it is, and no new ID is made.
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line);
                    }
                    deviceId = sb.toString();
                    reader.close();
                    isr.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // deviceId is still null only when the file was absent or could not be read, and only
            // then is a new UUID written.
            if (deviceId == null)
            {
                String newId = UUID.randomUUID().toString();
                try
                {
                    if (!file.exists())
                    {
                        file.createNewFile();
                    }
                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                    writer.write(newId);
                    writer.close();
                    // the new ID is only returned once it has been stored
                    deviceId = newId;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return deviceId;
    }

    /**
     * Unlike the other helpers, this is an instance method. Passing a null receiver to
     * registerReceiver returns the last sticky battery intent and registers nothing.
     */
    public String MonitorBatteryState()
    {
        String batteryState = "";
        if (UnityPlayer.currentActivity == null)
        {
            return batteryState;
        }

        int iLevel;               //剩余电量等级
        int iScale;               //最大电量等级
        int iStatus;            //充电状态
        int iHealth;                //电池健康状态
        int iVoltage;                    //电池电压
        int iTemperature;                //电池温度
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = UnityPlayer.currentActivity.getApplicationContext().registerReceiver(null, intentFilter);
        iLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        iScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        iStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        iHealth = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        iVoltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        iTemperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // Six comma-separated values in a fixed order. For example, 85,100,2,2,4200,310 means
        // level 85 of scale 100, status and health code 2, 4200 mV, and 31.0 degrees C, because
        // temperature is given in tenths of a degree. Any missing extra appears as 0.
        batteryState = iLevel + "," + iScale + "," + iStatus + "," + iHealth + "," + iVoltage + "," + iTemperature;

        return batteryState;
    }

    /**
     * Hidden .brarotra folder at the root of primary external storage, with a trailing slash.
     */
    private static String GetFolder()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/.brarotra/";
	}
}

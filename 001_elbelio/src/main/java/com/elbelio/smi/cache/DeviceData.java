package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Connection parameters of one managed array, read from a device file in the config directory:
 * device.properties for the embedded device, device&lt;n&gt;.properties for the n-th managed one.
 * Keys: HostName and Port of the RMI registry of the array's RMI server, SanName and UxName (the
 * names its key-value and Ux APIs are bound under), UserName and Password (the storage account of
 * the key-value API), and the optional restrictions RestrictedPool, RestrictedVVolForSnapshot and
 * UsableResourceGroups.
 */
public class DeviceData {

    public static final String DEVICE_FILE = "device";

    private final String fileName;
    private final Properties props = new Properties();

    public DeviceData() throws FileNotFoundException {
        this(DEVICE_FILE + ".properties");
    }

    public DeviceData(int n) throws FileNotFoundException {
        this(DEVICE_FILE + n + ".properties");
    }

    private DeviceData(String name) throws FileNotFoundException {
        fileName = ProviderConstants.getConfigDirectory() + name;
        try (FileInputStream in = new FileInputStream(fileName)) {
            props.load(in);
        } catch (FileNotFoundException fnf) {
            throw fnf;
        } catch (IOException ioe) {
            throw (FileNotFoundException) new FileNotFoundException("Unable to read " + fileName).initCause(ioe);
        }
    }

    public String getDeviceHostName() {
        return props.getProperty("HostName", "127.0.0.1");
    }

    public int getPort() {
        return Integer.parseInt(props.getProperty("Port", "1099").trim());
    }

    public String getSanName() {
        return props.getProperty("SanName", "SanRemote");
    }

    public String getUxName() {
        return props.getProperty("UxName", "UxRemote");
    }

    public String getUserName() {
        return props.getProperty("UserName");
    }

    public String getPassword() {
        return props.getProperty("Password");
    }

    /**
     * @return the value of key, null when the device file has none
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeviceData && fileName.equals(((DeviceData) obj).fileName);
    }

    @Override
    public int hashCode() {
        return fileName.hashCode();
    }

    @Override
    public String toString() {
        return "DeviceData [" + fileName + "]";
    }
}

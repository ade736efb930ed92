package de.obvetec.forms.data.file;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.type.Option;
import de.obvetec.forms.type.OptionListFactory;
import de.obvetec.forms.type.RuntimeParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the accessible file system roots as options. The runtime parameters are not used.
 */
public class DeviceListFactory extends OptionListFactory {

	@Override
	public Iterable<? extends Option> getOptions(RuntimeParameters parameters, DataContext dataContext) {
		return getActiveDevices();
	}

	/**
	 * Retrieves a list of active file system roots. On Windows operating systems these
	 * directories are the devices available in the system (i.e. A:, C:, D: etc.).
	 * <p>
	 * Returned is a device list, containing only roots that are accessible as directories.
	 * 
	 * @return list of running devices
	 */
	public static List<Option> getActiveDevices() {
		// Roots whose isDirectory() is false are dropped, so the result may be shorter than the
		// array it is sized for.
		File[] roots = File.listRoots();
		List<Option> childNodes = new ArrayList<Option>(roots.length);
		
		for (File child : roots) {
			if (child.isDirectory()) {
				childNodes.add(new FileOption(child));
			}
		}
		return childNodes;
	}
	
	/**
	 * Adds the device to the given list only if it is a directory. The list is not synchronized
	 * here.
	 */
	private static class DeviceChecker implements Runnable {
		private File device;
		private List<Option> activeDevices;

		public DeviceChecker(File device, List<Option> activeDevices) {
			this.device = device;
			this.activeDevices = activeDevices;
		}
		
		@Override
		public void run() {
			if (device.isDirectory()) {
				activeDevices.add(new FileOption(device));
			}
		}
	}

}

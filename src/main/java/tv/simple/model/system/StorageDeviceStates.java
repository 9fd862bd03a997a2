/*
 * List of a server's storage devices, with a check for whether any device is in a given state.
 */
package tv.simple.model.system;

import com.caldavex.helpers.utility.FunctionalList;

import java.io.Serializable;
import java.util.List;

public class StorageDeviceStates implements Serializable {

	private List<StorageDeviceState> StorageDeviceState;

    public List<StorageDeviceState> getStorageDeviceState() {
        return StorageDeviceState;
    }
    
    /**
     * Each entry is passed to run, and entries with a null State never match. The result is true
     * when the filtered list's size is above zero, for example one ATTACHED device among two
     * FORMATTED ones.
     */
    public boolean hasStorageState(final StorageDeviceState.STATE state){
    	return new FunctionalList<StorageDeviceState>(StorageDeviceState).filter(new FunctionalList.Iterator<StorageDeviceState>(){
			@Override
			public boolean run(StorageDeviceState obj) {
				return (obj.getState() != null ? obj.getState().equals(state.toString()) : false);
			}
    	}).size() > 0;
    }
}

package com.weldero.search.tools.index;

import com.weldero.search.index.metadata.Field;

/**
 * Operation applied to each index field during maintenance.
 */
public interface MaintenanceOperation {
	/**
	 * Receives each index field in turn; done ends the pass.
	 */
	public void visitField (Field f);
	public void done ();
}

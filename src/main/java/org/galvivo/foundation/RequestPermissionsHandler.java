package org.galvivo.foundation;

public interface RequestPermissionsHandler
{
	/**
	 * permissionStates holds a PERMISSION_STATE_* value for each permission, in step with
	 * permissions and grantResults.
	 */
	void onComplete(String[] permissions, int[] grantResults, int[] permissionStates);
}

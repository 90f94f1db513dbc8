/*
 * Permission states carried as integer codes, with a reverse lookup from code to constant built
 * once when the enum is loaded.
 */
package com.mivotor.assist.aed;

import java.util.HashMap;
import java.util.Map;

public enum AEDTopicPermission {
	NONE(0), REQUESTED(1), ALLOWED(2), DENIED(3);

	/**
	 * Filled in the static block from values(); the codes are distinct, so no entry overwrites
	 * another.
	 */
	private static final Map<Integer, AEDTopicPermission> permissionsByCode;

	static {
		permissionsByCode = new HashMap<Integer, AEDTopicPermission>();
		for (final AEDTopicPermission permission : AEDTopicPermission.values()) {
			permissionsByCode.put(permission.getPermissionCode(), permission);
		}
	}

	/**
	 * Returns null for a code with no constant, such as 4 or -1.
	 */
	public static AEDTopicPermission getPermissionByCode(
			final int permissionCode) {
		return permissionsByCode.get(permissionCode);
	}

	private int permissionCode;

	private AEDTopicPermission(final int permissionCode) {
		this.permissionCode = permissionCode;
	}

	public int getPermissionCode() {
		return permissionCode;
	}
}

/*
 * Serializable holder for migration records, kept in two final lists that start empty and are
 * filled by callers.
 */
package com.pelvaro.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Migration data. */
public class MigrationData implements Serializable
{
    /**
     * Fixed so data serialized earlier still deserializes. Changing it breaks reading that data.
     */
    private static final long serialVersionUID = -4098466701463806344L;

	/**
	 * Gateway connected sessions data */
	public final List<AGSessionMigrationData> gatewaySessions = new ArrayList<AGSessionMigrationData>();

	/**
	 * Primary tokens
	 */
	public final List<PrimaryTokenMigrationData> primaryTokens = new ArrayList<PrimaryTokenMigrationData>();
}

/*
 * Presets the Oracle reservoir's settings: a property name from this class's simple name, a fixed
 * neighborhood file, and false.
 */
package com.milavel.aqueduct.lifejacket;

public class DefaultLifeJacketReservoir extends LifeJacketOracleReservoir
{

	public DefaultLifeJacketReservoir() throws Exception
	{
		super("properties." + DefaultLifeJacketReservoir.class.getSimpleName(), "properties.DefaultNeighborhood", false);
	}

}

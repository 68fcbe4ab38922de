/*
 * Checks that a Reservoir bound into WaterWorks under a name comes back from lookup with its field
 * intact, after the default WaterWorks setup.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.testhelper.FakeReservoir;

import junit.framework.TestCase;

public class ReservoirFactoryTest extends TestCase {

    public ReservoirFactoryTest(String s) {
        super(s);
    }
    
    public void testSerializedObject() throws Exception {
        // CONSTRUCT
        FakeReservoir reservoir = new FakeReservoir();
        reservoir.test = "This is a test for serializing and reconstitution of a Reservoir thru ReservoirFactory";
        
        // SETUP
        WaterWorks.defaultSetup("WaterWorks");
        
        // TEST
        WaterWorks.rebind("TEST",reservoir);
        // The cast needs lookup to return a FakeReservoir, and only the field's text is compared,
        // so a copy passes as well as the same object.
        FakeReservoir reservoirFromFactory = (FakeReservoir)WaterWorks.lookup("TEST");
        assertEquals("This is a test for serializing and reconstitution of a Reservoir thru ReservoirFactory",reservoirFromFactory.test);
        
    }
}

/*
 * Runs eight lines with repeats through FilterDuplicatePump and checks that only the first
 * sighting of each line comes back, in input order.
 */
package com.milavel.aqueduct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import junit.framework.TestCase;

/**
 * Test
 */
public class FilterDuplicatePumpTest extends TestCase {
  public FilterDuplicatePumpTest( String name ) {
      super( name );
  }

  public void testPump() throws Exception {
    String input = "000000000000000000000000000000005\n"
                  +"000000000000000000000000000000002\n"
                  +"000000000000000000000000000000004\n"
                  +"000000000000000000000000000000003\n"
                  +"000000000000000000000000000000005\n"
                  +"000000000000000000000000000000004\n"
                  +"000000000000000000000000000000005\n"
                  +"000000000000000000000000000000001\n";
    
    // The pump keeps its B-tree in a temp file under the system temp folder and deletes it when
    // done.
    InputStream result = new FilterDuplicatePump( new ByteArrayInputStream( input.getBytes() ), new File( System.getProperty("java.io.tmpdir")) );
    
    String actual = StreamHelper.toString( result );
    String expected = "000000000000000000000000000000005\n"
                     +"000000000000000000000000000000002\n"
                     +"000000000000000000000000000000004\n"
                     +"000000000000000000000000000000003\n"
                     +"000000000000000000000000000000001\n";
    assertEquals( expected, actual );
  }

}

package com.milavel.aqueduct;

import com.milavel.aqueduct.testhelper.SimFountainDefault;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ResourceBundle;

import junit.framework.TestCase;

public class FountainTest extends TestCase {

  private static final String database = "lifejacket";
  private static final String properties ="properties.LifeJacketGenericReservoir";

  public FountainTest( String name ) {
    super( name );
  }

  //simple test to exercise the SimFountainDefault test methods
  public void testDefaultFountainDtdRendering() throws Exception {

    Fountain defaultFountain = new SimFountainDefault();
    assertEquals( "a test description", defaultFountain.getDescription() );
    assertEquals( "unitTestInputDtd", defaultFountain.getInputDtd() );
    assertEquals( "unitTestOutputDtd", defaultFountain.getOutputDtd() );

    String expectedDefaultRender =
      "<p><u>testHeader</u><br>" +
      "<a href=\"com.milavel.aqueduct.testhelper.InClassPath?package=&file=testResource\">" +
      "testResource</a>";

    assertEquals( expectedDefaultRender, defaultFountain.renderDtd( "testResource", "testHeader" ) );
  }

  /*
     Will send a string to the server using four threads and the echo
     fountain. If any thread fails - test fails.
  */
  public void testDoPostThreadSafety() throws Exception {

    FountainCall workerOne = new FountainCall();
    Thread threadOne = new Thread( workerOne );
    threadOne.start();

    FountainCall workerTwo = new FountainCall();
    Thread threadTwo = new Thread( workerTwo );
    threadTwo.start();

    FountainCall workerThree = new FountainCall();
    Thread threadThree = new Thread( workerThree );
    threadThree.start();

    FountainCall workerFour = new FountainCall();
    Thread threadFour = new Thread( workerFour );
    threadFour.start();

    threadOne.join();
    threadTwo.join();
    threadThree.join();
    threadFour.join();

    assertTrue( "workerOne: " + workerOne.getError(),
      workerOne.isSuccessful() );

    assertTrue( "workerTwo: " + workerTwo.getError(),
      workerTwo.isSuccessful() );

    assertTrue( "workerThree: " + workerThree.getError(),
      workerThree.isSuccessful() );

    assertTrue( "workerFour: " + workerFour.getError(),
      workerFour.isSuccessful() );
  }

  protected void clearDb() throws Exception {

    Connection connection = getConnection();
    Statement deleteStatement = connection.createStatement();

    try {
      deleteStatement.execute( "delete from xwalk.lifejacket" );
    }
    finally {
      connection.close();
    }
  }

  public Connection getConnection() throws Exception {

    ResourceBundle bundle = null;
    bundle = ResourceBundle.getBundle( properties );

    String user = bundle.getString( database + "." + "user" );
    String password = bundle.getString( database + "." + "password" );
    String url = bundle.getString( database + "." + "url" );
    String driver = bundle.getString( database + "." + "driver" );

    Class.forName( driver );
    return DriverManager.getConnection( url + database, user, password );
  }
}

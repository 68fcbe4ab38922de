/*
 * Runs the shared reservoir tests from LifeJacketGenericReservoirTest against
 * LifeJacketOracleReservoir, and adds a find test and a test for a missing connection. testFind
 * writes a row through insertLifeJacket, which uses dbHelper's connection rather than the
 * reservoir. Reading the row back through reservoir.find therefore checks find on its own terms.
 * insertLifeJacket follows the same steps as the reservoir's insert: it inserts an EMPTY_CLOB row,
 * or an EMPTY_BLOB row if that insert fails. It then selects the row for update and writes the
 * message bytes into the returned locator, all within one transaction.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.exception.HotPotato;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import oracle.sql.BLOB;

public class LifeJacketOracleReservoirTest
  extends LifeJacketGenericReservoirTest {


  /**
   * Constructs the test against the Oracle reservoir.
   * @param name The test name
   * @exception Exception If an error occurs.
   */
  public LifeJacketOracleReservoirTest( String name ) throws Exception {
    // Hands the generic test the same property resource that the reservoir's default constructor
    // uses, along with the class under test.
    super( name,
	   "properties.LifeJacketOracleReservoir",
	   LifeJacketOracleReservoir.class );
  }

  /**
   * Inserts a life jacket directly and finds it again by uuid.
   */
  public void testFind() throws Exception {
    LifeJacket expected = new LifeJacket(
      Snowflake.generateId(),
      "test lifejacket message - for testFind",
      new Date( System.currentTimeMillis() ) );

    insertLifeJacket( expected );

    LifeJacket actual = ( LifeJacket ) reservoir.find(
      expected.getUuid() );

    // The leading newline puts each row on its own line when the assertion fails; the check covers
    // uuid, message and creation date as LifeJacket.toString formats them.
    assertEquals( "\n" + expected.toString(),
		  "\n" + actual.toString() );
  }

  /**
   * A reservoir that cannot reach its database reports that failure.
   */
  public void testInsertWithoutAConnection() throws Exception {
    // The anonymous subclass replaces getConnection, so any insert path that asks for a connection
    // fails at once with the "no database" HotPotato and no database is touched.
    LifeJacketOracleReservoir unreachable = new LifeJacketOracleReservoir() {
      public Connection getConnection() throws HotPotato {
        throw new HotPotato( "no database" );
      }
    };
    try {
      unreachable.insert( new LifeJacket( Snowflake.generateId(), "unstored", new Date() ) );
      fail( "expected HotPotato" );
    }
    catch( HotPotato e ) {
      // The test searches the stack trace text rather than getMessage, because the reservoir's
      // insert catches every exception and rethrows it as new HotPotato(e), so the original text
      // may only appear in the cause.
      assertTrue( e.printStackTraceToString(), e.printStackTraceToString().indexOf( "no database" ) != -1 );
    }
  }

  /**
   * Writes the row on a connection from dbHelper and tags it with dbHelper's neighborhood digest,
   * so the reservoir under test can find it; any failure is rethrown as a HotPotato.
   */
  protected void insertLifeJacket( LifeJacket table )
    throws Exception {

    StringBuffer insertClause  = new StringBuffer();
    insertClause.append( "insert into " ).append( schema ).append(
      "." ).append( "lifejacket" ).append( " (" );
    insertClause.append( "lifejacket_uuid" ).append( "," );
    insertClause.append( "error_message_image" ).append( "," );
    insertClause.append( "creation_date" ).append( "," );
    insertClause.append( "neighborhood_id_digest" ).append(
      ") values(?,EMPTY_CLOB(),?,?)" );

    Connection           connection    = null;
    PreparedStatement    stmt          = null;
    ResultSet            result_set    = null;

    boolean useBlobs = false;
    try {
      connection = dbHelper.getConnection();
      // Auto-commit is off so that the row insert and the later LOB write are committed together
      // by the single commit below.
      connection.setAutoCommit( false );
      stmt = connection.prepareStatement( insertClause.toString() );
      stmt.setString( 1, table.getUuid() );
      stmt.setTimestamp( 2, new Timestamp( table.getCreationDate().getTime() ) );
      stmt.setString( 3, dbHelper.getNeighborhoodIdDigest() );
      try {
	stmt.executeUpdate();
      }
      catch( SQLException sqle ) {
	// Try blob
	insertClause.setLength( 0 );
	// If the CLOB insert fails, the column is taken to be a BLOB and the same row is inserted with
	// EMPTY_BLOB(); useBlobs then chooses the stream type below.
	insertClause.append( "insert into " ).append( schema ).append(
	  "." ).append( "lifejacket" ).append( " (" );
	insertClause.append( "lifejacket_uuid" ).append( "," );
	insertClause.append( "error_message_image" ).append( "," );
	insertClause.append( "creation_date" ).append( "," );
	insertClause.append( "neighborhood_id_digest" ).append(
	  ") values(?,EMPTY_BLOB(),?,?)" );

	stmt = connection.prepareStatement( insertClause.toString() );
	stmt.setString( 1, table.getUuid() );
	stmt.setTimestamp( 2, new Timestamp( table.getCreationDate().getTime() ) );
	stmt.setString( 3, dbHelper.getNeighborhoodIdDigest() );
	stmt.executeUpdate();
        useBlobs = true;
      }

      // get an output stream for writting to the cob
      StringBuffer selectForUpdate = new StringBuffer();
      // The row holds only an empty LOB, so it is selected back with for update to get a writable
      // locator; the where clause matches the same uuid and digest that were just inserted.
      selectForUpdate.append( "select " ).
	append( "error_message_image" ).append( " from " ).
	append( schema ).append( "." ).
	append( "lifejacket" ).append( " where " ).
	append( "lifejacket_uuid" ).append( "=? and " ).
	append( "neighborhood_id_digest" ).append( "=? for update" );

      stmt = connection.prepareStatement( selectForUpdate.toString() );
      stmt.setString( 1, table.getUuid() );
      stmt.setString( 2, dbHelper.getNeighborhoodIdDigest() );
      result_set = stmt.executeQuery();

      if( result_set.next() ) {
        OutputStream out = null;
        if (useBlobs) {
          Blob blob = result_set.getBlob(1);
          try {
            out = blob.setBinaryStream(0);
          }
          catch (SQLException sqle) {
            // driver does not implement setBinaryStream, fall back to the Oracle BLOB stream
            if (!"Unsupported feature".equals(sqle.getMessage())) {
              // Only the driver's "Unsupported feature" error falls through to the Oracle BLOB
              // stream; any other SQLException is rethrown here and then wrapped in a HotPotato.
              throw sqle;
            }
            out = ((BLOB) blob).getBinaryOutputStream();
          }
        }
        else {
          Clob clob = result_set.getClob(1);
          out = clob.setAsciiStream(0);
        }
	// The message is converted with getBytes(), which uses the platform default charset.
	out.write( table.getMessage().getBytes() );
	out.close();

	result_set.close();
	stmt.close();
	connection.commit();
	connection.setAutoCommit( true );
      }
      else {
	// Reaching this point means the row just inserted could not be selected back by the uuid and
	// digest it was inserted with.
	throw new HotPotato( "could not find newly inseted item" +
			     " for update!!!" );
      }
    }
    catch( Exception e ) {
      throw new HotPotato( e );
    }
    finally {
      // Each close is guarded on its own, so a null result set or statement left by an early
      // failure does not stop the connection from being closed.
      try { result_set.close(); } catch( Exception ig ) { }
      try { stmt.close(); } catch( Exception ig ) { }
      try { connection.close();} catch( Exception ig ) { }
    }
  }



}

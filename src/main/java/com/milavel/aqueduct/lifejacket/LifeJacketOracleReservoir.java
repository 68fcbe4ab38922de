package com.milavel.aqueduct.lifejacket;

import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.sql.BLOB;

/**
 * Oracle reservoir for LifeJacket rows.
 *
 */

public class LifeJacketOracleReservoir extends LifeJacketGenericReservoir {


  /**
   * Constructs the database using the default Oracle property resource.
   */
  public LifeJacketOracleReservoir() throws HotPotato {
    super( "properties.LifeJacketOracleReservoir" );
  }

  /**
   * Constructs the database using the passed property resource
   * location.
   *
   * @param dbPropertiesFileName The db property resource file.
   */
  public LifeJacketOracleReservoir( String dbPropertiesFileName )
    throws HotPotato {
    super( dbPropertiesFileName );
  }

  /**
   * Constructs the database using the passed property resource
   * location.
   *
   * @param dbPropertiesFileName The db property resource file.
   */
  public LifeJacketOracleReservoir( String dbPropertiesFileName,
				String neighborhoodPropertiesFileName)
    throws HotPotato {
    super( dbPropertiesFileName, neighborhoodPropertiesFileName );
  }

  /**
   * Constructs the database using the passed property resource
   * location.
   *
   * @param dbPropertiesFileName The db property resource file.
   * @param neighborhoodPropertiesFileName the neighborhood id
   * properties resource file.
   * @param useActiveLevel whether the active level is used.
   */
  public LifeJacketOracleReservoir( String dbPropertiesFileName,
				String neighborhoodPropertiesFileName,
				boolean useActiveLevel )
    throws HotPotato {

    super( dbPropertiesFileName,
	   neighborhoodPropertiesFileName,
	   useActiveLevel );
  }

  /**
   * Inserts a row in this table for the passed LifeJacket.  The
   * message is written into a CLOB, or into a BLOB if the CLOB insert
   * fails.
   *
   * @param dbRow The LifeJacket to be inserted.
   * @param neighborhoodIdDigest the digest as a hex string.
   * @return The number of rows inserted.
   * @exception HotPotato
   * @exception DuplicateEntryException if the row already exists.
   */
  protected int insert( Object dbRow, String neighborhoodIdDigest )
    throws HotPotato, DuplicateEntryException {

    // Only LifeJacket rows are accepted; null also fails this check, so no connection is opened
    // for it.
    if( ! ( dbRow instanceof LifeJacket ) ) {
      throw new HotPotato( "Invalid object passed to " +
			   "LifeJacketOracleReservoir insert." +
			   "  Need a LifeJacket." );
    }

    LifeJacket lifeJacket = ( LifeJacket ) dbRow;

    int numberInserted = 0;

    // The row is inserted with an empty LOB; the message is streamed into it afterwards through a
    // select for update.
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
      connection = getConnection();
      // Auto-commit is off so the insert and the LOB write commit together; the rollback in the
      // catch removes the row if the write fails.
      connection.setAutoCommit( false );
      stmt = connection.prepareStatement( insertClause.toString() );
      stmt.setString( 1, lifeJacket.getUuid() );
      Timestamp timestamp =
	new Timestamp( lifeJacket.getCreationDate().getTime() );
      stmt.setTimestamp( 2, timestamp );
      stmt.setString( 3, neighborhoodIdDigest );
      try {
	// If the column rejects EMPTY_CLOB(), the same insert is retried with EMPTY_BLOB() and the
	// message is later written as binary.
	numberInserted = stmt.executeUpdate();
      }
      catch( SQLException sqle ) {
	// Try blob
	insertClause.setLength( 0 );
	insertClause.append( "insert into " ).append( schema ).append(
	  "." ).append( "lifejacket" ).append( " (" );
	insertClause.append( "lifejacket_uuid" ).append( "," );
	insertClause.append( "error_message_image" ).append( "," );
	insertClause.append( "creation_date" ).append( "," );
	insertClause.append( "neighborhood_id_digest" ).append(
	  ") values(?,EMPTY_BLOB(),?,?)" );

	stmt.close();
	stmt = connection.prepareStatement( insertClause.toString() );
	stmt.setString( 1, lifeJacket.getUuid() );
	stmt.setTimestamp( 2, timestamp );
	stmt.setString( 3, neighborhoodIdDigest );
	numberInserted = stmt.executeUpdate();
        useBlobs = true;
      }

      // get an output stream for writting to the cob
      StringBuffer selectForUpdate = new StringBuffer();
      // Locks the row just inserted so its LOB can be written; the row is matched on both uuid and
      // digest.
      selectForUpdate.append( "select " ).
	append( "error_message_image" ).append( " from " ).
	append( schema ).append( "." ).
	append( "lifejacket" ).append( " where " ).
	append( "lifejacket_uuid" ).append( "=? and " ).
	append( "neighborhood_id_digest" ).append( "=? for update" );

      stmt.close();
      stmt = connection.prepareStatement( selectForUpdate.toString() );
      stmt.setString( 1, lifeJacket.getUuid() );
      stmt.setString( 2, neighborhoodIdDigest );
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
              throw sqle;
            }
            out = ((BLOB) blob).getBinaryOutputStream();
          }
        }
        else {
          Clob clob = result_set.getClob(1);
          out = clob.setAsciiStream(0);
        }
	// The stream is closed before commit so all bytes are flushed into the LOB.
	out.write( lifeJacket.getMessage().getBytes() );
	out.close();

	result_set.close();
	stmt.close();
	connection.commit();
	connection.setAutoCommit( true );
      }
      else {
	// A row that cannot be read back counts as a failure, so the catch rolls the insert back.
	throw new HotPotato( "could not find newly inseted item" +
			     " for update!!!" );
      }
    }
    catch( Exception e ) {
      try {
	connection.rollback();
      }
      catch( Exception ig ) {
      }

      // Duplicates are detected from the exception text, ignoring case: "duplicate" or "unique
      // constraint" gives DuplicateEntryException, and everything else, including this method's
      // own HotPotato, is wrapped in HotPotato.
      String errorString = e.toString().toLowerCase();

      if( errorString.indexOf( "duplicate" ) > -1 ||
	  errorString.indexOf( "unique constraint" ) > -1 ) {
	throw new DuplicateEntryException( e.getMessage() );
      }
      else {
	throw new HotPotato( e );
      }
    }
    finally {
      try { stmt.close(); } catch( Exception ig ) { }
      try { result_set.close(); } catch( Exception ig ) { }
      // Auto-commit is restored before closing on every path, because the success path may not
      // have reached it.
      try {
	connection.setAutoCommit( true );
	connection.close();
      }
      catch( Exception ig ) {}
    }

    // The count comes from whichever insert, CLOB or BLOB, succeeded.
    return numberInserted;
  }

}

package com.milavel.aqueduct;

import com.milavel.aqueduct.lifejacket.LifeJacket;
import com.milavel.utilities.Tail;
import com.milavel.utilities.xml.ValidatingXmlParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;

/*

 This fountain will retrieve error information that was captured on
 the host during a Fountain exception. It accepts the standard
 aqueduct life-jacket as input and returns the error xml.

 If the life jacket is not found then the output of this Fountain
 will be an error element with the message "No Errors".

*/

public class GetError extends Fountain {

  public GetError() {}

  public InputStream action( InputStream in )
      throws Exception {

    InputStream errorIn = null;

    StringWriter lifejacketWriter = new StringWriter();
    GetErrorHandler handler = new GetErrorHandler( lifejacketWriter );
    ValidatingXmlParser parser = new ValidatingXmlParser( in, null );

    parser.setContentHandler( handler );
    parser.parseXml();

    Reservoir lifeJacketReservoir = null;
    LifeJacket lifeJacket = null;
    String lifeJacketUuid = lifejacketWriter.toString();

    try {

      lifeJacketReservoir = ( Reservoir )WaterWorks.lookup( "LIFEJACKET_RESERVOIR" );
      lifeJacket = ( LifeJacket )lifeJacketReservoir.find( lifeJacketUuid );

      lifeJacketReservoir.deleteAll();
      lifeJacketReservoir.close();

    } catch( Exception e ) {

      //fall back to the life jacket file written to the temp directory
      File tempFile = File.createTempFile( "temp", ".xml" );
      String tempDir = tempFile.getParent();
      tempFile.delete();

      File lifeJacketFile = new File( tempDir + File.separator + lifeJacketUuid + ".xml" );

      //the life jacket file must lie in the temp directory
      if( Tail.isWithin( new File( tempDir ), lifeJacketFile ) && lifeJacketFile.exists() ) {

        Date creationDate = new Date( lifeJacketFile.lastModified() );
        FileInputStream fis = new FileInputStream( lifeJacketFile );
        lifeJacket = new LifeJacket( lifeJacketUuid, StreamHelper.toString( fis ), creationDate );
      }

      deleteOldLifeJacketFiles( new File( tempDir ) );
    }

    if( null == lifeJacket ) {

      String noError = "<error message=\"No Errors\" timestamp=\"" +
                         new Date( System.currentTimeMillis() ).toString() + "\"/>";

      errorIn = new ByteArrayInputStream( noError.getBytes() );

    } else {

      errorIn = new ByteArrayInputStream( lifeJacket.getMessage().getBytes() );
    }

    return errorIn;
  }

  private void deleteOldLifeJacketFiles( File lifeJacketDir ) {

    File[] fileList = lifeJacketDir.listFiles();
    File currentFile = null;
    long now = System.currentTimeMillis();
    long twoWeeks = ( 1000 * 60 * 60 * 24 * 7 * 2 );
    Date twoWeeksDate = new Date( now - twoWeeks );
    Date currentFileDate = null;

    //remove the files created over two weeks ago.
    for( int i = 0; i < fileList.length; i++ ) {

      currentFile = fileList[i];
      currentFileDate = new Date( currentFile.lastModified() );

      if( currentFileDate.before( twoWeeksDate ) ) {

        currentFile.delete();
      }
    }
  }

  protected String getInputDtd() {
    return "dtd/life.jacket.dtd";
  }

  protected String getOutputDtd() {
    return "dtd/error.dtd";
  }

  protected String getDescription() {

    return "GetError allows access to logged error information. " +
           "If there is no error information for a given life jacket " +
           "the returned message will be 'No Errors'. This Fountain does " +
           "not set the LIFE_JACKET header, failures are log on the server.";
  }
}

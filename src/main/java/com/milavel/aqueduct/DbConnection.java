package com.milavel.aqueduct;

import com.milavel.aqueduct.lifejacket.Md5;
import com.milavel.exception.HotPotato;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A holder and factory for a database connection using a {@link #finalize()} cleanup.  This helper class knows how to lookup JDBC properties from
 * a resource within the class path. For testing and development, you may find it useful to use the resource within the enclosing jar
 * file, or you may even want to use the resource within the current directory.  In either case, merely ensure the file is included
 * within the class path.  (We don't resolve the file location for you.)
 * <pre>
 *
 * there are 2 properties files, the name of them are passed in the constructor
 *
 *  * the neighborhood properties as known inside this source code
 *  * the database properties as specific to the computer where this source code is running
 *
 *
 *        properties file
 *
 *            neighborhood.id=com.example.Neighborhood
 *
 *            user=&lt;user&gt;
 *            password=&lt;password&gt;
 *               /|\
 *                |_____________  the values needed to connect to your local database
 *
 *            url=jdbc:postgresql:
 *            driver=org.postgresql.Driver
 *               /|\
 *                |_____________  uniquely defined for your computer
 *
 *            database=&lt;database&gt;
 *               /|\
 *                |
 *                |_____________  **required** because this is used to dynamically create the url
 *
 * </pre>
 *
 * @see Faucet
 */
public class DbConnection {

    /**
     * Uses the "properties.Neighborhood" bundle and turns the active level on.
     */
    public DbConnection(String reservoirProperties) throws HotPotato {
        this(reservoirProperties, "properties.Neighborhood", true);
    }

    public DbConnection(String reservoirProperties, boolean useActiveLevel) throws HotPotato {
        this(reservoirProperties, "properties.Neighborhood", useActiveLevel);
    }

    public DbConnection(String reservoirProperties, String neighborhoodProperties)
            throws HotPotato {
        this(reservoirProperties, neighborhoodProperties, true);
    }

    public DbConnection(String reservoirProperties, String neighborhoodProperties, boolean useActiveLevel)
            throws HotPotato {

        this.reservoirProperties = reservoirProperties;
        this.neighborhoodProperties = neighborhoodProperties;
        this.useActiveLevel = useActiveLevel;
        // Both bundles are read at construction, so a missing bundle or required key fails here as
        // a HotPotato, not on first connect.
        fetchProperties(useActiveLevel);
    }

    public String getProperty(String key) throws MissingResourceException {
        return this.getProperty(reservoirPropertiesBundle, key, this.useActiveLevel);
    }

    /**
     * ensures the connection is closed and dissociated
     */
    public void finalize() {
        if (null != connection) {
            try {
                connection.close();
            } catch (Exception ignore) {
            }
            connection = null;
        }
    }

    /**
     * closes the connection and dissociates it
     */
    public void close() {

        try {
            if (null != connection) {
                connection.close();
            }
        } catch (SQLException ignore) {
        }
        // Clearing the field makes the next getConnection open a new connection.
        connection = null;
    }

    /**
     * called to set the values from the resource bundle into data attributes
     */
    public void fetchProperties(boolean useActiveLevel) throws HotPotato {

        try {
            ResourceBundle neighborhoodPropertiesBundle = ResourceBundle.getBundle(neighborhoodProperties);

            neighborhoodId = neighborhoodPropertiesBundle.getString(NEIGHBORHOOD_ID);
            // The digest is computed once, here, from the neighborhood id.
            neighborhoodIdDigest = Md5.getDigest(neighborhoodId);

            reservoirPropertiesBundle = ResourceBundle.getBundle(reservoirProperties);

            user = getProperty(reservoirPropertiesBundle, DATABASE_PROPERTIES_USER, useActiveLevel);
            password = getProperty(reservoirPropertiesBundle, DATABASE_PROPERTIES_PASSWORD, useActiveLevel);
            url = getProperty(reservoirPropertiesBundle, DATABASE_PROPERTIES_URL, useActiveLevel);
            // database is required: it is appended to url to build the JDBC url.
            database = getProperty(reservoirPropertiesBundle, DATABASE, useActiveLevel);

            // schema is optional; when the bundle lacks it, the field keeps its default "xwalk".
            try {
                schema = getProperty(reservoirPropertiesBundle, SCHEMA, useActiveLevel);
            } catch (Exception optionalProperty) {
            }

            driver = getProperty(reservoirPropertiesBundle, DATABASE_PROPERTIES_DRIVER, useActiveLevel);

        } catch (Exception e) {
            // Every failure, including a missing bundle or key, is wrapped in a HotPotato.
            throw new HotPotato(e);
        }
    }


    /**
     * Tries the key prefixed with the active.level system property, then the bare key. With
     * -Dactive.level=test, "user" looks up "test.user", then "user". With useActiveLevel false,
     * only the bare key is tried.
     */
    protected String getProperty(ResourceBundle bundle, String pName, boolean useActiveLevel) {
        String tempString = null;
        String activeLevelString = "";

        if (useActiveLevel) {
            activeLevelString = System.getProperty(ACTIVE_LEVEL);
            if (null != activeLevelString) {
                activeLevelString = activeLevelString + ".";
            }
        }

        //this causes an exception if it is not found
        try {
            tempString = bundle.getString(activeLevelString + pName);
        } catch (Exception e) {
            // If the bare key is also missing, the bundle's MissingResourceException propagates to
            // the caller.
            tempString = bundle.getString(pName);
        }

        return tempString;

    }


    public String getNeighborhoodId() {
        return neighborhoodId;
    }

    public String getNeighborhoodIdDigest() {
        return neighborhoodIdDigest;
    }

    /**
     * Factory method for creating a new JDBC connection from the loaded driver, url, database,
     * user and password properties.
     *
     * @return the new connection.
     */

    protected Connection connect() throws HotPotato {
        Connection newConnection = null;

        try {
            // Loading the driver class lets it register itself with DriverManager; the instance is
            // not kept.
            Class.forName(this.driver).newInstance();

            if (null == newConnection) {
                // url and database are joined with no separator, e.g. "jdbc:postgresql:" + "mydb"
                // gives "jdbc:postgresql:mydb".
                newConnection = DriverManager.getConnection(this.url + this.database, this.user, this.password);
            }
        } catch (Exception e) {
            try {
                newConnection.close();
            } catch (Exception ignore) {}
            throw new HotPotato(e);
        }

        return newConnection;
    }

    public Connection getConnection() throws HotPotato {
        
        try {
            // Connects lazily and reconnects once the held connection is closed; if isClosed
            // throws, the connection is dropped and the error wrapped.
            if ((null == connection) || connection.isClosed()) {
                connection = connect();
            }
        } catch (SQLException se) {
            connection = null;
            throw new HotPotato("Unable to get connection to db", se);
        }
        return connection;
    }

    public String neighborhoodId = null;
    public String neighborhoodIdDigest = null;
    public String reservoirProperties = null;
    public String neighborhoodProperties = null;

    public String user = null;
    public String password = null;
    public String url = null;
    /**
     * Default used only when the reservoir bundle has no schema key.
     */
    public String schema = "xwalk";
    public String driver = null;
    public String database = null;
    public ResourceBundle reservoirPropertiesBundle = null;
    //defaults to true
    private boolean useActiveLevel = true;
    private static final String ACTIVE_LEVEL = "active.level";
    public static final String DATABASE_PROPERTIES_USER = "user";
    public static final String DATABASE_PROPERTIES_PASSWORD = "password";
    public static final String DATABASE_PROPERTIES_URL = "url";
    public static final String DATABASE_PROPERTIES_DRIVER = "driver";
    public static final String DATABASE = "database";
    public static final String SCHEMA = "schema";
    public static final String NEIGHBORHOOD_ID = "neighborhood.id";
    public static final String NEIGHBORHOOD_ID_DIGEST_COLUMN = "neighborhood_id_digest";

    private Connection connection = null;
}

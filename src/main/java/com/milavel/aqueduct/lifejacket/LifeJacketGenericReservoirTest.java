/*
 * Runs JUnit checks against a reservoir of LifeJacket records stored in the schema's lifejacket
 * table, where every row is tagged with a neighborhood digest. setUp wipes the test neighborhoods,
 * plants one sentinel row under the safety_check digest and builds the reservoir by reflection.
 * Each test then drives the reservoir and often checks the table directly over JDBC, bypassing the
 * reservoir. tearDown counts the sentinel rows, so any reservoir call that touched rows outside
 * its own neighborhood fails the test even when the test's own assertions passed. Subclasses reuse
 * every test by passing another properties name and reservoir class to the three-argument
 * constructor.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.aqueduct.DbConnection;
import com.milavel.aqueduct.Reservoir;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.HotPotato;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

/**
 * Template for all test for the GenericReservoir classes. Each test method uses
 * the reservoir set in setUp(). The reservoir is then closed in tearDown(). In
 * tearDown() the method makes sure every table still has exactly one record in
 * the 'safety_check' neighborhood.
 *
 */
public class LifeJacketGenericReservoirTest extends TestCase {
    /**
     * Created fresh by setUp for each test and closed by tearDown; tests that close it early leave
     * tearDown to call close a second time.
     */
    protected LifeJacketGenericReservoir reservoir = null;

    /**
     * Name of the properties resource handed both to DbConnection and to the reservoir's String
     * constructor, so the test's JDBC checks and the reservoir read the same configuration.
     */
    protected String dbProperties = null;

    /**
     * Schema prefix read from the properties; every hand-written SQL statement here builds its
     * table name as schema + ".lifejacket".
     */
    public String schema = null;

    /**
     * Supplies raw JDBC connections and the configured neighborhood digest that the reservoir is
     * expected to use for calls made without an explicit neighborhood.
     */
    public DbConnection dbHelper = null;

    private static final String NEIGHBORHOOD_ID_DIGEST_COLUMN = "neighborhood_id_digest";

    /**
     * Digest of the sentinel row that setUp inserts and tearDown counts; it is never in
     * getNeighborhoods(), so clearTables() leaves it in place.
     */
    private static final String NEIGHBORHOOD_BOUNDARY_SAFETY = "safety_check";

    private static final String NEIGHBORHOOD_COLLISION_1 = "collision_check_1";

    private static final String NEIGHBORHOOD_COLLISION_2 = "collision_check_2";

    /**
     * A second digest used to store rows that calls without an explicit neighborhood must neither
     * see nor change; it is cleared in setUp and by clearTables().
     */
    public static final String DIFFERENT_NEIGHBORHOOD_ID_DIGEST = "different_neighborhood";

    /**
     * Must have a public constructor taking one String and must be assignable to
     * LifeJacketGenericReservoir, or setUp fails on the reflective lookup or the cast.
     */
    protected Class reservoirClass = null;

    public LifeJacketGenericReservoirTest(String testName) throws Exception {
        // Default wiring: the base properties name paired with the base reservoir class.
        this(testName, "properties.LifeJacketGenericReservoir", LifeJacketGenericReservoir.class);
    }

    public LifeJacketGenericReservoirTest(String testName, String dbProperties, Class reservoirClass) throws Exception {
        super(testName);
        // The second argument names the neighborhood properties resource from which the digest
        // used by getNeighborhoodIdDigest() is read.
        dbHelper = new DbConnection(dbProperties, "properties.Neighborhood");
        schema = dbHelper.getProperty("schema");
        this.reservoirClass = reservoirClass;
        this.dbProperties = dbProperties;
    }

    public Reservoir getReservoir() {
        return reservoir;
    }

    protected void setUp() throws Exception {
        // Order matters: the safety and different neighborhoods are wiped first so the sentinel
        // insert below leaves exactly one safety row, which tearDown requires.
        clearTables(NEIGHBORHOOD_BOUNDARY_SAFETY);
        clearTables(DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        insertDefaultRecord(NEIGHBORHOOD_BOUNDARY_SAFETY);
        // Clears only the neighborhoods from getNeighborhoods(), so the sentinel row just inserted
        // survives.
        clearTables();
        Constructor constructor = reservoirClass.getConstructor(new Class[] {
            String.class });

        // Built reflectively so a subclass supplying another reservoirClass gets an instance of
        // that class while reusing every test here.
        reservoir = (LifeJacketGenericReservoir) constructor
                .newInstance(new Object[] { dbProperties });
    }

    /**
     * Calls Reservoir.close()
     */
    protected final void tearDown() throws Exception {
        // The reservoir is closed before counting, so its work is finished before the sentinel
        // check runs. If any operation under test deleted or duplicated rows across neighborhoods,
        // the safety count in some table differs from 1 and the assertion fails.
        reservoir.close();
        Connection connection = dbHelper.getConnection();
        List neighborhoods = getTables();
        int count = 0;
        for (int i = 0; i < neighborhoods.size(); i++) {
            count = countRecords((String) neighborhoods.get(i),
                    NEIGHBORHOOD_BOUNDARY_SAFETY, connection);
            assertEquals("neighborhood boundary safety check failed", 1, count);
        }
        // countRecords leaves the shared connection open, so it is closed once here after the
        // loop.
        connection.close();
    }

    public void testNeighborhoodBoundaryUsingClearTables() throws Exception {
        // No assertion of its own: the test passes only if clearTables() left the sentinel row
        // alone, which tearDown then verifies.
        clearTables();
    }

    public void testNeighborhoodBoundarySameRecordDifferentNeighborhood()
            throws Exception {
        // Both collision neighborhoods are cleared first so leftovers from an earlier failed run
        // cannot push the counts above 1.
        clearTables(NEIGHBORHOOD_COLLISION_1);
        clearTables(NEIGHBORHOOD_COLLISION_2);
        // Two rows with the same uuid "default" but different digests; each must count once,
        // showing that rows are told apart by neighborhood and not merged or rejected on uuid
        // alone.
        insertDefaultRecord(NEIGHBORHOOD_COLLISION_1);
        insertDefaultRecord(NEIGHBORHOOD_COLLISION_2);
        Connection connection = dbHelper.getConnection();
        List neighborhoods = getTables();
        int count = 0;
        for (int i = 0; i < neighborhoods.size(); i++) {
            count = countRecords((String) neighborhoods.get(i),
                    NEIGHBORHOOD_COLLISION_1, connection);
            assertEquals("neighborhood boundary collision check failed", 1,
                    count);
            count = countRecords((String) neighborhoods.get(i),
                    NEIGHBORHOOD_COLLISION_2, connection);
            assertEquals("neighborhood boundary collision check failed", 1,
                    count);
        }
        connection.close();
        // These digests are not in getNeighborhoods(), so clearTables() would not remove them;
        // they are deleted here explicitly.
        clearTables(NEIGHBORHOOD_COLLISION_1);
        clearTables(NEIGHBORHOOD_COLLISION_2);
    }

    /**
     * Insert message of max size.
     *
     * @throws Exception
     */
    public void testInsertWithMaxMessageSize() throws Exception {
        // Builds a message of 32768 'x' characters and expects the reservoir to store it as one
        // row; the LifeJacket is created with a null message that setMessage then replaces.
        Date now = new Date(System.currentTimeMillis());
        LifeJacket lifeJacket = new LifeJacket("testuuid", null, now);
        StringBuffer messageHolder = new StringBuffer();
        for (int i = 0; i < 32768; i++) {
            messageHolder.append("x");
        }
        lifeJacket.setMessage(messageHolder.toString());
        int numberInserted = this.reservoir.insert(lifeJacket);
        assertTrue(1 == numberInserted);
    }

    public void testUsingSingleQuotes() throws Exception {
        Date now = new Date(System.currentTimeMillis());
        LifeJacket lifeJacket = new LifeJacket("testuuid", null, now);
        // Single quotes would break SQL built by plain string concatenation, so a one-row insert
        // count shows the message reached the table intact through the reservoir.
        lifeJacket.setMessage("this a 'single quoted' message to test");
        int numberInserted = this.reservoir.insert(lifeJacket);
        assertTrue(1 == numberInserted);
    }

    public void testUsingDoubleQuotes() throws Exception {
        Date now = new Date(System.currentTimeMillis());
        LifeJacket lifeJacket = new LifeJacket("testuuid", null, now);
        lifeJacket.setMessage("this a \"double quoted\" message to test");
        int numberInserted = this.reservoir.insert(lifeJacket);
        assertTrue(1 == numberInserted);
    }

    /**
     * Inserts through the reservoir, then reads the row back with plain JDBC to check each stored
     * column independently of the reservoir's own read path.
     */
    public void testInsert() throws Exception {
        Date now = new Date(System.currentTimeMillis());
        Connection connection = this.dbHelper.getConnection();
        LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId()
                , "test lifejacket message"
                , now
        );
        int numberInserted = this.reservoir.insert(lifeJacket);
        assertTrue(1 == numberInserted);
        Statement statement = connection.createStatement();
        // Filters on uuid only, not on neighborhood; the Snowflake id is fresh for this test, so
        // at most one row should match, as the final rs.next() check confirms.
        ResultSet rs = statement.executeQuery("select * from " + schema + "." + "lifejacket" + " where " + "lifejacket_uuid" + "='" + lifeJacket.getUuid() + "'");
        assertTrue("no records found", rs.next());
        String uuid = rs.getString("lifejacket_uuid");
        String messageFromTable = StreamHelper.toString(rs.getBinaryStream("error_message_image"));
        Timestamp creationDate = rs.getTimestamp("creation_date");
        assertEquals(lifeJacket.getUuid(), uuid);
        assertEquals(lifeJacket.getMessage(), messageFromTable);
        creationDate = rs.getTimestamp("creation_date");
        // Both times are truncated to whole seconds before comparing, so lost milliseconds do not
        // fail the test: a creation time of 5,123 ms and a stored 5,000 ms both become 5,000.
        assertEquals(lifeJacket.getCreationDate().getTime() / 1000 * 1000
                , creationDate.getTime() / 1000 * 1000);
        assertFalse(rs.next());
        connection.close();
    }

    /**
     * Test to make sure the date is precise to the second.
     *
     * @throws Exception
     */
    public void testDatePrecision() throws Exception {
        // Calendar.set leaves the MILLISECOND field of getInstance() untouched, so each value is
        // truncated with /1000*1000 to drop those leftover milliseconds. The two instants fall on
        // the same day and differ by 10h 1m 56s, that is 36,116,000 ms.
        Connection connection = this.dbHelper.getConnection();
        Calendar calendar = Calendar.getInstance();
        calendar.set(2002, 9, 4, 0, 0, 0);
        long preciseToTheDay = calendar.getTime().getTime() / 1000 * 1000;
        calendar.set(2002, 9, 4, 10, 1, 56);
        long preciseToTheSecond = calendar.getTime().getTime() / 1000 * 1000;
        LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId()
                , "test lifejacket message"
                , new Date(preciseToTheSecond)
        );
        int numberInserted = this.reservoir.insert(lifeJacket);
        assertTrue(1 == numberInserted);
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery("select * from " + schema + "." + "lifejacket" + " where " + "lifejacket_uuid" + "='" + lifeJacket.getUuid() + "'");
        assertTrue("no records found", rs.next());
        Timestamp creationDate = rs.getTimestamp("creation_date");
        // Fails if the column keeps only the date, because the stored value would then equal the
        // midnight value computed above.
        assertFalse("date on table is only precise to the day"
                , preciseToTheDay == creationDate.getTime() / 1000 * 1000);
        assertEquals(preciseToTheSecond, creationDate.getTime() / 1000 * 1000);
        assertFalse(rs.next());
        connection.close();
    }

    public void testFind() throws Exception {
        // The row is written with plain JDBC under the configured neighborhood digest, so find
        // must locate a row it did not insert itself.
        Connection connection = this.dbHelper.getConnection();
        Date now = new Date(System.currentTimeMillis());
        LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId()
                , "test lifejacket message - for testFind"
                , now
        );
        StringBuffer sql = new StringBuffer();
        sql.append("insert into ");
        sql.append(this.schema);
        sql.append(".");
        sql.append("lifejacket");
        sql.append(" (");
        sql.append("lifejacket_uuid");
        sql.append(",");
        sql.append("error_message_image");
        sql.append(",");
        sql.append("creation_date");
        sql.append(",");
        sql.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
        sql.append(")");
        sql.append("values(?,?,?,?)");
        PreparedStatement psmt = connection.prepareStatement(sql.toString());
        psmt.setString(1, lifeJacket.getUuid());
        // The message is sent as bytes in the platform default charset, and the stream length
        // argument is Integer.MAX_VALUE.
        psmt.setBinaryStream(2, new ByteArrayInputStream(lifeJacket.getMessage().getBytes()), Integer.MAX_VALUE);
        psmt.setTimestamp(3, new Timestamp(lifeJacket.getCreationDate().getTime()));
        psmt.setString(4, this.dbHelper.getNeighborhoodIdDigest());
        psmt.executeUpdate();
        psmt.close();
        // The connection is closed before find runs, so the row is written by the time the
        // reservoir looks for it.
        connection.close();
        LifeJacket actualLifeJacket = (LifeJacket) this.reservoir.find(lifeJacket.getUuid());
        // Both sides get the same newline prefix, so the check rests entirely on the two toString
        // outputs matching, which requires find to rebuild every field that toString prints.
        assertEquals(new StringBuffer().append("\n").append(lifeJacket.toString()).toString(), new StringBuffer().append("\n").append(actualLifeJacket.toString()).toString());
    }

    public void testDeleteOneRecord() throws Exception {
        Date now = new Date(System.currentTimeMillis());
        // Same direct JDBC insert as testFind, under the configured digest, so delete must remove
        // a row written outside the reservoir.
        Connection connection = this.dbHelper.getConnection();
        LifeJacket lifeJacket = new LifeJacket(Snowflake.generateId()
                , "test lifejacket message - for testFind"
                , now
        );
        StringBuffer sql = new StringBuffer();
        sql.append("insert into ");
        sql.append(this.schema);
        sql.append(".");
        sql.append("lifejacket");
        sql.append(" (");
        sql.append("lifejacket_uuid");
        sql.append(",");
        sql.append("error_message_image");
        sql.append(",");
        sql.append("creation_date");
        sql.append(",");
        sql.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
        sql.append(" )");
        sql.append("values(?,?,?,?)");
        PreparedStatement psmt = connection.prepareStatement(sql.toString());
        psmt.setString(1, lifeJacket.getUuid());
        psmt.setBinaryStream(2, new ByteArrayInputStream(lifeJacket.getMessage().getBytes()), Integer.MAX_VALUE);
        psmt.setTimestamp(3, new Timestamp(lifeJacket.getCreationDate().getTime()));
        psmt.setString(4, this.dbHelper.getNeighborhoodIdDigest());
        psmt.executeUpdate();
        psmt.close();
        connection.close();
        this.reservoir.delete(lifeJacket.getUuid());
        LifeJacket actual = (LifeJacket) this.reservoir.find(lifeJacket.getUuid());
        // delete(uuid) must remove the row, after which find(uuid) yields null.
        assertEquals(null, actual);
    }
    public void testDeleteAllWhereDateIsMoreThan2Weeks() throws Exception {
        // Four rows go in under the configured digest with different ages. deleteAll must remove
        // only the two 15-day-old rows, so its cut-off lies somewhere between 13 and 15 days.
        Connection connection = this.dbHelper.getConnection();
        StringBuffer sqlQuery = new StringBuffer();
        sqlQuery.append("insert into ");
        sqlQuery.append(this.schema);
        sqlQuery.append(".");
        sqlQuery.append("lifejacket");
        sqlQuery.append(" (");
        sqlQuery.append("lifejacket_uuid");
        sqlQuery.append(",");
        sqlQuery.append("error_message_image");
        sqlQuery.append(",");
        sqlQuery.append("creation_date");
        sqlQuery.append(",");
        sqlQuery.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
        sqlQuery.append(" ) ");
        sqlQuery.append("values(?, ?, ?, ?)");

        // One prepared statement is reused for all four rows; JDBC keeps a parameter value until
        // it is set again, so the neighborhood bound below stays in effect for every execution.
        PreparedStatement pstmt = connection.prepareStatement(sqlQuery.toString());

        long today = System.currentTimeMillis();

        // message from today
        pstmt.setString(1, "1");
        pstmt.setBinaryStream(2, new ByteArrayInputStream("message 1".getBytes()), Integer.MAX_VALUE);
        pstmt.setTimestamp(3, new Timestamp(today));
        pstmt.setString(4, this.dbHelper.getNeighborhoodIdDigest());

        // count = 1
        assertEquals(1, pstmt.executeUpdate());

        // message less than 2 weeks
        pstmt.setString(1, "2");
        pstmt.setBinaryStream(2, new ByteArrayInputStream("message 2".getBytes()), Integer.MAX_VALUE);
        // 13 × 86,400,000 ms = 1,123,200,000 ms, younger than the deletion age, so row "2" must
        // survive.
        long fromWhenMessageWontGetDeleted = 1123200000; // 13 days in milliseconds
        pstmt.setTimestamp(3, new Timestamp(today - fromWhenMessageWontGetDeleted));

        // count = 1
        assertEquals(1, pstmt.executeUpdate());

        // message more than 2 weeks
        pstmt.setString(1, "3");
        pstmt.setBinaryStream(2, new ByteArrayInputStream("message 3".getBytes()), Integer.MAX_VALUE);
        // 15 × 86,400,000 ms = 1,296,000,000 ms, older than the deletion age, so rows "3" and "4"
        // must be deleted.
        long fromWhenMessageWillGetDeleted = 1296000000; // 15 days in milliseconds
        pstmt.setTimestamp(3, new Timestamp(today - fromWhenMessageWillGetDeleted));

        // count = 1
        assertEquals(1, pstmt.executeUpdate());

        // message more than 2 weeks
        pstmt.setString(1, "4");
        pstmt.setBinaryStream(2, new ByteArrayInputStream("message 4".getBytes()), Integer.MAX_VALUE);
        pstmt.setTimestamp(3, new Timestamp(today - fromWhenMessageWillGetDeleted));

        // count = 1
        assertEquals(1, pstmt.executeUpdate());

        pstmt.close();
        connection.close();

        // The safety sentinel has a current timestamp and another digest, so it is not counted
        // here; tearDown confirms it is still present.
        int numberDeleted = this.reservoir.deleteAll();

        // count = 2
        assertEquals(2, numberDeleted);
    }

    // TODO: Test getAll with no records in the table.
    public void testGetAll() throws Exception {
        // The uuid list holds the expected ids; the loop checks only that each returned row is one
        // of them, not that all three come back.
        List foundRecords = new ArrayList();
        List lifeJacketList = new ArrayList(); // List of inserted uuids

        long now = System.currentTimeMillis();
        reservoir.insert(new LifeJacket("1", "test lifejacket message1", new Date(now)));
        reservoir.insert(new LifeJacket("2", "test lifejacket message2", new Date(now)));
        reservoir.insert(new LifeJacket("3", "test lifejacket message3", new Date(now)));

        // Fill up the set to compare it to the results later
        lifeJacketList.add("1");
        lifeJacketList.add("2");
        lifeJacketList.add("3");

        // This test should not pass in any neighborhood info
        Iterator i = reservoir.getAll();

        LifeJacket retrieved = null;
        while (i.hasNext()) {
            retrieved = (LifeJacket) i.next();
            assertTrue(retrieved.toString(),
                    lifeJacketList.contains(retrieved.getUuid()));
        }
    }

    public void testNeighborhoodBoundaryUsingInsert() throws Exception {
        // Inserts without an explicit neighborhood, then reads the table by the configured digest
        // to prove insert tagged the row with it.
        LifeJacket l = new LifeJacket("1", "testNeighborhoodBoundaryUsingInsert", new Date(System.currentTimeMillis()));
        this.reservoir.insert(l);
        // Closed here so the insert is finished before the direct JDBC query below; tearDown
        // closes the reservoir again.
        this.reservoir.close();

        Connection c = dbHelper.getConnection();
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("select * from " + this.schema + "."
                + "lifejacket" + " where " + NEIGHBORHOOD_ID_DIGEST_COLUMN + "='"
                + dbHelper.getNeighborhoodIdDigest() + "'");
        assertTrue(rs.next());
        // Exactly one row: setUp cleared the configured neighborhood, so only this insert can
        // match.
        assertFalse(rs.next());
        rs.close();
        s.close();
        c.close();
    }

    public void testNeighborhoodBoundaryUsingFind() throws Exception {
        LifeJacket l = new LifeJacket("1", "testNeighborhoodBoundaryUsingFind", new Date(System.currentTimeMillis()));
        // The row is stored under the other digest, so find without a neighborhood must miss it
        // while find with that digest must return it.
        this.reservoir.insert(l, DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        LifeJacket found = (LifeJacket) this.reservoir.find(l.getUuid());
        assertTrue(null == found);
        found = (LifeJacket) this.reservoir.find(l.getUuid(), DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        assertEquals("1", found.getUuid());
        this.reservoir.close();
    }

    public void testNeighborhoodBoundaryUsingDelete() throws Exception {
        LifeJacket l = new LifeJacket("1", "testNeighborhoodBoundaryUsingDelete", new Date(System.currentTimeMillis()));
        this.reservoir.insert(l, DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        // delete without a neighborhood acts only on the configured one, so the row stored under
        // the other digest must still be found afterwards.
        this.reservoir.delete(l.getUuid());
        LifeJacket found = (LifeJacket) this.reservoir.find(l.getUuid(), DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        assertEquals("1", found.getUuid());
    }

    public void testNeighborhoodBoundaryUsingDeleteAll() throws Exception {
        long today = System.currentTimeMillis();
        // 1,296,000 × 1,000 = 1,296,000,000 ms (15 days); the product fits in an int, so the int
        // multiplication gives the full value.
        long fifteenDays = 1296000 * 1000;
        LifeJacket l = new LifeJacket("1", "testNeighborhoodBoundaryUsingDeleteAll", new Date(today - fifteenDays));
        this.reservoir.insert(l, DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        // The row is old enough for deleteAll to remove, yet it must survive because it belongs to
        // the other neighborhood.
        this.reservoir.deleteAll();
        LifeJacket found = (LifeJacket) this.reservoir.find(l.getUuid(), DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        assertEquals("1", found.getUuid());
    }

    public void testNeighborhoodBoundaryUsingGetAll() throws Exception {
        // The only row inserted sits under the other digest and setUp emptied the configured
        // neighborhood, so getAll must return an empty iterator.
        this.reservoir.insert(new LifeJacket("1", "test lifejacket message1", new Date(System.currentTimeMillis())), DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        Iterator i = this.reservoir.getAll();
        assertFalse(i.hasNext());
    }

    /**
     * Return the tables for the default neighborhood to use in countRecords().
     */
    public List getTables() {
        // Each entry is a schema-qualified table name; tearDown and clearTables loop over this
        // list, so a subclass with more tables can return them here.
        ArrayList neighborhoods = new ArrayList();
        neighborhoods.add(new StringBuffer().append(this.schema).append(".")
                .append("lifejacket").toString());
        return neighborhoods;
    }

    /**
     * Return the neighborhoods to perform the neighborhood boundary tests.
     *
     * @return List of neighborhoods
     */
    public List getNeighborhoods() {
        // The two neighborhoods that clearTables() empties: the other digest first, then the
        // configured one; the safety digest is left out on purpose so the sentinel survives.
        ArrayList neighborhoods = new ArrayList();
        neighborhoods.add(DIFFERENT_NEIGHBORHOOD_ID_DIGEST);
        neighborhoods.add(dbHelper.getNeighborhoodIdDigest());
        return neighborhoods;
    }

    /**
     * Insert a record on the database using specified neighborhood. It is and
     * should be used only for neighborhoods different from the one defined in
     * Neighborhood.properties file.
     */
    public void insertDefaultRecord(String neighborhood) throws Exception {
        // Every row gets uuid "default", message "default" and the current time; calling it twice
        // for one neighborhood leaves two rows, which would break the count checks, so callers
        // clear that neighborhood first.
        Connection connection = this.dbHelper.getConnection();
        StringBuffer sql = new StringBuffer();
        sql.append("insert into ");
        sql.append(this.schema);
        sql.append(".");
        sql.append("lifejacket");
        sql.append(" (");
        sql.append("lifejacket_uuid");
        sql.append(",");
        sql.append("error_message_image");
        sql.append(",");
        sql.append("creation_date");
        sql.append(",");
        sql.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
        sql.append(")");
        sql.append("values(?,?,?,?)");
        PreparedStatement psmt = connection.prepareStatement(sql.toString());
        psmt.setString(1, "default");
        psmt.setBinaryStream(2, new ByteArrayInputStream("default".getBytes()), Integer.MAX_VALUE);
        psmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
        psmt.setString(4, neighborhood);
        psmt.executeUpdate();
        psmt.close();
        connection.close();
    }

    /**
     * Using table information returned by getTables(), remove all records from every
     * table for all the neighborhoods.
     *
     * @throws HotPotato if an Exception is caught
     */
    public void clearTables() throws HotPotato {
        // The getTables() result is replaced at once by getNeighborhoods(); the loop runs over
        // neighborhoods, and the single-neighborhood overload looks up the tables itself.
        List neighborhoods = getTables();
        neighborhoods = getNeighborhoods();
        for (int i = 0; i < neighborhoods.size(); i++) {
            clearTables((String) neighborhoods.get(i));
        }
    }

    /**
     * Runs one DELETE per table from getTables(), keeping only rows whose digest differs from the
     * given one; any failure is rethrown as HotPotato.
     */
    private void clearTables(String neighborhood) throws HotPotato {
        try {
            Connection connection = dbHelper.getConnection();
            Statement statement = connection.createStatement();
            List tables = getTables();
            List neighborhoods = getNeighborhoods();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < tables.size(); i++) {
                // index hint named after the table without its schema prefix
                buffer.append("delete /*+ index(");
                String table = (String) tables.get(i);
                // Takes the text after the first '.', so "schema.lifejacket" gives "lifejacket";
                // with no '.', indexOf returns -1 and the whole name is used.
                String index = table.substring(table.indexOf('.') + 1);
                buffer.append(index);
                buffer.append(") */ from ");
                buffer.append((String) tables.get(i));
                buffer.append(" where ");
                buffer.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
                buffer.append("='");
                buffer.append(neighborhood);
                buffer.append("'");
                statement.executeUpdate(buffer.toString());
                // The buffer is emptied after each statement so the next table's DELETE does not
                // carry the previous text.
                buffer.delete(0, buffer.length());
            }
            statement.close();
            connection.close();
        } catch (Exception e) {
            throw new HotPotato(e);
        }
    }

    /**
     * Uses the caller's connection and leaves it open, so tearDown and the collision test can
     * count several tables over one connection and close it themselves.
     */
    private int countRecords(String table, String neighborhood,
                             Connection connection) throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*) from ");
        sql.append(table);
        sql.append(" where ");
        sql.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
        sql.append("='");
        sql.append(neighborhood);
        sql.append("'");
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(sql.toString());
        int count = 0;
        // count(*) always yields one row; if none came back the method would return 0, which the
        // callers' assertions would treat as a missing record.
        if (rs.next()) {
            count = rs.getInt(1);
        }
        rs.close();
        statement.close();
        return count;
    }
}

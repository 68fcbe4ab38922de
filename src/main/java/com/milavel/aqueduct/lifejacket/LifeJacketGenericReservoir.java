/*
 * Stores LifeJackets in a lifejacket table through JDBC and limits reads and deletes to one
 * neighborhood id digest column. Each public method gets the digest from the inherited
 * getNeighborhoodIdDigest and passes it to an overload that takes the digest explicitly, so
 * subclasses can act on other neighborhoods. Every overload opens a connection from getConnection
 * and builds SQL from the inherited schema and the column constants. It then runs one prepared
 * statement, wraps any failure in HotPotato and closes resources in finally, ignoring close
 * errors. Messages are written as binary streams and read back through StreamHelper.
 */
package com.milavel.aqueduct.lifejacket;

import com.milavel.aqueduct.DbConnection;
import com.milavel.aqueduct.Reservoir;
import com.milavel.aqueduct.StreamHelper;
import com.milavel.exception.DuplicateEntryException;
import com.milavel.exception.HotPotato;
import com.milavel.exception.NonExistentEntryException;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LifeJacketGenericReservoir extends DbConnection implements Reservoir
{
	/**
	 * Table and column names used by every statement; the table is qualified with the inherited
	 * schema when the SQL is built.
	 */
	public static final String LIFEJACKET_TABLE = "lifejacket";
	public static final String UUID_COLUMN = "lifejacket_uuid";
	/**
	 * Holds the message as bytes, written with setBinaryStream and read with getBinaryStream.
	 */
	public static final String MESSAGE_COLUMN = "error_message_image";
	public static final String CREATION_DATE_COLUMN = "creation_date";
	public static final String NEIGHBORHOOD_ID_DIGEST_COLUMN = "neighborhood_id_digest";

	public LifeJacketGenericReservoir() throws HotPotato
	{
		super("properties." + LifeJacketGenericReservoir.class.getSimpleName());
	}

	/**
	 * For use when the class extends this one and uses a custom properties file.
	 * 
	 * @param dbProperties
	 * @throws HotPotato
	 */
	public LifeJacketGenericReservoir(String dbProperties) throws HotPotato
	{
		super(dbProperties);
	}

	/**
	 * For use when the class extends this one and uses preset, custom properties and neighborhood files.
	 * 
	 * @param dbProperties
	 * @param neighborhoodProperties
	 * @throws HotPotato
	 */
	public LifeJacketGenericReservoir(String dbProperties, String neighborhoodProperties) throws HotPotato
	{
		super(dbProperties, neighborhoodProperties);
	}

	/**
	 * For use when you want to be able to access all neighborhoods.
	 * 
	 * @param dbProperties
	 * @param neighborhoodProperties
	 * @param allowCallerToSetNeighborhood
	 * @throws HotPotato
	 */
	public LifeJacketGenericReservoir(String dbProperties, String neighborhoodProperties, boolean allowCallerToSetNeighborhood) throws HotPotato
	{
		super(dbProperties, neighborhoodProperties, allowCallerToSetNeighborhood);
	}

	public Object find(Object pk) throws HotPotato
	{
		// Limits lookups to this instance's own neighborhood digest.
		String digestSelf = this.getNeighborhoodIdDigest();

		return find(pk, digestSelf);
	}

	/**
	 * Returns the row matching both uuid and digest, or null when there is none. A non-String pk
	 * throws ClassCastException inside the try and comes out as HotPotato.
	 */
	protected Object find(Object pk, String digestSelf) throws HotPotato
	{
		Connection connection = null;
		LifeJacket lifeJacket = null;
		StringBuffer sqlQuery = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try
		{
			connection = getConnection();

			sqlQuery = new StringBuffer();

			sqlQuery.append("select * from ");
			sqlQuery.append(schema);
			sqlQuery.append(".");
			sqlQuery.append(LIFEJACKET_TABLE);
			sqlQuery.append(" where ");
			sqlQuery.append(UUID_COLUMN);
			sqlQuery.append("=? and ");
			sqlQuery.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
			sqlQuery.append("=?");

			statement = connection.prepareStatement(sqlQuery.toString());

			statement.setString(1, (String) pk);

			statement.setString(2, digestSelf);

			resultSet = statement.executeQuery();

			// Only the first matching row is read; any further rows are ignored.
			if (resultSet.next())
			{
				// The Timestamp becomes a Date through its milliseconds, so a null creation date
				// throws and surfaces as HotPotato.
				lifeJacket = new LifeJacket(resultSet.getString(UUID_COLUMN), StreamHelper.toString(resultSet.getBinaryStream(MESSAGE_COLUMN)),
						new Date(resultSet.getTimestamp(CREATION_DATE_COLUMN).getTime()));
			}
		} catch (Exception e)
		{
			throw new HotPotato(e);
		} finally
		{
			// Each close has its own try, so a failure, or a null reference left by an earlier
			// exception, does not stop the remaining closes.
			try
			{
				resultSet.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				statement.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}

		return lifeJacket;
	}

	public int insert(Object entity) throws HotPotato, DuplicateEntryException
	{
		String neighborhoodDigest = getNeighborhoodIdDigest();

		return insert(entity, neighborhoodDigest);
	}

	protected int insert(Object entity, String neighborhoodIdDigest) throws HotPotato, DuplicateEntryException
	{
		// Non-LifeJacket input is rejected before any connection is opened.
		if (!(entity instanceof LifeJacket))
		{
			throw new HotPotato("Invalid object passed to LifeJacketGenericReservoir insert.  Need a LifeJacket.");
		}

		LifeJacket lifeJacket = (LifeJacket) entity;

		int numberInserted = 0;

		StringBuffer sql = new StringBuffer();

		sql.append("insert into ");
		sql.append(schema);
		sql.append(".");
		sql.append(LIFEJACKET_TABLE);
		sql.append(" (");
		sql.append(UUID_COLUMN);
		sql.append(",");
		sql.append(MESSAGE_COLUMN);
		sql.append(",");
		sql.append(CREATION_DATE_COLUMN);
		sql.append(",");
		sql.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
		sql.append(") values(?,?,?,?)");

		Connection connection = null;
		PreparedStatement statement = null;

		try
		{
			connection = getConnection();
			statement = connection.prepareStatement(sql.toString());

			statement.setString(1, lifeJacket.getUuid());

			// getBytes uses the platform default charset, and a null message throws
			// NullPointerException here, reported as HotPotato.
			byte[] message = lifeJacket.getMessage().getBytes();
			statement.setBinaryStream(2, new ByteArrayInputStream(message), message.length);

			statement.setTimestamp(3, new Timestamp(lifeJacket.getCreationDate().getTime()));

			statement.setString(4, neighborhoodIdDigest);

			numberInserted = statement.executeUpdate();
		} catch (Exception e)
		{
			// Failures are sorted by their text: any exception whose toString contains "duplicate"
			// in any letter case becomes DuplicateEntryException with only the message kept. Every
			// other failure becomes HotPotato with the original exception as its cause.
			if (-1 == e.toString().toLowerCase().indexOf("duplicate"))
			{
				throw new HotPotato(e);
			} else
			{
				throw new DuplicateEntryException(e.getMessage());
			}

		} finally
		{
			try
			{
				statement.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}

		return numberInserted;
	}

	public void update(Object entity) throws HotPotato
	{
		// Unlike the other methods, this throws the unchecked UnsupportedOperationException
		// instead of HotPotato.
		throw new UnsupportedOperationException();
	}

	public void delete(Object pk) throws HotPotato, NonExistentEntryException
	{
		String neighborhoodDigest = getNeighborhoodIdDigest();

		delete(pk, neighborhoodDigest);
	}

	/**
	 * Deletes the row matching both digest and uuid. The affected row count is discarded, so
	 * deleting an absent uuid succeeds silently rather than raising NonExistentEntryException.
	 */
	protected void delete(Object pk, String neighborhoodIdDigest) throws HotPotato, NonExistentEntryException
	{
		StringBuffer sqlQuery = new StringBuffer();

		sqlQuery.append("delete from ");
		sqlQuery.append(schema);
		sqlQuery.append(".");
		sqlQuery.append(LIFEJACKET_TABLE);
		sqlQuery.append(" where ");
		sqlQuery.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
		sqlQuery.append("=? and ");
		sqlQuery.append(UUID_COLUMN);
		sqlQuery.append("=?");

		Connection connection = null;
		PreparedStatement statement = null;

		try
		{

			connection = getConnection();

			statement = connection.prepareStatement(sqlQuery.toString());

			statement.setString(1, neighborhoodIdDigest);

			statement.setString(2, (String) pk);

			statement.executeUpdate();

		} catch (Exception e)
		{
			throw new HotPotato(e);
		} finally
		{
			try
			{
				statement.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}
	}

	public int deleteAll() throws HotPotato
	{
		String digestSelf = getNeighborhoodIdDigest();

		return deleteAll(digestSelf);
	}

	/**
	 * Removes only this neighborhood's rows created more than two weeks before now, not every row
	 * in the table.
	 */
	protected int deleteAll(String digestSelf) throws HotPotato
	{
		int numberDeleted = 0;

		long now = System.currentTimeMillis();
		// 1000*60*60*24*14 = 1,209,600,000 ms is computed in int before widening; it fits, but a
		// span of 25 days (2,160,000,000) would overflow.
		long twoWeeks = 1000 * 60 * 60 * 24 * 14;
		// For example, with now = 1,300,000,000,000 the cutoff is 1,298,790,400,000.
		Date twoWeeksAgo = new Date(now - twoWeeks);

		StringBuffer sqlQuery = new StringBuffer();

		sqlQuery.append("delete from ");
		sqlQuery.append(schema);
		sqlQuery.append(".");
		sqlQuery.append(LIFEJACKET_TABLE);

		sqlQuery.append(" where ");
		sqlQuery.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
		sqlQuery.append("=?");	
		sqlQuery.append(" and ");
		sqlQuery.append(CREATION_DATE_COLUMN);
		// The comparison is strict, so a row created exactly at the cutoff survives.
		sqlQuery.append(" < ?");

		Connection connection = null;

		PreparedStatement statement = null;

		try
		{

			connection = getConnection();

			statement = connection.prepareStatement(sqlQuery.toString());
			statement.setString(1, digestSelf);
			statement.setTimestamp(2, new Timestamp(twoWeeksAgo.getTime()));

			// The count of removed rows is returned, which is 0 when nothing is old enough.
			numberDeleted = statement.executeUpdate();

		} catch (Exception e)
		{
			throw new HotPotato(e);
		} finally
		{
			try
			{
				statement.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}

		return numberDeleted;
	}

	public Iterator getAll() throws HotPotato
	{
		// Calls super directly, so a subclass override of getNeighborhoodIdDigest is bypassed
		// here, unlike in find, insert, delete and deleteAll.
		String digestSelf = super.getNeighborhoodIdDigest();

		return getAll(digestSelf);
	}

	/**
	 * This overload is public, unlike the other digest overloads, so any caller can list any
	 * neighborhood's jackets by passing its digest.
	 */
	public Iterator getAll(String neighborhoodIdDigest) throws HotPotato
	{
		ArrayList all = new ArrayList();

		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;

		try
		{
			connection = getConnection();

			StringBuffer sqlQuery = new StringBuffer();
			sqlQuery.append("select * from ");
			sqlQuery.append(schema);
			sqlQuery.append(".");
			sqlQuery.append(LIFEJACKET_TABLE);
			sqlQuery.append(" where ");
			sqlQuery.append(NEIGHBORHOOD_ID_DIGEST_COLUMN);
			sqlQuery.append("=?");

			statement = connection.prepareStatement(sqlQuery.toString());

			statement.setString(1, neighborhoodIdDigest);

			resultSet = statement.executeQuery();

			// Every matching row is loaded into memory before returning, so the iterator still
			// works after the connection is closed.
			while (resultSet.next())
			{
				String message = StreamHelper.toString(resultSet.getBinaryStream(MESSAGE_COLUMN));

				LifeJacket newOne = new LifeJacket(resultSet.getString(UUID_COLUMN), message, new Date(resultSet.getTimestamp(CREATION_DATE_COLUMN)
						.getTime()));

				all.add(newOne);
			}
		} catch (Exception e)
		{
			throw new HotPotato(e);
		} finally
		{
			try
			{
				resultSet.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				statement.close();
			} catch (Exception ignore)
			{
			}

			try
			{
				connection.close();
			} catch (Exception ignore)
			{
			}
		}

		// With no matching rows the result is an empty iterator, not null.
		return all.iterator();
	}
}

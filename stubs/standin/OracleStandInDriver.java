package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for an Oracle server, which cannot run here: a JDBC driver for urls that start with
 * jdbc:oracle-stand-in:, which opens a MariaDB connection to the rest of the url and passes the
 * SQL through. It gives Oracle's behaviour only where LifeJacketOracleReservoir relies on it:
 * EMPTY_CLOB() and EMPTY_BLOB() give an empty value, and after
 * "select column from table where condition for update" the LOB that getClob or getBlob returns
 * takes a stream whose bytes, when it is closed, go into that row's column in the same transaction.
 */
public class OracleStandInDriver implements Driver
{
	public static final String URL_PREFIX = "jdbc:oracle-stand-in:";

	private static final Pattern EMPTY_LOB = Pattern.compile("EMPTY_[BC]LOB\\(\\)", Pattern.CASE_INSENSITIVE);
	private static final Pattern SELECT_FOR_UPDATE = Pattern.compile(
		"\\s*select\\s+(\\S+)\\s+from\\s+(\\S+)\\s+where\\s+(.+?)\\s+for\\s+update\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static
	{
		try
		{
			DriverManager.registerDriver(new OracleStandInDriver());
		}
		catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException
	{
		if(!acceptsURL(url)) return null;
		try
		{
			Class.forName("org.mariadb.jdbc.Driver");
		}
		catch(ClassNotFoundException e)
		{
			throw new SQLException("The MariaDB driver is not on the classpath.", e);
		}
		final Connection connection = DriverManager.getConnection("jdbc:mariadb:" + url.substring(URL_PREFIX.length()), info);
		return (Connection)proxy(Connection.class, new InvocationHandler()
		{
			public Object invoke(Object self, Method method, Object[] args) throws Throwable
			{
				if("prepareStatement".equals(method.getName()) && 1 == args.length)
				{
					String sql = (String)args[0];
					PreparedStatement statement = connection.prepareStatement(EMPTY_LOB.matcher(sql).replaceAll("''"));
					Matcher forUpdate = SELECT_FOR_UPDATE.matcher(sql);
					return forUpdate.matches() ? selectForUpdate(connection, statement, forUpdate) : statement;
				}
				return call(connection, method, args);
			}
		});
	}

	/**
	 * Remembers the parameters of the select, so that a LOB of its row can write to that row.
	 */
	private static PreparedStatement selectForUpdate(final Connection connection, final PreparedStatement statement, final Matcher forUpdate)
	{
		final List parameters = new ArrayList();
		return (PreparedStatement)proxy(PreparedStatement.class, new InvocationHandler()
		{
			public Object invoke(Object self, Method method, Object[] args) throws Throwable
			{
				if(method.getName().startsWith("set") && null != args && args.length >= 2 && args[0] instanceof Integer)
				{
					parameters.add(new Object[] {method, args});
				}
				Object result = call(statement, method, args);
				if("executeQuery".equals(method.getName()))
				{
					final String update = "update " + forUpdate.group(2) + " set " + forUpdate.group(1) + "=? where " + forUpdate.group(3);
					return rowResultSet(connection, (ResultSet)result, update, parameters);
				}
				return result;
			}
		});
	}

	private static ResultSet rowResultSet(final Connection connection, final ResultSet resultSet, final String update, final List parameters)
	{
		return (ResultSet)proxy(ResultSet.class, new InvocationHandler()
		{
			public Object invoke(Object self, Method method, Object[] args) throws Throwable
			{
				if("getClob".equals(method.getName()) || "getBlob".equals(method.getName()))
				{
					return lob(connection, update, parameters);
				}
				return call(resultSet, method, args);
			}
		});
	}

	/**
	 * A LOB whose streams write the whole value of the selected row's column when they are closed.
	 */
	private static Object lob(final Connection connection, final String update, final List parameters)
	{
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class[] {Clob.class, Blob.class}, new InvocationHandler()
		{
			public Object invoke(Object self, Method method, Object[] args) throws Throwable
			{
				if(!"setAsciiStream".equals(method.getName()) && !"setBinaryStream".equals(method.getName()))
				{
					throw new SQLFeatureNotSupportedException(method.getName());
				}
				return new ByteArrayOutputStream()
				{
					private boolean written = false;

					public void close() throws IOException
					{
						if(written) return;
						written = true;
						try
						{
							PreparedStatement statement = connection.prepareStatement(update);
							statement.setBytes(1, toByteArray());
							for(int i = 0; i < parameters.size(); i++)
							{
								Object[] parameter = (Object[])parameters.get(i);
								Object[] args = ((Object[])parameter[1]).clone();
								args[0] = new Integer(((Integer)args[0]).intValue() + 1);
								call(statement, (Method)parameter[0], args);
							}
							statement.executeUpdate();
							statement.close();
						}
						catch(Throwable e)
						{
							throw new IOException(e.getMessage(), e);
						}
					}
				};
			}
		});
	}

	private static Object proxy(Class type, InvocationHandler handler)
	{
		return Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(), new Class[] {type}, handler);
	}

	private static Object call(Object target, Method method, Object[] args) throws Throwable
	{
		try
		{
			return method.invoke(target, args);
		}
		catch(InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}

	public boolean acceptsURL(String url)
	{
		return null != url && url.startsWith(URL_PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
	{
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion()
	{
		return 1;
	}

	public int getMinorVersion()
	{
		return 0;
	}

	public boolean jdbcCompliant()
	{
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException();
	}
}

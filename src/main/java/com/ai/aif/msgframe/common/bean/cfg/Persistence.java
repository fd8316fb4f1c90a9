/*
 * Groups the log-persistence switch, the exception-persistence settings and the JDBC connection
 * values. The two nested holders are created with the instance and have no setters, so callers
 * change them in place. The parser copies every field from the last persistence element; a field
 * whose attribute is missing or blank ends up null, or false for the switches.
 */
package com.ai.aif.msgframe.common.bean.cfg;

/**
 * 持久化配置：消费日志持久化、消费异常持久化及数据库（JDBC）连接
 */
public class Persistence {

	/**
	 * Never null; the switch inside it defaults to false.
	 */
	private LogPersistence logPersistence = new LogPersistence();
	/**
	 * Never null; both the switch and the type default to false and null.
	 */
	private ExceptionPersistence exceptionPersistence = new ExceptionPersistence();
	private String jdbcUrl;
	private String jdbcUser;
	private String jdbcPassword;

	public LogPersistence getLogPersistence() {
		return logPersistence;
	}

	public ExceptionPersistence getExceptionPersistence() {
		return exceptionPersistence;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJdbcUser() {
		return jdbcUser;
	}

	public void setJdbcUser(String jdbcUser) {
		this.jdbcUser = jdbcUser;
	}

	public String getJdbcPassword() {
		return jdbcPassword;
	}

	public void setJdbcPassword(String jdbcPassword) {
		this.jdbcPassword = jdbcPassword;
	}

	/**
	 * Holds the single on/off switch for persisting the consumption log.
	 */
	public static class LogPersistence {

		private boolean logPersistence;

		public boolean isLogPersistence() {
			return logPersistence;
		}

		public void setLogPersistence(boolean logPersistence) {
			this.logPersistence = logPersistence;
		}
	}

	/**
	 * The switch, the exception type and the handler class name used when consumption fails.
	 */
	public static class ExceptionPersistence {

		private boolean exceptionPersitence;
		// db 或 class
		private String exceptionType;
		/**
		 * Class name of the handler, as read from the consumerExceptionClass attribute.
		 */
		private String consumerExceptionClass;

		public boolean isExceptionPersitence() {
			return exceptionPersitence;
		}

		public void setExceptionPersitence(boolean exceptionPersitence) {
			this.exceptionPersitence = exceptionPersitence;
		}

		public String getExceptionType() {
			return exceptionType;
		}

		public void setExceptionType(String exceptionType) {
			this.exceptionType = exceptionType;
		}

		public String getConsumerExceptionClass() {
			return consumerExceptionClass;
		}

		public void setConsumerExceptionClass(String consumerExceptionClass) {
			this.consumerExceptionClass = consumerExceptionClass;
		}
	}
}

/*
 * Sends request text to an ActiveMQ queue on one of two broker nodes whose URLs come from system
 * properties. The properties are read on every call, so a value set at run time takes effect. The
 * probe and send methods each open their own connection and return a boolean, printing failures
 * instead of throwing them.
 */
package pritebex;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Forwards each request to the JMS queue on node 1 or node 2 (ActiveMQ).
 */
public class QueueSendToJMS {

	public static final String JMS_QUEUE = "jms/HavenAceds_RequestQueue_JMS";

	/**
	 * Not cached, so RulesTest and the child JVM's -D flags can point the nodes elsewhere.
	 */
	static String node1Url() {
		return System.getProperty("jms.node1.url", "tcp://localhost:61616");
	}

	static String node2Url() {
		return System.getProperty("jms.node2.url", "tcp://localhost:61617");
	}

	public boolean TestJMSNode1Connection() {
		return testConnection(node1Url());
	}

	public boolean TestJMSNode2Connection() {
		return testConnection(node2Url());
	}

	public boolean readFromRabbitAndSendNode1(String message) {
		return send(node1Url(), message);
	}

	public boolean readFromRabbitAndSendNode2(String message) {
		return send(node2Url(), message);
	}

	/**
	 * True once a connection can be created. It is closed without being started.
	 */
	boolean testConnection(String url) {
		try {
			new ActiveMQConnectionFactory(url).createConnection().close();
			return true;
		} catch (Exception e) {
			System.out.println(" Error while creating JMS connection to " + url);
			return false;
		}
	}

	/**
	 * The session is non-transacted with AUTO_ACKNOWLEDGE, so true means the send call returned
	 * without an exception. The finally block closes the connection on both success and failure,
	 * which also closes its session and producer, and errors from close are ignored.
	 */
	boolean send(String url, String message) {
		Connection connection = null;
		try {
			connection = new ActiveMQConnectionFactory(url).createConnection();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createQueue(JMS_QUEUE)).send(session.createTextMessage(message));
			return true;
		} catch (Exception e) {
			System.out.println(" Error while sending to JMS " + url + ": " + e.getMessage());
			return false;
		} finally {
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
	}
}

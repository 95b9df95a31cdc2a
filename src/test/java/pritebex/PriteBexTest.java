/*
 * Runs end-to-end tests that start the relay as a child java process on the test class path. The
 * child is pointed at localhost RabbitMQ and at in-process ActiveMQ brokers, and the tests check
 * what reaches JMS, the copy queue, MySQL, the log file, the alert queue and the child's console
 * output. setUp purges the three RabbitMQ queues and notes the log length, so each test reads only
 * text written after that point. tearDown kills the child before it stops the brokers. Every wait
 * is a bounded poll with sleeps.
 */
package pritebex;

import static org.junit.Assert.*;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs PriteBex.main in a child JVM against the servers that setup.sh starts, with JMS nodes 1
 * and 2 that each test starts on ports 61626 and 61627.
 */
public class PriteBexTest {
	/**
	 * Only the growth of this file since setUp is checked, and logStart marks where that growth
	 * begins.
	 */
	static final File LOG = new File("/app01/haven/rabbitprojects/HAVENESBSERVICES/REQUEST/logs/AcedsClientEnquiry_RequestQueue_RMQ.log");
	List<BrokerService> brokers = new ArrayList<>();
	Process service;
	File out;
	Channel channel;
	long logStart;

	@Before
	public void setUp() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setUsername("example_user");
		factory.setPassword("<RABBITMQ_PASSWORD>");
		channel = factory.newConnection().createChannel();
		// Declared first because purging a queue that does not exist closes the channel with an
		// error. The other two queues must therefore already exist.
		channel.queueDeclare(PublishRMQ.ALERT_QUEUE, true, false, false, null);
		for (String q : new String[] { PriteBex.QUEUE_NAME, Logging_RMQ.Queue_NAME, PublishRMQ.ALERT_QUEUE })
			channel.queuePurge(q);
		logStart = LOG.length();
	}

	@After
	public void tearDown() throws Exception {
		if (service != null)
			service.destroyForcibly().waitFor();
		for (BrokerService b : brokers)
			b.stop();
		channel.getConnection().close();
	}

	/**
	 * Non-persistent and without JMX, so each broker starts with empty queues and leaves no store
	 * behind. Each broker is recorded so tearDown can stop it.
	 */
	BrokerService node(int port) throws Exception {
		BrokerService b = new BrokerService();
		b.setBrokerName("node" + port);
		b.setPersistent(false);
		b.setUseJmx(false);
		b.addConnector("tcp://localhost:" + port);
		b.start();
		brokers.add(b);
		return b;
	}

	void startService() throws Exception {
		out = File.createTempFile("pritebex", ".out");
		// The -D flags override the defaults that PublishRMQ and QueueSendToJMS read. stderr is
		// merged into the temp file that waitFor scans.
		service = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Drabbitmq.host=localhost",
				"-Djms.node1.url=tcp://localhost:61626", "-Djms.node2.url=tcp://localhost:61627", "pritebex.PriteBex")
				.redirectErrorStream(true).redirectOutput(out).start();
	}

	/**
	 * Rereads the whole output file every 100 ms, up to 300 times (about 30 s), then fails with
	 * everything seen so far.
	 */
	void waitFor(String text) throws Exception {
		String seen = Files.readString(out.toPath());
		for (int i = 0; i < 300 && !seen.contains(text); i++, seen = Files.readString(out.toPath()))
			Thread.sleep(100);
		assertTrue("no '" + text + "' in " + seen, seen.contains(text));
	}

	String publish(String requestNumber) throws Exception {
		// The body has no closing Request tag. The nanoTime in Name makes each body unique, so an
		// equality check cannot match an older message.
		String message = "<Request><RequestNumber>" + requestNumber + "</RequestNumber><Name>" + System.nanoTime() + "</Name>";
		channel.basicPublish("", PriteBex.QUEUE_NAME, null, message.getBytes("UTF-8"));
		return message;
	}

	String receiveJms(int port) throws Exception {
		javax.jms.Connection c = new ActiveMQConnectionFactory("tcp://localhost:" + port).createConnection();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = s.createConsumer(s.createQueue("jms/HavenAceds_RequestQueue_JMS"));
		// Waits up to 30 s. A null result makes the caller's assertEquals fail instead of hang.
		TextMessage m = (TextMessage) consumer.receive(30000);
		c.close();
		return m == null ? null : m.getText();
	}

	String newLogText() throws Exception {
		// The substring assumes the text before logStart has one char per byte, as with ASCII.
		return Files.readString(LOG.toPath()).substring((int) logStart);
	}

	int requestsLeftAfterStop() throws Exception {
		// The child is killed first so it consumes nothing more. The pause lets the broker requeue
		// any unacknowledged delivery before the count, so 0 means every request was acknowledged.
		service.destroyForcibly().waitFor();
		Thread.sleep(1000);
		return channel.queueDeclarePassive(PriteBex.QUEUE_NAME).getMessageCount();
	}

	@Test
	public void relaysThroughNode1() throws Exception {
		node(61626);
		startService();
		long sent = System.currentTimeMillis();
		String message = publish("RN-" + sent);
		assertEquals(message, receiveJms(61626));
		waitFor("ACKDone");
		String copy = null;
		// Drains the copy queue for up to 30 s after sending until the exact body appears. Any
		// other bodies taken along the way are dropped.
		while (!message.equals(copy) && System.currentTimeMillis() - sent < 30000) {
			Thread.sleep(100);
			GetResponse r = channel.basicGet(Logging_RMQ.Queue_NAME, true);
			copy = r == null ? null : new String(r.getBody(), "UTF-8");
		}
		assertEquals(message, copy);
		// The copy must not be found sooner than 14 s after publishing.
		assertTrue(System.currentTimeMillis() - sent >= 14000);
		// Uses the same URL and credentials as MySqlConnector's default.
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/haven", "haven", "haven");
				PreparedStatement ps = db.prepareStatement("SELECT message FROM ClientEnquiryRequest WHERE RequestNumber = ?")) {
			ps.setString(1, "RN-" + sent);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(message, rs.getString(1));
		}
		assertTrue(newLogText().contains("sucessfully sent to JMS Node1"));
		assertEquals(0, requestsLeftAfterStop());
	}

	@Test
	public void failsOverToNode2() throws Exception {
		node(61627);
		startService();
		String message = publish("RN-2");
		assertEquals(message, receiveJms(61627));
		waitFor("ACKDone");
		assertTrue(newLogText().contains("sucessfully sent to JMS Node2"));
		assertEquals(0, requestsLeftAfterStop());
	}

	@Test
	public void waitsUntilAJmsNodeIsUp() throws Exception {
		// No broker is running yet, so the child must report the inactive connection before any
		// request is published.
		startService();
		waitFor("MYSQL or JMS CONNECTION IS NOT ACTIVE");
		String message = publish("RN-3");
		node(61626);
		assertEquals(message, receiveJms(61626));
		waitFor("ACKDone");
	}

	@Test
	public void alertsWhenTheForwardFailsThenFailsOverToNode2() throws Exception {
		BrokerService node1 = node(61626);
		startService();
		publish("RN-4a");
		waitFor("ACKDone");
		// Node 1 stops only after the first request is acknowledged, so the second request finds
		// node 1 gone and node 2 up.
		node1.stop();
		node1.waitUntilStopped();
		node(61627);
		String message = publish("RN-4b");
		waitFor("ALERT published");
		GetResponse r = channel.basicGet(PublishRMQ.ALERT_QUEUE, true);
		// Polls up to 100 times, 100 ms apart. If nothing arrives, r stays null and getBody
		// throws, which fails the test.
		for (int i = 0; i < 100 && r == null; i++, r = channel.basicGet(PublishRMQ.ALERT_QUEUE, true))
			Thread.sleep(100);
		String alert = new String(r.getBody(), "UTF-8");
		assertTrue(alert.contains("JMS Node1 CONNECTION IS NOT ACTIVE"));
		assertTrue(alert.contains("CAN'T READ MESSAGE FROM MQ"));
		// The alert text must also appear in the log written since setUp.
		assertTrue(newLogText().contains(alert));
		assertEquals(message, receiveJms(61627));
		waitFor("ACKDone '3'");
		assertEquals(0, requestsLeftAfterStop());
	}
}

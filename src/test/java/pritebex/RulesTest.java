/*
 * Unit tests check the plain-text tag lookup and the false answers that the JMS and MySQL probes
 * give when nothing listens on their ports.
 */
package pritebex;

import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest {

	@Test
	public void gettagvalueFindsTheIndexthElementAsText() {
		// The trailing <Open> has no closing tag, so its lookup gives "". Index 2 asks for a third
		// RequestNumber where only two exist.
		String message = "<R><RequestNumber>A1</RequestNumber><RequestNumber>B2</RequestNumber><Open>";
		GrepElementTag grep = new GrepElementTag();
		assertEquals("A1", grep.gettagvalue(message, "RequestNumber", 0));
		assertEquals("B2", grep.gettagvalue(message, "RequestNumber", 1));
		assertEquals("", grep.gettagvalue(message, "RequestNumber", 2));
		assertEquals("", grep.gettagvalue(message, "Name", 0));
		assertEquals("", grep.gettagvalue(message, "Open", 0));
	}

	@Test
	public void jmsChecksAndSendsAnswerFalseForNodesThatAreDown() {
		// Ports with no broker listening, set before the calls because QueueSendToJMS reads the
		// properties on each call. The properties stay set after this test.
		System.setProperty("jms.node1.url", "tcp://localhost:61698");
		System.setProperty("jms.node2.url", "tcp://localhost:61699");
		QueueSendToJMS queueSend = new QueueSendToJMS();
		assertFalse(queueSend.TestJMSNode1Connection());
		assertFalse(queueSend.TestJMSNode2Connection());
		assertFalse(queueSend.readFromRabbitAndSendNode1("<R/>"));
		assertFalse(queueSend.readFromRabbitAndSendNode2("<R/>"));
	}

	@Test
	public void mysqlconnAnswersFalseWhenMysqlCannotBeReached() {
		System.setProperty("mysql.url", "jdbc:mysql://localhost:3399/haven");
		assertFalse(new MySqlConnector().mysqlconn());
		// Clearing the property falls back to the localhost default URL, so the second assertion
		// needs a reachable MySQL with the haven user.
		System.clearProperty("mysql.url");
		assertTrue(new MySqlConnector().mysqlconn());
	}
}

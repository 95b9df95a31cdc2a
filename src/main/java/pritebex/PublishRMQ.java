/*
 * Builds a TLS 1.2 context from a PKCS12 client key store and a JKS trust store read from fixed
 * paths. It then opens a new RabbitMQ connection on port 443 and publishes one UTF-8 text to the
 * alert queue before closing the channel and connection. Each call repeats all key loading and
 * connection setup, and nothing is kept between calls.
 */
package pritebex;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Publishes an alert text to a durable alert queue, over the same TLS connection settings as
 * Logging_RMQ.
 */
public class PublishRMQ {

	/**
	 * PriteBexTest declares and reads this same queue name.
	 */
	public static final String ALERT_QUEUE = "AcedsClientEnquiry_Alert_RMQ";

	public void publishToRabbitQ(String message) throws Exception {
		char[] keyPassphrase = "<KEYSTORE_PASSWORD>".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same passphrase opens the PKCS12 file here and unlocks its private keys in kmf.init
		// below.
		try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) { ks.load(in, keyPassphrase); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, keyPassphrase);

		KeyStore tks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) { tks.load(in, "changeit".toCharArray()); }
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(tks);

		SSLContext c = SSLContext.getInstance("TLSv1.2");
		// A null SecureRandom makes JSSE use its default random source.
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		ConnectionFactory factory = new ConnectionFactory();
		// The host is fixed unless rabbitmq.host is set, and PriteBexTest sets it to localhost for
		// the child process.
		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10"));
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("example_user");
		factory.setPassword("<RABBITMQ_PASSWORD>");
		factory.useSslProtocol(c);

		Connection connection = factory.newConnection();
		Channel channel = connection.createChannel();
		// Declared durable, non-exclusive and not auto-deleted, the same flags PriteBexTest uses.
		// The broker rejects a redeclare whose flags differ.
		channel.queueDeclare(ALERT_QUEUE, true, false, false, null);
		// The empty exchange name is the default exchange, which routes straight to the queue
		// named as the routing key.
		channel.basicPublish("", ALERT_QUEUE, null, message.getBytes("UTF-8"));
		System.out.println("ALERT published to " + ALERT_QUEUE);
		channel.close();
		connection.close();
	}
}

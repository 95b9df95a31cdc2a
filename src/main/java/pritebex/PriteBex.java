/*
 * Consumes request messages from a RabbitMQ queue over TLS and forwards each one to one of two JMS
 * nodes. Each outer pass checks MySQL and both nodes, then uses node 1, falls back to node 2, or
 * waits 10 s when MySQL is down or neither usable node is up. Inside a node loop, every message is
 * copied to the logging exchange, stored in MySQL with its request number and queue depth, and
 * then forwarded. On success the message is acked and a note is appended to a file. On failure an
 * alert is written and published, the message is requeued, and control returns to the outer
 * checks.
 */
package pritebex;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.impl.DefaultExceptionHandler;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PriteBex {
	/**
	 * Public and static; set at the start of every outer pass.
	 */
	public static boolean mysqlconnactive;

	/**
	 * The queue consumed here; AppendToFile also uses it to name its log file.
	 */
	public static final String QUEUE_NAME = "AcedsClientEnquiry_RequestQueue_RMQ";

	public static void main(String[] argv) throws Exception {
		QueueSendToJMS queueSend = new QueueSendToJMS();
		PublishRMQ publishRMQ = new PublishRMQ();
		Logging_RMQ LoggingQueue = new Logging_RMQ();

		MySqlConnector dbinsert = new MySqlConnector();
		AppendToFile msgwrite = new AppendToFile();
		GrepElementTag greptag = new GrepElementTag();
		// All three start true; the two node flags are overwritten at each outer pass, and
		// isJMSConnectionActive by each forward.
		boolean isJMSConnectionActive = true, TestJMSNode1ConnectionActive = true, TestJMSNode2ConnectionActive = true;
		
		// Key store and trust store for the TLS connection to RabbitMQ

				char[] keyPassphrase = "<KEYSTORE_PASSWORD>".toCharArray();
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12"), keyPassphrase);

				KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
				kmf.init(ks, keyPassphrase);


				char[] trustPassphrase = "changeit".toCharArray();
				KeyStore tks = KeyStore.getInstance("JKS");
				tks.load(new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks"), trustPassphrase);

				TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
				tmf.init(tks);

				SSLContext c = SSLContext.getInstance("TLSv1.2");
				c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		
		
		ConnectionFactory factory = new ConnectionFactory();

		factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10")); // give the URL for the server
		factory.setPort(443);
		factory.setVirtualHost("/");
		factory.setUsername("example_user");
		factory.setPassword("<RABBITMQ_PASSWORD>");
		factory.useSslProtocol(c);
		
		// On a network failure the connection is reopened every 1000 ms, and topology recovery
		// restores the channel's consumer; the 60 s heartbeat lets a dead peer be detected.
		factory.setAutomaticRecoveryEnabled(true);
		factory.setTopologyRecoveryEnabled(true);
		factory.setNetworkRecoveryInterval(1000);
		factory.setExceptionHandler(new DefaultExceptionHandler());
		factory.setRequestedHeartbeat(60);

		Connection connection = factory.newConnection();

		Channel channel = connection.createChannel();

		System.out.println(" [*] Waiting for messages. To exit press CTRL+C");

		// With a prefetch of 1 and manual acks, the broker sends the next delivery only after the
		// current one is acked or nacked.
		channel.basicQos(1);

		QueueingConsumer Consumer = new QueueingConsumer(channel);
		// autoAck is false, so each delivery stays unacknowledged until the basicAck or basicNack
		// below.
		channel.basicConsume(QUEUE_NAME, false, Consumer);
		channel.confirmSelect();
		while (true) {
			
			// The checks run once per outer pass, not once per message.
			mysqlconnactive =dbinsert.mysqlconn();
			TestJMSNode1ConnectionActive = queueSend.TestJMSNode1Connection();	
			TestJMSNode2ConnectionActive = queueSend.TestJMSNode2Connection();	
			
			// Node 1 has priority; node 2 is tried only when node 1 fails its check on this pass.
			if (mysqlconnactive && TestJMSNode1ConnectionActive) {

			// This inner loop runs until a forward fails; then the connections are checked again.
			while (true) {
				
				QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
				// The body is decoded with the platform default charset.
				String message = new String(delivery.getBody());
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dateobj = new Date();
				// The timestamp is taken on receipt and is used only in the failure alert.
				String Timestamp = df.format(dateobj);
				// The logging copy is sent before the forward, so a requeued message is logged
				// again when it is redelivered.
				LoggingQueue.publishToLoggingRMQ(message);
				
				
				// Redeclaring the queue with its existing settings returns its current ready
				// count, which does not include this unacked delivery.
				int RMQcount=channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
				System.out.println("MSG COUNT is  :"+RMQcount);
				String RequestNumber=greptag.gettagvalue(message,"RequestNumber",0);
				
				// The row is inserted before the forward, so a message that is requeued and
				// redelivered is inserted again.
				dbinsert.insert(RequestNumber,message,RMQcount);
				
				
				
				// If the forward throws, isJMSConnectionActive is false for this message.
				try {
					// A false return and a thrown exception both count as a failed forward.
					isJMSConnectionActive = queueSend.readFromRabbitAndSendNode1(message);
					System.out.println(" [x] RequestReceived '" + message + "'");
				}

				catch (Exception e) {
					isJMSConnectionActive = false;
				}
				
				if (isJMSConnectionActive == true) {

				
					doWork(message);
					System.out.println(" [x] Done");

					msgwrite.WritetoFile(
								"\n\n\nmessage has beeen sucessfully sent to JMS Node1 queue: \"jms/HavenAceds_RequestQueue_JMS\" \n\n\n");

					// multiple=false acks only this delivery, and only after the forward and the
					// file note.
					channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
					System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
					
				}

				else
				{
					System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
					System.out.println("JMS Node1 IS Down");

					String Messg = Timestamp + ":\n\nJMS Node1 CONNECTION IS NOT ACTIVE\n\n" + "CAN'T READ MESSAGE FROM MQ: \""
							+ QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";

					msgwrite.WritetoFile(Messg);
					// The alert goes to the file and also to RabbitMQ through PublishRMQ.
					publishRMQ.publishToRabbitQ(Messg);
					// Puts the message back on the queue, unsent, and checks the connections again.
					channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
					// break returns to the outer loop, which checks the connections again; if node
					// 1 is still reported up, the requeued message can be retried at once.
					break;

				}

			}

			}
			
			
			else if (mysqlconnactive && TestJMSNode2ConnectionActive) {

				// Mirrors the node 1 loop, with readFromRabbitAndSendNode2 as the forward and
				// Node2 in the notes and alert.
				while (true) {
					
					QueueingConsumer.Delivery delivery = Consumer.nextDelivery();
					String message = new String(delivery.getBody());
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date dateobj = new Date();
					String Timestamp = df.format(dateobj);
					LoggingQueue.publishToLoggingRMQ(message);
					
					
					int RMQcount=channel.queueDeclare(QUEUE_NAME, true, false, false, null).getMessageCount();
					System.out.println("MSG COUNT is  :"+RMQcount);
					String RequestNumber=greptag.gettagvalue(message,"RequestNumber",0);
					
					dbinsert.insert(RequestNumber,message,RMQcount);
					
					
					
					try {
					    isJMSConnectionActive = queueSend.readFromRabbitAndSendNode2(message);
						System.out.println(" [x] RequestReceived '" + message + "'");
					}

					catch (Exception e) {
						isJMSConnectionActive = false;
					}
					
					if (isJMSConnectionActive == true) {

					
						doWork(message);
						System.out.println(" [x] Done");

						msgwrite.WritetoFile(
									"\n\n\nmessage has beeen sucessfully sent to JMS Node2 queue: \"jms/HavenAceds_RequestQueue_JMS\" \n\n\n");

						channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
						System.out.println(" [x] ACKDone '" + delivery.getEnvelope().getDeliveryTag() + "'");
						
					}

					else
					{
						System.out.println("isJMSConnectionActive test: " + isJMSConnectionActive);
						System.out.println("JMS Node2 IS Down");

						String Messg = Timestamp + ":\n\nJMS Node2 CONNECTION IS NOT ACTIVE\n\n" + "CAN'T READ MESSAGE FROM MQ: \""
								+ QUEUE_NAME + "\" UNTILL JMS IS BACKUP ";

						msgwrite.WritetoFile(Messg);
						publishRMQ.publishToRabbitQ(Messg);
						// As with node 1, the message is requeued and the connections are checked
						// again.
						channel.basicNack(delivery.getEnvelope().getDeliveryTag(), false, true);
						break;

					}

				}

			}

			else {

				System.out.println("MYSQL or JMS CONNECTION IS NOT ACTIVE");

				// Waits 10 s before the next round of checks; unconsumed messages stay on the
				// queue meanwhile.
				Thread.sleep(10000);
			}
		}
	}

	private static void doWork(String task) throws InterruptedException {
		for (char ch : task.toCharArray()) {
		}
	}

}

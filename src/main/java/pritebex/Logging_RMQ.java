/*
 * Publishes one copy of a consumed message to a delayed-message exchange for logging. Each call
 * opens a new TLS connection, using a PKCS12 client key store and a JKS trust store. It then
 * declares the exchange, publishes with a delay header, binds the logging queue and closes the
 * channel and connection. The connection and channel fields therefore hold only the objects of the
 * latest call.
 */
package pritebex;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Logging_RMQ {


    public static final String EXCHANGE_NAME = "HavenLog";
    public static final String Queue_NAME = "ACEDSClient_LoggingReq_RMQ";
    public static final String Routing_Key = "ClientLogging";
  
    /**
     * Both are set anew by each call and are not read between calls.
     */
    Connection connection;
    Channel channel;
   

    public void publishToLoggingRMQ(String message) throws Exception {
    	
    	 System.out.println("<< publishToLoggingRMQ >>");

         ConnectionFactory factory = new ConnectionFactory();
    	factory.setHost(System.getProperty("rabbitmq.host", "203.0.113.10")); // give the URL for the server
        factory.setPort(443);
         factory.setVirtualHost("/");
         factory.setUsername("example_user");
         factory.setPassword("<RABBITMQ_PASSWORD>");	
        
         // Connection errors are only printed, and no copy is published for this message.
         try {

 			char[] keyPassphrase = "<KEYSTORE_PASSWORD>".toCharArray();
 			KeyStore ks = KeyStore.getInstance("PKCS12");
 			// The try-with-resources closes the stream once the client key and certificate are
 			// loaded.
 			try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbit-jms.p12")) { ks.load(in, keyPassphrase); }

 			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
 			kmf.init(ks, keyPassphrase);

 			char[] trustPassphrase = "changeit".toCharArray();
 			KeyStore tks = KeyStore.getInstance("JKS");
 			try (FileInputStream in = new FileInputStream("/app01/haven/rabbitprojects/HAVENESBSERVICES/truststore/rabbitmq.jks")) { tks.load(in, trustPassphrase); }

 			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
 			tmf.init(tks);

 			// The context combines the client key managers with the trusted server certificates;
 			// the null argument keeps the default random source.
 			SSLContext c = SSLContext.getInstance("TLSv1.2");
 			c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
 			factory.useSslProtocol(c);
              
         connection = factory.newConnection(); 
         channel = connection.createChannel();
         factory.useSslProtocol();

 				
		}
			catch (Exception e)
			{
				System.out.println(" Error while creating RMQ connection");
				return;
			}


      //create the  custom  exchange
       Map<String, Object> args = new HashMap<String, Object>();      
       // x-delayed-type makes the exchange route like a direct exchange once the delay ends, so
       // only a binding with the exact routing key receives the message.
       args.put("x-delayed-type", "direct");      
       // The exchange is durable and not auto-deleted; redeclaring it on every call succeeds as
       // long as the type and arguments match the existing exchange.
       channel.exchangeDeclare(EXCHANGE_NAME, "x-delayed-message", true, false, args);
       
	  
       
       Map<String, Object> Headers = new HashMap<String, Object>();      
       // x-delay is in milliseconds: 15000 holds each copy for 15 s before it is routed.
       Headers.put("x-delay", 15000);   
	     AMQP.BasicProperties.Builder props =  new AMQP.BasicProperties().builder().headers(Headers);

       // The body is re-encoded as UTF-8 bytes, whatever charset was used to decode it.
       channel.basicPublish(EXCHANGE_NAME, Routing_Key, props.build(), message.getBytes("UTF-8"));
       // The delayed exchange routes only after the 15 s delay, so a binding made just after the
       // publish is already in place at routing time.
       channel.queueBind(Queue_NAME, EXCHANGE_NAME, Routing_Key);
    
        // Both are closed on each call because the next call opens its own connection.
        channel.close();        
        connection.close();
       
    }


public class send{

	}


 

}
